#!/usr/bin/env bash
# Puts the AARs' classes on the class paths (target/classes), makes the R classes and the resource APK with
# aapt2, and tells Robolectric where they are. Called by the pom at generate-sources.
set -euo pipefail
aars=$1 rsrc=$2 target=$3
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
flat=$target/aapt2
rm -rf "$flat" "$rsrc" && mkdir -p "$flat" "$rsrc" "$target/classes/com/android/tools"

packages=()
for file in "$aars"/*.aar; do
  name=$(basename "$file" .aar) aar=$target/aar-unpacked/$name/
  rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  # framework-res.apk is API 29: it lacks android:lStar, which androidx.core declares.
  if [ -f "$aar"res/values/values.xml ]; then sed -i '/<attr name="android:lStar"\/>/d' "$aar"res/values/values.xml; fi
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    aapt2 compile --dir "$aar"res -o "$flat/$name.zip"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  if [ -n "$package" ]; then packages+=("$package"); fi
done
aapt2 compile --dir "$root/src/main/res" -o "$flat/main.zip"

overlays=()
for f in "$flat"/*.zip; do if [ "$f" != "$flat/main.zip" ]; then overlays+=(-R "$f"); fi; done
extra=$(printf '%s\n' com.squareup.workflow1.ui "${packages[@]}" | sort -u | paste -sd:)
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${overlays[@]}" -R "$flat/main.zip" --java "$rsrc" --extra-packages "$extra" -o "$target/resources.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.squareup.sdk.mobilepayments.builder
PROPS
