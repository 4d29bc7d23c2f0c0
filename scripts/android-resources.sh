#!/usr/bin/env bash
# Does the Android Gradle plugin's part of the build with Debian's tools (aapt, unzip), run by Maven in
# generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on
# the class path (target/classes, or target/test-classes for test-only AARs), compiles src/main/res with the
# libraries' res into target/resources.ap_, generates the library R classes, and writes the
# test_config.properties through which Robolectric finds the manifest and the compiled resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-unpacked
GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$X/$name
  unzip -qq -o "$aar" -d "$dir"
  dest=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: the jar holds nothing but its manifest (META-INF/*.kotlin_module must stay: Kotlin finds
    # top-level functions through them)
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not know <id name="x"/> in values files
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' \
      -e 's#<id name=\("[^"]*"\)>#<item type="id" name=\1>#g' -e 's#</id>#</item>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Attributes that core and core-splashscreen use, newer than the API 29 framework-res.apk, with their real ids.
A=$T/android-attrs
mkdir -p "$A/res/values"
cat > "$A/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$A/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="windowSplashScreenBackground" format="color"/>
    <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
    <attr name="windowSplashScreenAnimationDuration" format="integer"/>
    <attr name="windowSplashScreenBrandingImage" format="reference"/>
    <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
    <public type="attr" name="windowSplashScreenBrandingImage" id="0x0101062f"/>
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
aapt package -f -x -M "$A/AndroidManifest.xml" -S "$A/res" -F "$A/android-attrs.apk"

# APP_R=1 keeps aapt's own R for the app, to compare its ids with the committed R.java.

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$A/android-attrs.apk" -I "$FRAMEWORK" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)
# The committed R classes stay; res/values/public.xml keeps the table on their ids.
[ -n "${APP_R:-}" ] && cp "$GEN/com/cybetra/app/R.java" "$T/aapt-app-R.java"
rm -f "$GEN/com/cybetra/app/R.java" "$GEN/com/google/android/play/corecommon/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cybetra.app
PROPS
