#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, runs Debian's aapt over the app's and the
# AARs' resources, and tells Robolectric where the manifest and resources apk are.
# Usage: android-build.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
work=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resdirs=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$work/$name"
  # AndroidX test AARs serve Robolectric only; the support library goes with the app.
  case $name in
    androidx.test.*) classes=$target/test-aar-classes ;;
    *) classes=$target/classes
       packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
       [ -d "$work/$name/res" ] && resdirs+=(-S "$work/$name/res") ;;
  esac
  [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valririo.networkmonitor
EOF
