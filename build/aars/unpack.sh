#!/usr/bin/env bash
# Unpacks each AAR of aar-files/ into aars/<name>/ (its res/ and manifest feed aapt) and merges
# their classes.jar and libs/*.jar into aar-classes.jar, the one jar through which the app sees them.
# Runs in the aars module's target/ folder; does nothing when the AARs have not changed.
set -euo pipefail
stamp=$(ls aar-files | md5sum | cut -d' ' -f1)
[ -f aar-classes.jar ] && [ "$(cat aars.stamp 2>/dev/null)" = "$stamp" ] && exit 0
rm -rf aars merged aar-classes.jar
mkdir -p aars merged
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aars/$n"
  (cd "aars/$n" && jar xf "../../$f")
done
for j in aars/*/classes.jar aars/*/libs/*.jar; do
  [ -f "$j" ] && (cd merged && jar xf "../$j")
done
rm -rf merged/META-INF/*.SF merged/META-INF/*.RSA merged/META-INF/*.DSA
jar cf aar-classes.jar -C merged .
rm -rf merged
echo "$stamp" > aars.stamp
