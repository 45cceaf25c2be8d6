#!/bin/bash
# Builds the stand-in of libqsm_jni (see qsm_jni.c) for this machine: bash build.sh [outdir]
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/target}
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	"$here/qsm_jni.c" -o "$out/libqsm_jni.so"
