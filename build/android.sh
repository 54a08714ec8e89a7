#!/bin/sh
# Build step before compiling: unpacks the AARs' classes and the PullToRefresh apklib, builds the
# resource package with aapt (it also writes the library's R) and tells Robolectric where it is.
# Usage: build/android.sh <target dir> <framework-res.apk>
set -e
T=$1
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/apklib" "$T/generated-sources/r"
for f in "$T"/aars/*.aar; do
  case $(basename "$f") in
    androidx.test.*) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  rm -rf "$T/aar-tmp"
  # an AAR that only gathers others (support-v4) holds no classes.jar
  if unzip -qo "$f" classes.jar -d "$T/aar-tmp" 2>/dev/null; then
    unzip -qo "$T/aar-tmp/classes.jar" -d "$out"
  fi
done
rm -rf "$T/aar-tmp"
unzip -qo "$T"/aars/com.github.chrisbanes.pulltorefresh.library-*.apklib -d "$T/apklib"
find "$T/apklib/src" -name "PullToRefreshWebView*.java" -delete
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$T/apklib/res" \
  -I "$2" -F "$T/app.ap_" -J "$T/generated-sources/r" --custom-package com.handmark.pulltorefresh.library
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velvovex.bluetoothkey\n' \
  "$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
