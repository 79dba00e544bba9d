#!/bin/bash
# Builds R.java and the resource APK with Debian's aapt: the app's res/ plus each AAR's res/,
# one R class per library package (and for the app's base and pdfview parts, whose code reads
# their own R); unpacks the AARs' classes onto the class path.
set -e
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}"); rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); mkdir -p $T/aar/$n; unzip -q -o $a -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -q -o $T/aar/$n/classes.jar -d $T/classes
  [ -d $T/aar/$n/res ] && find $T/aar/$n/res -path "*values*" -name "*.xml" -exec sed -i -E 's|<id name="([^"]+)" */>|<item type="id" name="\1"/>|g' {} +
  if [ -d $T/aar/$n/res ] && [ -n "$(ls $T/aar/$n/res)" ]; then S+=(-S $T/aar/$n/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml)); fi
done
for a in $T/aars-all/*.aar; do
  [ -f $T/aars/$(basename $a) ] && continue
  n=$(basename $a .aar); mkdir -p $T/aar/test-$n; unzip -q -o $a -d $T/aar/test-$n
  [ -f $T/aar/test-$n/classes.jar ] && unzip -q -o $T/aar/test-$n/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${P[*]}"):com.pelvilio.base:com.pelvilio.pdfview -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.pelvilio\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
