#!/usr/bin/env bash
# Runs before javac (exec-maven-plugin, generate-sources). Unzips the unpacked AARs' classes for javac and the
# tests, links src/main/res with each AAR's res/ through Debian's aapt, and writes R.java for the app and for
# every library package, the resource package Robolectric loads and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=${1:-$root/target}
gen=$t/generated-sources/r
cfg=$t/generated-test-resources/com/android/tools
mkdir -p "$gen" "$t/classes" "$t/test-aar-classes" "$cfg"
res=() pkgs=()
for a in "$t"/aars/*.aar "$t"/aars/test/*.aar; do
  d=$t/aar-unpacked/$(basename "$a" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  dest=$t/classes
  case $a in */test/*) dest=$t/test-aar-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$dest"
  done
  [ "$dest" = "$t/classes" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  pkgs+=("$pkg")
  # The support library's own res/ cannot join AndroidX's in one table: its R is written from AndroidX's.
  case $pkg in android.support.*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 rejects <id name=".."/> in values files; the same declaration as an <item> passes.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bisoft.live.weather
PROPS
