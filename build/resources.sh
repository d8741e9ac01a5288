#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes go on the class path), then makes
# the resource apk and every R class with Debian's aapt, and tells Robolectric where they are.
# Argument: Capacitor's src/main folder from node_modules.
set -e
cap=$1 t=$PWD/target
res=(-S src/main/res -S "$cap/res") packages=com.getcapacitor.android
rm -rf "$t/assets" && mkdir -p "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
cp -r "$cap/assets/." src/main/assets/. "$t/assets"
for aar in "$t"/aar/*/*.aar; do
  d=$t/aar/unpacked/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    [ -f "$d/res/values/values.xml" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' "$d/res/values/values.xml"
  fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p "$t/generated-sources/r"
# The start page is under _app/, which aapt skips by default (names starting with "_").
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" --ignore-assets '.*:!CVS:!*~' \
  --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=online.ixrivan.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
