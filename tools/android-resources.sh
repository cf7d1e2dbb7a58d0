#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources). Maven puts no AAR on a class path, so each AAR
# that dependency:copy-dependencies left in target/aars is unpacked here: its classes.jar and
# libs/*.jar go into target/classes (target/test-classes for test-only AARs). Then Debian's aapt
# links the app's res with the libraries' res into target/resources.ap_, which Robolectric loads,
# and writes the R classes of the library packages. The app's own R stays src/main/java's R.java.
set -euo pipefail
base=$1
target=$base/target
app_package=org.prirevia.clearimageiptv
unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        # The test copy holds every AAR; the main ones are unpacked already.
        if [ "$scope" = test ] && [ -f "$target/aars/main/$(basename "$aar")" ]; then continue; fi
        dir=$unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>, and knows no
            # android:lStar (API 31) in the API 29 framework it links against.
            for file in $(grep -rlE '<id name=|android:lStar' "$dir/res" || true); do
                sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' "$file"
            done
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

# The first commit's R.java is the app's R; res/values/public.xml keeps its ids.
rm -f "$target/generated-sources/r/${app_package//.//}/R.java"
# androidx.core reads ColorStateListItem_android_lStar, dropped above: it points at lStar.
for file in $(grep -rl 'ColorStateListItem_lStar' "$target/generated-sources/r" || true); do
    sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([^;]*);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$file"
done

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
