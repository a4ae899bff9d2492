#!/usr/bin/env bash
# Runs Debian's aapt over the app's manifest and res/ and over each unpacked AAR's res/:
# R.java for the app's package and for each library package that has resources (a library's
# classes.jar has no R, and some read their own at run time), and the resource table app.ap_
# that Robolectric reads. Usage (from the project's root): aapt.sh <unpacked-aars-dir> <target-dir>
set -euo pipefail
aars=$1
out=$2
mkdir -p "$out/generated-sources/r"
res=()
pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/app.ap_"
