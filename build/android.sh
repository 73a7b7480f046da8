#!/usr/bin/env bash
# Android's build steps that Maven has no plugin for, run by Maven in generate-sources:
# unpacks the AARs (their classes onto the class path), links the app's and the AARs' resources
# with aapt2 against the framework (each app resource at the id src/main/java/bz/agl/itrack1/R.java
# gives it, checked), generates the library R classes and compiles the AIDL contracts.
set -euo pipefail
cd "$(dirname "$0")/.."

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
GEN=$T/generated-sources
rm -rf $T/aar/unpacked $T/res $GEN/r $GEN/aidl
mkdir -p $T/aar/unpacked $T/res $GEN/r $GEN/aidl $T/classes $T/test-classes

packages=()
libs=()
for aar in $T/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
    aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
    libs+=(-R $T/res/$name.zip)
  fi
done
for aar in $T/aar/test/*.aar; do
  unzip -p "$aar" classes.jar > $T/aar/unpacked/test-classes.jar
  unzip -q -o $T/aar/unpacked/test-classes.jar -d $T/test-classes -x 'META-INF/*'
done

# "type/name id" for each field of an R class
fields() {
  sed -n -e 's/.*static final class \([a-z]*\).*/T \1/p' \
    -e 's/.*static \(final \)\{0,1\}int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\2 \3/p' "$1" |
    awk '$1 == "T" {type = $2; next} {print type "/" $1, tolower($2)}' | sort
}
CHECKED_R=src/main/java/bz/agl/itrack1/R.java
# the ids that the checked-in R gives the app's resources, as aapt2 stable ids
fields $CHECKED_R | awk '{name = $1; if (name ~ /^style\//) gsub(/_/, ".", name); print "bz.agl.itrack1:" name " = " $2}' \
  > $T/res/ids.txt

aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml -o $T/resources.ap_ \
  --java $GEN/r --extra-packages "$extra" --auto-add-overlay --no-version-vectors \
  --stable-ids $T/res/ids.txt "${libs[@]}" -R $T/res/app.zip

# every app resource must come out at its checked-in id
join <(fields $CHECKED_R) <(fields $GEN/r/bz/agl/itrack1/R.java) |
  awk '$2 != $3 {print "R." $1 " is " $3 ", R.java gives " $2; bad = 1} END {exit bad}'
# both are checked in
rm $GEN/r/bz/agl/itrack1/R.java $GEN/r/androidx/fragment/R.java

aidl --lang=java -I src/main/aidl -o $GEN/aidl $(find src/main/aidl -name 'I*.aidl')
