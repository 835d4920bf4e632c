#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, generate-sources) from the project dir, after
# maven-dependency-plugin copied every AAR to target/aars. It
#  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (the compile and test class path);
#  2. links the app's and every AAR's res/ with Debian's aapt against framework-res.apk into
#     target/resources.ap_ (plus src/main/assets) and R.java for com.example and every AAR package;
#  3. compiles those R.java files into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar" "$T/aar-res" "$T/generated-sources/r"

# Attributes of newer Android versions (API 31+) that the old framework-res.apk lacks (aapt's
# link error names them; add more with |): lines that use them are dropped from the copied
# AAR resources. aapt 1 also predates the <id name="x"/> shorthand: it becomes <item type="id">.
NEWER_ATTRS='lStar'

packages=()
res_args=()
if [ -d src/main/res ]; then res_args+=(-S src/main/res); fi
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e "/name=\"android:($NEWER_ATTRS)\"/d" \
      -e "s/ android:($NEWER_ATTRS)=\"[^\"]*\"//g" \
      -e 's|<id name="([^"]*)"/>|<item name="\1" type="id"/>|g'
    res_args+=(-S "$T/aar-res/$name")
  fi
done

asset_args=()
if [ -d src/main/assets ]; then asset_args+=(-A src/main/assets); fi
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/r-sources.txt"
