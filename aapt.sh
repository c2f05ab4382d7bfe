#!/usr/bin/env bash
# Build step run by pom.xml: unpacks the AARs that Maven copied, puts their classes into
# target/classes and has Debian's aapt make R for the app and every library package, plus the
# resource APK that Robolectric reads (com/android/tools/test_config.properties).
set -e
aars=$1; gen=$2; out=$3
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$aars"/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$out/classes/META-INF"
# Robolectric's own AARs (androidx.test monitor) go to the test class path.
for a in "$aars"/test/*.aar; do
  (cd "$out/test-classes" && unzip -p "$a" classes.jar > "$out/test.jar" && jar xf "$out/test.jar")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=de.eltetia.myedrive\n' "$out/resources.ap_" \
  > "$out/test-classes/com/android/tools/test_config.properties"
