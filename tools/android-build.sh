#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks the classes of every AAR that Maven copied to target/aars into target/classes,
#  2. compiles the resources of the app and of every AAR with aapt2 and links them against
#     Debian's framework-res.apk, writing R.java for the app and every library package and the
#     resource apk,
#  3. writes com/android/tools/test_config.properties, by which Robolectric finds them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
work=$target/aapt
# A changed set of AARs leaves no classes of the old versions behind.
if [ "$(ls "$aars")" != "$(cat "$work/aars.txt" 2>/dev/null)" ]; then
    rm -rf "$work" "$target/classes"
fi
mkdir -p "$work/lib" "$target/classes" "$target/generated-sources/r"
ls "$aars" > "$work/aars.txt"

# unzip answers 11 where a jar has no META-INF to leave out
classes() { unzip -qq -o "$1" -x 'META-INF/*' -d "$target/classes" >/dev/null || [ $? -eq 11 ]; }

packages=()
libs=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/lib/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then classes "$dir/classes.jar"; fi
        for jar in "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then classes "$jar"; fi
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        fi
        touch "$dir/.done"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    [ -f "$dir/res.zip" ] && libs+=(-R "$dir/res.zip")
done

rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.apk" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" \
    --java "$target/generated-sources/r" --custom-package com.elvaren \
    --extra-packages "$extra" --auto-add-overlay \
    -A "$base/src/main/assets" \
    "${libs[@]}" -R "$work/app.zip"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.elvaren
PROPS
