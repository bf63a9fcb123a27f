#!/usr/bin/env bash
# Android's resource step without Gradle, run by Maven in target/ after the AARs are copied to
# target/aar (the tests' to target/test-aar): unpacks their classes into target/classes (the
# tests' into target/test-classes), builds target/resources.apk and the R classes of Capacitor,
# the local-notifications plugin and the androidx libraries with Debian's aapt, and points
# Robolectric at the apk and the manifest.
set -e
base=$(cd .. && pwd)
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
notifications=$base/node_modules/@capacitor/local-notifications/android/src/main
rm -rf aarx assets generated-sources/r && mkdir -p aarx assets classes test-classes generated-sources/r
for aar in test-aar/*.aar; do
  unzip -qo "$aar" classes.jar -d aarx/test && unzip -qo aarx/test/classes.jar -d test-classes -x 'META-INF/*'
done
res=(-S "$capacitor/res" -S "$notifications/res")
for aar in aar/*.aar; do
  dir=aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id> element, nor android:lStar (API 31): the private name android_lStar keeps
    # the styleable's field name.
    find "$dir/res" -name 'values*.xml' -exec sed -i -e 's/<id /<item type="id" /g' \
      -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/g' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r "$capacitor/assets/." "$base/src/main/assets/." assets/
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A assets \
  -F resources.apk -J generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages com.capacitorjs.plugins.localnotifications:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.apk" \
  "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
