#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): Maven puts no AAR on a class path, so this unpacks the
# AARs that dependency:copy-dependencies left in target/aar, puts their classes into
# target/classes (target/test-classes for the test ones), and has Debian's aapt make R for the app
# and each AAR's package, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
res=()
packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */test/*) classes=target/test-classes ;;
        *) classes=target/classes
           if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")") ;;
    esac
    mkdir -p "$classes"
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
