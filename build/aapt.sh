#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), makes every R class with Debian's aapt, and tells Robolectric where the
# manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/tmp
res=() pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
if ! out=$(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
        --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1); then
    echo "$out" >&2; exit 1
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alsarel.cloudminer
PROPS
