#!/bin/sh
# Build step run by Maven (generate-sources) in target/: unpacks each copied AAR, puts its
# classes.jar into target/classes, then runs Debian's aapt over the app's resources and every
# AAR's. R.java goes into target/r-gen; the resource APK goes where Robolectric finds it through
# com/android/tools/test_config.properties.
set -e
base=$1
rm -rf aar-unpacked r-gen
mkdir -p aar-unpacked r-gen classes test-classes/com/android/tools
res=""
for f in aars/*.aar; do
    d=aar-unpacked/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $res -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -J r-gen -F resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=com.elmezo.Baqarasudaysibedon\n' \
    "$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties
