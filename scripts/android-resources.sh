#!/usr/bin/env bash
# Build step (generate-sources): puts every AAR's classes on the class path, links the app's resources with
# the AARs' resources (Debian's aapt2), makes the R classes and hands the compiled resources to Robolectric.
# Arguments: target dir, application package, extra R packages (colon-separated), framework-res.apk.
set -euo pipefail
target=$1 app_package=$2 extra_packages=$3 framework=$4
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
compiled=$target/aapt-compiled
rdir=$target/generated-sources/r
mkdir -p "$aars" "$compiled" "$rdir" "$target/classes" "$target/assets"

# 1. Unpack each AAR once, and its classes into target/classes (on the compile and the test class path).
libs=()
for aar in $(tr ':' '\n' < "$target/aars.txt" | grep '\.aar$'); do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    touch "$dir/.done"
  fi
  libs+=("$dir")
done

# 2. Compile the resources of each AAR and of the app, then link them, the app's last (it overrides).
link_args=()
for dir in "${libs[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$compiled/$(basename "$dir").zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    link_args+=(-R "$flat")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
done
if [ -d "$base/src/main/res" ]; then
  rm -f "$compiled/app.zip"
  aapt2 compile --dir "$base/src/main/res" -o "$compiled/app.zip"
  link_args+=(-R "$compiled/app.zip")
fi
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
rm -rf "$rdir" && mkdir -p "$rdir"
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay --java "$rdir" --extra-packages "$extra_packages" --output-text-symbols "$target/R.txt" \
  -A "$target/assets" "${link_args[@]}"

# 3. An R class for each AAR package, with only the names of that AAR's own R.txt and the linked values.
python3 "$base/scripts/library-r.py" "$target/R.txt" "$rdir" "${libs[@]}"

# 4. Robolectric's binary resource mode reads the linked resources from this file on the test class path.
props=$target/generated-test-resources/com/android/tools
mkdir -p "$props"
cat > "$props/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=$app_package
PROPS
