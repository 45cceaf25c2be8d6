#!/usr/bin/env bash
# Unpacks each copied AAR to target/unpacked/<artifactId>/ and merges its classes into target/classes.
set -e
cd "$(dirname "$0")/target"
mkdir -p unpacked classes
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=unpacked/$name
    [ "$dir" -nt "$aar" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd classes && jar xf "../$j")
    done
done
rm -rf classes/META-INF/*.SF classes/META-INF/*.RSA classes/META-INF/*.DSA
