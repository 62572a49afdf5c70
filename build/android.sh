#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path and links
# their resources with the app's through Debian's aapt, which writes R.java for the app, its library
# package and every AAR package, with the same ids. Robolectric finds the linked resources through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res=() packages=edu.valdezo.ssec.librealearth
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F target/realearth.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/target/realearth.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=edu.valdezo.ssec.realearth
PROPERTIES
