#!/bin/sh
# Run by Maven in generate-sources, after dependency:build-classpath has listed the AAR files in
# target/aars.txt (main) and target/test-aars.txt (test scope). It
# 1. unzips each AAR into target/aar/ and its classes.jar into target/classes (test AARs: target/test-classes),
# 2. runs aapt: R.java for the app and for each AAR that has an R.txt, plus the resource APK,
# 3. writes com/android/tools/test_config.properties: where Robolectric finds the manifest and APK.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unaar() { d=$T/aar/$(basename $1 .aar); unzip -qo $1 -d $d; unzip -qo $d/classes.jar -d $2; }
for f in $(tr : ' ' < $T/test-aars.txt); do unaar $f $T/test-classes; done
res=""; pkgs=""
for f in $(tr : ' ' < $T/aars.txt); do
  unaar $f $T/classes
  [ -d $d/res ] && res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages "${pkgs#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valrirel.miops
P
