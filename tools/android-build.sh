#!/bin/bash
# The Android steps Maven has no plugin for, run in generate-sources (see BUILD notes in README.md):
# unpacks the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test} onto the class path,
# makes R with Debian's aapt (app package plus the library packages whose code uses R), tells
# Robolectric where the resources apk is, and builds the native stand-ins of stubs/jni.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# packages of this app whose code uses R besides the manifest's own
APP_PKGS=com.zenvetia.fileexplorer:com.zenvetia.imageprocess:com.zenvetia.mapmanager:com.zenvetia.cloudstorage:com.zenvetia.emailsignaturecomponent:com.zenvetia.tipsmanager:com.zenvetia.cardviewer:com.zenvetia.camera:com.zenvetia.camerav2api
mkdir -p "$X/main" "$X/test" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=$APP_PKGS
for kind in main test; do
  dest=$T/classes
  [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$kind/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      unzip -q -o "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done
      if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id> elements nor the API 31 attribute android:lStar
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
          -e 's/<id /<item type="id" /g' \
          -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        find "$d/res" -name '*.xml' -exec sed -i -e 's/android:lStar=/app:android_lStar=/g' {} +
      fi
    fi
    if [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$B/src/main/res" "${res[@]}" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
if [ -f "$B/stubs/jni/build.sh" ]; then bash "$B/stubs/jni/build.sh" "$T/native"; fi
