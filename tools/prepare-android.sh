#!/usr/bin/env bash
# Build step of pom.xml (generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes into target/classes, compiles the app's and the AARs'
# resources with Debian's aapt (R classes into target/classes, the resource package for
# Robolectric), and builds the native library "bitlocker" with gcc into target/native.
set -euo pipefail
T=target; A=$T/aar; U=$A/unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=hr.norrelia.simplebitlockerreader
rm -rf "$U" "$T/gen"; mkdir -p "$U" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"
res=(); pkgs=()
for aar in "$A"/*.aar; do
  d="$U/$(basename "$aar" .aar)"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # This aapt knows neither <id name=".."/> nor the attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$PKG\$" | sort -u | paste -sd:)
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
  --auto-add-overlay -m --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -O2 -shared -fPIC -Wall -I"$J/include" -I"$J/include/linux" -o "$T/native/libbitlocker.so" src/main/c/bitlocker.c -lcrypto
