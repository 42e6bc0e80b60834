#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs, copies the map page's
# libraries from the WebJars into raw resources, and lets aapt make R and the resource table.
set -euo pipefail
T=${1:-target}
rm -rf $T/aar-x $T/generated-res $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-res/raw $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

res_args=()
pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

web() { unzip -p "$T/webjars/$1"-*.jar "META-INF/resources/webjars/$2" > "$T/generated-res/raw/$3"; }
web openlayers openlayers/2.13.1/OpenLayers.js openlayers_2_13_1.js
web openlayers openlayers/2.13.1/OpenLayers.mobile.js openlayers_mobile.js
web jquery jquery/1.7.2/jquery.min.js jquery172.js
web proj4js proj4js/2.2.1/proj4.js proj4js_compressed.js

extra=$(IFS=:; echo "${pkgs[*]}"):dk.evbefen.openlayers
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/generated-res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=dk.evbefen.borgertip
PROPS
