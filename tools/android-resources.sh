#!/usr/bin/env bash
# Android side of the Maven build, run by maven-antrun-plugin in generate-sources (needs Debian's
# aapt, android-framework-res and unzip). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, compiles the resources with aapt into
# target/android/resources.ap_ plus the libraries' R.java files, and writes Robolectric's
# test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=$PWD/target
package=com.jaldedex.repartidor
command -v aapt >/dev/null || { echo "needs: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

rm -rf "$t/aar" "$t/android" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/android" "$t/generated-sources/r" "$t/classes" "$t/generated-test-resources/com/android/tools"

res=(-S src/main/res)
extra=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # This aapt (API 29) knows neither the <id/> shorthand nor the attribute android:lStar (API 31).
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' \
      -e '/<item name="android:lStar">.*<\/item>/d' \
      -e 's#<attr name="android:lStar" */>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# No manifest merger: the app's manifest is used as it is, with its placeholder filled in.
sed "s/\${applicationId}/$package/g" src/main/AndroidManifest.xml > "$t/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$t/android/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_" --extra-packages "$(IFS=:; echo "${extra[*]}")"
# The committed R.java (kept in step by res/values/public.xml) is the one that compiles.
rm "$t/generated-sources/r/${package//.//}/R.java"

cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<END
android_merged_manifest=$t/android/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=$package
END
