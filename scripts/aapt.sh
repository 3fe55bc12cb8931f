#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AAR dependencies (their classes go
# into target/classes), then makes R.java and target/resources.ap_ with Debian's aapt from the
# app's res/ and the libraries' res/, and writes the config that lets Robolectric load them.
set -euo pipefail
T=${1:-target}
ex=$T/aar-ex
rm -rf "$ex" && mkdir -p "$ex" $T/classes $T/test-classes $T/generated-sources/r
res_args=()
pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$ex/$name
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -s "$jar" ] || continue
    unzip -qo "$jar" -d $T/classes -x 'META-INF/*' || true
  done
  if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
here=$(pwd); T=$(cd "$T" && pwd)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valvano.ezfun2
PROPS
