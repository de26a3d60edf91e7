#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied into target/, builds R.java
# and the resources apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target

unpack() { # AAR folder, classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-aar-classes

res=(-S src/main/res)
for lib in design appcompat-v7 recyclerview-v7 transition play-services-base play-services-basement; do
    res+=(-S $t/aar/$lib/res)
done
# aapt also writes Manifest.java for the declared permission: only the R.java files are kept.
rm -rf $t/aapt $t/generated-sources/r && mkdir -p $t/aapt $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:com.google.android.gms.base:com.google.android.gms.common \
    -J $t/aapt -F $t/resources.apk
(cd $t/aapt && find . -name R.java -exec cp --parents {} ../generated-sources/r/ \;)

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=jp.gr.java_conf.kino.walkroid
PROPS
