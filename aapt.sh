#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the support libraries' AARs (their classes go to
# target/classes), links their res with the app's through Debian's aapt into target/resources.ap_
# and the R classes, and tells Robolectric where the manifest, assets and resources are.
set -euo pipefail
cd "$(dirname "$0")"
main=src/main
res_dirs=(-S "$main/res")
packages=()
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res_dirs[@]}" -A "$main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$main/AndroidManifest.xml
android_merged_assets=$PWD/$main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=proxy.browser.app
EOF
