#!/usr/bin/env bash
# Builds libNativeImageProcessor.so (the photo filters stand-in's native library, see
# NativeImageProcessor.c) for this machine's architecture into the folder given as $1, with gcc
# and the JDK's JNI headers. Run by build/app/pom.xml in generate-sources.
set -euo pipefail
out_dir="$1"
src="$(cd "$(dirname "$0")" && pwd)/NativeImageProcessor.c"
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out_dir"
gcc -shared -fPIC -O2 -Wall \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out_dir/libNativeImageProcessor.so" "$src"
