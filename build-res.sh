#!/bin/sh
# Unpack the AARs fetched by maven-dependency-plugin, put their classes on Maven's class paths
# (target/classes, target/test-classes), link all resources with aapt into target/resources.apk,
# compile R classes for the app and every library package, and point Robolectric at the apk.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/r && mkdir -p $T/aar/x $T/r $T/classes $T/test-classes/com/android/tools
RES=""; PKGS=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/aar/$scope/*.aar; do
    d=$T/aar/x/$(basename $f .aar); mkdir -p $d && unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
    # aapt v1 + Android 10 framework: no <id> tag (aapt2 syntax), no android:lStar (API 31)
    [ -d $d/res ] && RES="$RES -S $d/res" && find $d/res -path '*/values*' -name '*.xml' -exec \
      sed -i -e 's#<id name=#<item type="id" name=#g' -e '/android:lStar/d' {} +
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    [ -s $d/R.txt ] && PKGS="$PKGS:$p"
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -F $T/resources.apk -J $T/r --extra-packages ${PKGS#:}
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renvidor.myapplication
P
