#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources. Unpacks the AARs copied to target/aar-files (main) and
# target/aar-test-files (test-only): classes into target/classes / target/test-classes; runs aapt once for
# R.java (app + AAR packages) and target/resources.ap_; writes Robolectric's test_config.properties.
# Usage: android-res.sh BASEDIR BUILD_DIR APP_PACKAGE FRAMEWORK_RES_APK AAPT JAR
set -euo pipefail
base=$1 target=$2 app_pkg=$3 framework=$4 aapt=$5 jar=$6

command -v "$aapt" >/dev/null 2>&1 || { echo "android-res.sh: '$aapt' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework missing; run: apt-get install -y android-framework-res" >&2; exit 1; }

unpacked=$target/aar gen=$target/generated-sources/aapt apk=$target/resources.ap_
classes=$target/classes test_classes=$target/test-classes
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$classes" "$test_classes/com/android/tools"

# extract ARCHIVE into DIR (the JDK's jar tool: no unzip needed)
extract() { mkdir -p "$2" && (cd "$2" && "$jar" xf "$1"); }

res_args=() pkgs=()
shopt -s nullglob
for aar in "$target"/aar-files/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  extract "$aar" "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do extract "$j" "$classes"; done
  if [ -d "$dir/res" ]; then
    # aapt2-only syntax that aapt (v1) rejects: a format on a framework attr inside
    # declare-styleable ('Attribute "android:alpha" has already been defined'), and the
    # <id name="x"/> shorthand ('Found tag id where item is expected')
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    res_args+=(-S "$dir/res")
  fi
  # an AAR whose R.txt lists resources has code that reads <its package>.R
  if [ -s "$dir/R.txt" ]; then
    p=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
for aar in "$target"/aar-test-files/*.aar; do
  dir=$unpacked/test/$(basename "$aar" .aar)
  extract "$aar" "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do extract "$j" "$test_classes"; done
done
rm -f "$classes/META-INF/MANIFEST.MF" "$test_classes/META-INF/MANIFEST.MF"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

# app res first: with several -S, the leftmost wins
"$aapt" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" "${extra[@]}" \
  -J "$gen" -F "$apk"

cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
echo "android-res.sh: $(( ${#res_args[@]} / 2 )) AAR res dirs, R for $app_pkg and ${#pkgs[@]} AAR packages, apk $(wc -c < "$apk") bytes"
