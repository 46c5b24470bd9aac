#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# (copy-dependencies, includeTypes=aar) has copied every AAR file into
# target/aar/main (compile+runtime scope) and target/aar/test (test-only AARs).
#  0. unpacks each X.aar into target/aar/{main,test}/X/
#  1. puts each AAR's classes.jar (+ libs/*.jar) onto the class path by
#     extracting it into target/classes (main AARs) or target/test-classes (test AARs)
#  2. runs Debian's aapt over the app's res/ + every main AAR's res/ (overlays),
#     generating R.java for the app package and for every library package that
#     has resources (--extra-packages), and a resources .ap_ for Robolectric
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
basedir=${1:?basedir}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
target="$basedir/target"
aar="$target/aar"
gen="$target/generated-sources/r"
out="$target/aapt"
manifest="$basedir/src/main/AndroidManifest.xml"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack_aars() { # $1 = dir holding *.aar files
  [ -d "$1" ] || return 0
  local f d
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d="${f%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  done
}
unpack_aars "$aar/main"
unpack_aars "$aar/test"

extract_classes() { # $1 = dir of unpacked AARs, $2 = class output dir
  mkdir -p "$2"
  [ -d "$1" ] || return 0
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$2" && jar xf "$j")
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}
extract_classes "$aar/main" "$target/classes"
extract_classes "$aar/test" "$target/test-classes"

res_args=(-S "$basedir/src/main/res")
pkgs=()
if [ -d "$aar/main" ]; then
  for d in "$aar"/main/*/; do
    if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
      res_args+=(-S "${d}res")
    fi
    if [ -s "${d}R.txt" ]; then
      p=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args=(-A "$basedir/src/main/assets")

rm -rf "$gen" "$out"
mkdir -p "$gen" "$out"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$out/resources.ap_"

cfg="$target/test-classes/com/android/tools"
mkdir -p "$cfg"
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res: R for $app_pkg${extra:+:$extra}; $(printf '%s\n' "${res_args[@]}" | grep -vc -- '^-S$') res dirs"
