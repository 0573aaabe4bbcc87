#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# copies the sources that compile (src/main/java less held-out.txt) to target/app-src,
# turns src/main/res and the AARs' res into R classes and compiled resources with
# Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/app-src" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    # Debian's aapt (Android 10) can't read Material's clock and time-picker layouts
    rm -f "$aar"/res/layout*/material_clock* "$aar"/res/layout*/material_time* \
      "$aar"/res/layout*/material_radial* "$aar"/res/layout*/material_textinput_timepicker*
    # nor the <id> tag of later AAPT versions
    [ -d "$aar/res" ] && find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for lib in "$aar"/libs/*.jar; do
    [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes"
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

# A class that stubs/java stands in for replaces the library's class of that name
(cd stubs/java && find . -name '*.kt' -o -name '*.java') | sed 's/\.\(kt\|java\)$//' | while read -r cls; do
  rm -f "$target/classes/$cls.class" "$target/classes/$cls"\$*.class
done

sed -n 's#^src/main/java/#/#p' held-out.txt > "$target/held-out.rsync"
rsync -a --delete --delete-excluded --exclude-from="$target/held-out.rsync" src/main/java/ "$target/app-src/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.alsarex.kontakt' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" -J "$target/app-src" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.alsarex.kontakt
PROPS
