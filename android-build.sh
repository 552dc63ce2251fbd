#!/usr/bin/env bash
# Android build steps Maven has no plugin for here (run by Maven in generate-sources):
# Cordova's framework, cordova.js and jQuery from npm; the support library's AARs unpacked; aapt's
# R classes and resources.ap_; BuildConfig; Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

fetch() { # npm package spec, folder under target/
  if [ ! -d "$T/$2/package" ]; then
    mkdir -p "$T/$2"
    (cd "$T/$2" && npm pack -q "$1" >/dev/null && tar xzf ./*.tgz)
  fi
}
fetch cordova-android@9.1.0 cordova
fetch jquery@3.7.1 jquery

rm -rf "$T/assets"
mkdir -p "$T/assets"
cp -r src/main/assets/. "$T/assets/"
mkdir -p "$T/assets/www"
cp "$T/cordova/package/bin/templates/project/assets/www/cordova.js" "$T/jquery/package/dist/jquery.min.js" "$T/assets/www/"

res=(-S src/main/res)
[ -d stubs/res ] && res+=(-S stubs/res)
packages=()
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case "$(basename "$dir")" in
    androidx.test*) out="$T/test-classes" ;;
    *) out="$T/classes" ;;
  esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

gen="$T/generated-sources/android"
mkdir -p "$gen/com/ixnoza/android" "$T/apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  -I "$FRAMEWORK_RES" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$T/apk/resources.ap_"

cat > "$gen/com/ixnoza/android/BuildConfig.java" <<JAVA
package com.ixnoza.android;

/** Written by android-build.sh at each build. */
public final class BuildConfig {
    public static final java.util.Date BUILD_TIME = new java.util.Date($(date +%s%3N)L);
}
JAVA

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/apk/resources.ap_
android_custom_package=com.ixnoza.android
PROPS
