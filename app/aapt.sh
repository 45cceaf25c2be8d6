#!/usr/bin/env bash
# Generates R (package org.linphone, and each library's own R) with Debian's aapt from the app's resources and the
# unpacked AARs' resources, the resource package that Robolectric reads, and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
app=$(pwd)
top=$(cd .. && pwd)
unpacked=$top/aars/target/unpacked
gen=target/generated-sources/r
cfg=target/generated-test-resources/com/android/tools
rm -rf "$gen" && mkdir -p "$gen" "$cfg"
res=() pkgs=()
for d in "$unpacked"/*/; do
    [ -s "$d/R.txt" ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    --custom-package org.linphone --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -F target/resources.ap_
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$app/target/resources.ap_
android_custom_package=org.linphone
PROPS
