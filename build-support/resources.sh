#!/bin/sh
# Maven calls this in generate-sources. It unpacks the AARs that copy-dependencies put in
# target/aar-files, adds their classes to the build (androidx.test's to target/aar-test-classes,
# which only the tests see), and runs aapt on the app's and the libraries' resources: R for the app
# and each library package, the resource file Robolectric loads, and the test_config.properties
# that points Robolectric at it.
# Usage: resources.sh <basedir> <target dir> <framework-res.apk>
set -e
base=$1; target=$2; framework=$3
files=$target/aar-files; aars=$target/aar; gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools"
res_args=""
# The black-box library reads its resources through its own R class.
packages="com.peltafen.android.bable"
for aar in $(find "$files" -name '*.aar' | sort); do
    rel=${aar#"$files"/}; dir=$aars/${rel%/*}
    if [ ! -f "$dir/AndroidManifest.xml" ]; then
        mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
        case $rel in
            androidx/test/*) out=$target/aar-test-classes ;;
            *) out=$target/classes ;;
        esac
        if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF); fi
    fi
    case $rel in androidx/test/*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res_args="$res_args -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res_args \
    -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivitra.taxidriver
PROPS
