#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs' classes into target/classes,
# compiles the app's and the libraries' resources with Debian's aapt into target/app.ap_, writes the
# library R classes with matching ids, and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for aar in $(find "$T/aars" -name '*.aar' | sort); do
  x="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # Without the kotlin_module files kotlinc sees no top-level functions of the library.
    unzip -q -o "$jar" '*.class' 'META-INF/*.kotlin_module' -d "$T/classes" || [ $? -eq 11 ]
  done
  if [ -d "$x/res" ]; then
    # aapt v1 wants <item type="id"> for ids and knows no API 31 attribute android:lStar.
    find "$x/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
# The app's own R.java is committed with fixed ids (res/values/public.xml); drop aapt's copy.
rm -f "$T/generated-sources/r/com/bravavo/apps/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.bravavo.apps
PROPS
