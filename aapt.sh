#!/bin/bash
# Unpacks each AAR and apklib the build depends on, puts their classes and sources on the build, and makes R and the
# resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target; mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/apklib-src
S=(-S src/main/res); X=(); A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
for a in $T/aar/*.aar $T/aar/*.apklib; do
  [ -f "$a" ] || continue
  d=${a%.*}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $T/classes || [ $? -eq 11 ]; }
  [ -d "$d/src" ] && cp -r "$d/src/." $T/apklib-src/
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && [ -d "$d/res" ] && X+=("$p")
done
extra=$(IFS=:; echo "${X[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
