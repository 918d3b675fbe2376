#!/usr/bin/env bash
# Usage: android-resources.sh <generated dir> <classes dir> <test classes dir>
# Does for Maven what the Android Gradle plugin would: unpacks each AAR's classes into
# target/classes (the tests' own AARs into target/test-classes), runs aapt over src/main/res plus every AAR's res/ (R classes of the app and
# of each library, and the compiled resource apk), and writes the test_config.properties by which
# Robolectric finds the app's manifest and resources.
set -euo pipefail
gen=$1
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen/aar" "$gen/r" "$classes" "$gen/test-config/com/android/tools"

res_dirs=()
packages=()
for aar in "$gen"/aars/*.aar; do
    dir=$gen/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$package")
    fi
done

for aar in "$gen"/test-aars/*.aar; do
    [ -f "$gen/aars/$(basename "$aar")" ] && continue
    mkdir -p "$3"
    unzip -qo -p "$aar" classes.jar > "$gen/test-classes.jar"
    unzip -qo "$gen/test-classes.jar" -d "$3"
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$gen/r" -F "$gen/resources.ap_" \
    --extra-packages "$extra"
# The project checks in its own Manifest (the permission names with the application id prefix).
rm -f "$gen/r/net/rd/android/membercentric/Manifest.java"

cat > "$gen/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$gen/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=net.rd.android.membercentric
PROPS
