#!/usr/bin/env bash
# Unpacks the AAR libraries (target/aar, copied there by maven-dependency-plugin) so that javac and
# Robolectric see their classes, maps the support-library AARs to androidx with Jetifier, links all
# resources once with Debian's aapt, and writes Robolectric's test_config.properties.
# Argument: the java.home of the JDK that runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA="${1:-${JAVA_HOME:-/usr}}/bin/java"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/classes $T/assets

for aar in $T/aar-support/*.aar; do
  out=$T/aar/$(basename "$aar" .aar)-jetified.aar
  [ "$out" -nt "$aar" ] || "$JAVA" -cp "$T/jetifier/*" scripts/Jetify.java "$aar" "$out"
done

res=() pkgs=()
for aar in $T/aar/*.aar; do
  dir=$T/aar-x/$(basename "$aar" .aar)
  if [ ! "$dir/.done" -nt "$aar" ]; then
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt 1 reads neither aapt 2's <id> tag, nor a format given to an android: attribute, nor
    # an @id that a layout declares further down.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} + 2>/dev/null || true
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} + 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# The activity result contracts of activity 1.6.0 (with PickVisualMedia) over those of 1.2.4.
for aar in $T/aar-contracts/*.aar; do
  unzip -p "$aar" classes.jar > $T/contracts.jar
  unzip -q -o $T/contracts.jar 'androidx/activity/result/PickVisualMediaRequest*' \
    'androidx/activity/result/contract/ActivityResultContracts*' -d $T/classes
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $T/assets -I $FW -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.obvero.reminder
PROPS
