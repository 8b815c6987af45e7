#!/bin/bash
# Run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class paths (test-scope ones on the test class path),
# runs Debian's aapt to make R and target/resources.ap_, and writes Robolectric's test_config.
set -e
T="${1:-target}"
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
T=$(cd "$T" && pwd)
res=()
pkgs=()
for scope_dir in "$T"/aars/*; do
    scope=$(basename "$scope_dir")
    out="$T/classes"
    [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$scope_dir"/*.aar; do
        d="$T/aar-unpacked/$(basename "$aar" .aar)"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
        for jar in "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$scope" != test ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -A src/main/assets "${res[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The project holds its own com.cyvetix.Manifest (the permission that the manifest declares).
rm -f "$T/generated-sources/r/com/cyvetix/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyvetix
CONFIG
