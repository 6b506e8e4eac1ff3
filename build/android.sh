#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aar, puts their classes into $1/classes (test AARs' into
# $1/aar/test-classes, which surefire adds to the class path), and runs Debian's aapt over the
# app's resources and the AARs' to make R and $1/resources.ap_, the resources Robolectric loads.
set -euo pipefail
target=$1
res=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/aar/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
mkdir -p "$target/generated-sources/r" "$target/assets"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
