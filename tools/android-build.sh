#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AndroidX/Material AARs on the
# class path, merges their resources with the app's through Debian's aapt (R.java for the app and
# every library package, and target/resources.ap_), and writes the test config Robolectric loads.
# Usage: android-build.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=target
aars=$target/aars
rdir=$target/generated-sources/r
mkdir -p "$aars" "$rdir" "$target/classes" "$target/test-classes/com/android/tools" "$target/aapt-ids/values"

# unpack <aar> <class dir>: the AAR into target/aars, its classes (with Kotlin module files) into the dir
unpack() {
    local aar=$1 out=$2 dir
    dir=$aars/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || true
        unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor a format on an android: attribute
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
    fi
    echo "$dir"
}

read_paths() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }

main_dirs=()
while read -r aar; do main_dirs+=("$(unpack "$aar" "$target/classes")"); done < <(read_paths "$target/aar-main.txt")
while read -r aar; do
    case " ${main_dirs[*]} " in *" $aars/$(basename "$aar" .aar) "*) continue ;; esac
    unpack "$aar" "$target/test-classes" > /dev/null
done < <(read_paths "$target/aar-test.txt")

res_dirs=(src/main/res)
packages=()
for dir in "${main_dirs[@]}"; do
    if [ -d "$dir/res" ]; then res_dirs+=("$dir/res"); fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# every @+id of every layout, declared up front (material layouts use ids before their @+id)
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "${res_dirs[@]}" | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$target/aapt-ids/values/ids.xml"

res_args=()
for dir in "${res_dirs[@]}" "$target/aapt-ids"; do res_args+=(-S "$dir"); done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    "${res_args[@]}" -I "$framework" --extra-packages "$extra" -J "$rdir" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(pwd)/$target/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.brariro.ezmobileandroid
EOF
