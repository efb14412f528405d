#!/usr/bin/env bash
# Android build step, run by Maven (exec-maven-plugin, phase generate-sources).
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/{all,main}
#  2. extracts their classes.jar (+ libs/*.jar): main/runtime AARs -> target/classes,
#     test-only AARs (androidx.test:monitor, espresso-idling-resource) -> target/test-classes
#  3. runs Debian's aapt on src/main/res + every AAR's res/ against framework-res.apk (API 29):
#     R.java for the app package AND every library package (same ids), and target/resources.ap_
#  4. writes com/android/tools/test_config.properties so Robolectric loads that apk
# usage: android-res.sh BASEDIR TARGETDIR [FRAMEWORK_RES_APK]
#   optional env AAPT_EXTRA_INCLUDE=apk : a 2nd -I (e.g. exp/supp.apk with API 30-35 android attrs)
set -euo pipefail
BASE=$(cd "${1:?basedir}" && pwd); TARGET=${2:?targetdir}
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then   # fresh machine: install Debian's aapt + framework-res
  bash "$BASE/scripts/install-tools.sh"
fi
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)
FILES=$TARGET/aar-files; UNP=$TARGET/aar; GEN=$TARGET/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml
mkdir -p "$UNP" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

xunzip() { # unzip that tolerates empty jars (exit 11 = nothing matched)
  local rc=0; unzip -qo "$@" || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 1 ] || [ $rc -eq 11 ] || { echo "unzip $* failed ($rc)" >&2; exit $rc; }
}

res_args=(); pkgs=()
for f in "$FILES"/all/*.aar; do
  n=$(basename "$f" .aar); d=$UNP/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; xunzip "$f" -d "$d"
    # AARs are written for aapt2; make them digestible for aapt (v1):
    #  - <id name="x"/> shorthand          -> <item type="id" name="x"/>
    #  - <attr format=".." name="android:x"/> inside declare-styleable redefines a framework attr -> drop format
    #  - forward references "@id/x" in layouts (x declared later with @+id) -> "@+id/x"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
        -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -f "$FILES/main/$n.aar" ]; then out=$TARGET/classes; else out=$TARGET/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then xunzip "$j" -d "$out"; fi
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  [ -f "$FILES/main/$n.aar" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done

asset_args=(); assets_dir=""
if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); assets_dir=$BASE/src/main/assets; fi

extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" ${AAPT_EXTRA_INCLUDE:+-I "$AAPT_EXTRA_INCLUDE"} \
  -S "$BASE/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$TARGET/resources.ap_"

cfg=$TARGET/test-classes/com/android/tools
mkdir -p "$cfg"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$TARGET/resources.ap_"
  if [ -n "$assets_dir" ]; then echo "android_merged_assets=$assets_dir"; fi
} > "$cfg/test_config.properties"
echo "android-res: $(( ${#res_args[@]} / 2 )) AAR res dirs, R for ${#pkgs[@]} library packages: $extra"
