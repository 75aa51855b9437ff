#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied into target/aars on the class paths and runs
# Debian's aapt once: R.java for the app and for each AAR package, and the resource package that
# Robolectric loads (see BUILD.md). Called by the pom at generate-sources with target/ as $1.
set -euo pipefail
target=$1
base=$(dirname "$target")
work=$target/aars/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # $1 aar folder, $2 class folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        rm -f "$2/module-info.class"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 10 rejects <id name=".."/> and a format on an android: attr.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            res_args+=(-S "$dir/res")
            pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            # androidx.cardview.R is kept in src/main/java.
            [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.drasalia.android.londris
PROPS
