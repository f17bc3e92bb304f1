#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars,
# compiles src/main/res with their res folders into R (one per package) and target/app.ap_, and
# writes the test_config.properties through which Robolectric finds the app.
set -e
t=target
fw=/usr/share/android-framework-res/framework-res.apk
res="" packages=""
for scope in compile test; do
  classes=$t/aar-classes
  [ $scope = test ] && classes=$t/test-aar-classes
  mkdir -p $classes
  for aar in $t/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$t/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -d $classes -x 'META-INF/*'
    done
    if [ $scope = compile ]; then
      [ -d "$d/res" ] && res="$res -S $d/res"
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
mkdir -p $t/generated-sources/r src/main/assets
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $res --extra-packages "${packages#:}" -I $fw -F $t/app.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=draw.sketch.doodle
PROPS
