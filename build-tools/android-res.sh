#!/usr/bin/env bash
# Android side of the Maven build (no Android SDK here): unpacks the AARs onto the class paths, compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and R classes, and writes Robolectric's test_config.
# Usage: android-res.sh <project dir> <app package>
set -euo pipefail
base=$1; pkg=$2; t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  if [ "$(id -u)" = 0 ]; then bash "$base/build-tools/install-prereqs.sh"; else echo "run build-tools/install-prereqs.sh as root" >&2; exit 1; fi
fi
stamp=$t/android-res.stamp
sum=$(cat "$base/pom.xml" "$base/src/main/AndroidManifest.xml" "$0" $(find "$base/src/main/res" "$base/src/main/assets" -type f | sort) | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && [ -f "$t/resources.ap_" ]; then exit 0; fi

rm -rf "$t/aar-x" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
packages=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar); x=$t/aar-x/$name
    mkdir -p "$x"; unzip -qo "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    if [ $scope = main ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      cp -r "$x/res" "$t/aar-res/$name"
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    elif [ $scope = main ] && [ -f "$x/R.txt" ] && [ -s "$x/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
done

# aapt 1 fixes: aapt2-only <id name="x"/>, and android: attributes that API 29 lacks.
find "$t/aar-res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item name="$1" type="id"/>}g;
  s{\s*<item name="android:windowSplashScreen[^"]*"[^>]*>.*?</item>}{}gs;
  s{\s*<item name="android:windowSplashScreen[^"]*"[^>]*/>}{}g;
  s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;'

res_args=(-S "$base/src/main/res")
for d in "$t/aar-res"/*; do [ -d "$d" ] && res_args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | grep -vx "$pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -A "$base/src/main/assets" "${res_args[@]}" ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
javac --release 17 -nowarn -d "$t/classes" @"$t/r-sources.txt"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
CFG
echo "$sum" > "$stamp"
