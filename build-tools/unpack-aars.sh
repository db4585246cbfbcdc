#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root:
#   build-tools/unpack-aars.sh <dir of copied AARs> <target dir>
# 1. unzips each AAR's classes.jar and libs/*.jar into <target>/classes (kotlinc, javac and Surefire see them);
# 2. unpacks each AAR's res/ into <target>/aar-res/<aar>/ for aapt 1 (Debian's `aapt`, Android 10):
#    - `<id name="x"/>` shorthand is rewritten to `<item name="x" type="id"/>` (aapt 1 rejects it),
#    - resource dirs for API levels above the framework's (-v30 and up) are dropped: they may name
#      framework resources (e.g. @android:color/system_*) that Debian's framework-res.apk (API 29) lacks;
#    - a declare-styleable's `<attr name="android:X"/>` naming an attribute that framework lacks
#      (core's ColorStateListItem android:lStar, API 31) becomes a local attr `android_X`: the R field
#      (ColorStateListItem_android_lStar) keeps its name, and the attribute simply reads as unset;
# 3. runs aapt once over the app's and the AARs' resources: R.java for the app and for every AAR
#    whose R.txt is non-empty into <target>/generated-sources/r, resources into <target>/resources.ap_
#    (Robolectric reads it, see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail

aars=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
max_api=29

classes=$target/classes
resdir=$target/aar-res
gen=$target/generated-sources/r
work=$target/aar-tmp

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "unpack-aars: $tool is missing (apt-get install aapt unzip android-framework-res)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "unpack-aars: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$resdir" "$gen" "$work"
mkdir -p "$classes" "$resdir" "$gen" "$work"
any_format='reference|string|integer|boolean|color|float|dimension|fraction'
framework_attrs=$work/framework-attrs.txt
aapt dump resources "$framework" | sed -nE 's|^ *spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+):.*|\1|p' | sort -u > "$framework_attrs"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$work/$name
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true

  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done

  if [ -d "$tmp/res" ]; then
    for dir in "$tmp"/res/*/; do
      api=$(basename "$dir" | sed -nE 's/.*-v([0-9]+)$/\1/p')
      if [ -n "$api" ] && [ "$api" -gt "$max_api" ]; then
        echo "unpack-aars: dropping $name/res/$(basename "$dir") (API $api > $max_api)"
        rm -rf "$dir"
      fi
    done
    find "$tmp/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
    for attr in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$tmp/res" | cut -d: -f2 | tr -d '"' | sort -u \
                  | comm -23 - "$framework_attrs"); do
      echo "unpack-aars: $name: android:$attr is not in $framework, declared as local attr android_$attr"
      grep -rlF "<attr name=\"android:$attr\"" "$tmp/res" | xargs sed -i "s#<attr name=\"android:$attr\"#<attr name=\"android_$attr\" format=\"$any_format\"#g"
    done
    mv "$tmp/res" "$resdir/$name"
    res_args+=(-S "$resdir/$name")
  fi

  if [ -s "$tmp/R.txt" ]; then
    packages+=("$(grep -oE 'package="[^"]+"' "$tmp/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$target/resources.ap_"
rm -rf "$work"
