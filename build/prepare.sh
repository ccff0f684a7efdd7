#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (main) and target/aars-test (tests only):
# their classes go to target/classes (target/test-classes for test-only ones) and to target/aar-classes/*.jar
# (for ../shared/frontier.sh), their res/ to aapt, which makes R for the app and every AAR package,
# and the resource APK that Robolectric reads (target/resources.ap_), with their assets/ and src/main/assets
# (merged in target/assets, the app's last).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/assets
mkdir -p $t/aar $t/aar-classes $t/classes $t/test-classes $t/generated-sources/r $t/assets
res_args=(-S src/main/res)
pkgs=()
unpack() { # aar, classes dir
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name"; mkdir -p "$t/aar/$name"
  unzip -qo "$aar" -d "$t/aar/$name"
  for j in "$t/aar/$name/classes.jar" "$t/aar/$name"/libs/*.jar; do
    [ -f "$j" ] || continue
    cp "$j" "$t/aar-classes/$name-$(basename "$j")"
    unzip -qqo "$j" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]  # 11: nothing but META-INF
  done
}
for aar in $t/aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unpack "$aar" $t/classes
  [ -d "$t/aar/$name/assets" ] && cp -r "$t/aar/$name/assets/." $t/assets/
  if [ -d "$t/aar/$name/res" ] && [ -n "$(ls -A "$t/aar/$name/res")" ]; then
    res_args+=(-S "$t/aar/$name/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$t/aar/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $t/aars-test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$t/aars/$(basename "$aar")" ] && unpack "$aar" $t/test-classes
done
# frontier.sh reads library classes from target/aar-classes only: the test-only ones stay out of it.
for aar in $t/aars-test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$t/aars/$(basename "$aar")" ] && rm -f "$t/aar-classes/$(basename "$aar" .aar)"-*.jar
done
cp -r src/main/assets/. $t/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res_args[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ ${extra:+--extra-packages "$extra"}
