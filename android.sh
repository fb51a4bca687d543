#!/usr/bin/env bash
# Build step run by pom.xml: puts the classes of the AARs that Maven copied into target/aars on the class path
# ("main" into target/classes, "test" the test-only ones into target/test-classes), and for "main" makes R.java
# and the resource package with Debian's aapt, from src/main/res and each AAR's res.
set -euo pipefail
cd "$(dirname "$0")/target"
out=classes; [ "$1" = test ] && out=test-classes
mkdir -p "$out" aar
for aar in aars/"$1"/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$1" = test ] && [ -e "aars/main/$name.aar" ] && continue
  rm -rf "aar/$name" && unzip -qo "$aar" -d "aar/$name"
  for jar in "aar/$name"/classes.jar "aar/$name"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
[ "$1" = test ] && exit 0

# Debian's aapt reads the API 29 framework and aapt's first format: core's android:lStar becomes a local attr
# (its R.styleable field keeps the name that core reads) and the newer <id name="x"/> becomes an item.
sed -i -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
       -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' aar/*/res/values*/*.xml 2>/dev/null || true
res=() packages=()
for dir in aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p generated-sources/aapt android
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/aapt -F android/resources.ap_
