#!/usr/bin/env bash
# Maven runs this in generate-sources: it unpacks the AARs that dependency:copy-dependencies put
# under target/, merges the support library's classes into target/classes, and has Debian's aapt
# make R (for the app and for appcompat) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
for aar in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
done
mkdir -p "$target/classes" "$target/generated-sources/r"
for jar in "$target"/aar/*/classes.jar; do
    (cd "$target/classes" && jar xf "$jar")
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$target/aar/appcompat-v7/res" --auto-add-overlay \
    --extra-packages android.support.v7.appcompat \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
