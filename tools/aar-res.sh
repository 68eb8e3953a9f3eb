#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of each AAR on the class path (target/classes),
# builds R and the resource table with Debian's aapt from src/main/res and the AARs' res, and writes
# the test_config.properties that Robolectric reads the app's resources from.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    # uCrop is built on the old support library: rewritten to androidx first, as Android's build does.
    case "$name" in ucrop-*) java -cp "$T/jetifier/*" tools/Jetify.java "$aar" "$aar.x" && mv "$aar.x" "$aar" ;; esac
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes -x "META-INF/*" 2>/dev/null || true
    done
    touch "$dir/.done"
  fi
  # The old support library's attributes clash with androidx's: its classes stay, its res does not.
  case "$name" in support-*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 \
  | grep -v "nothing matches overlay file" || true
[ -f $T/generated-sources/r/com/ev/hooahapp/R.java ] || { echo "aapt failed" >&2; exit 1; }
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ev.hooahapp
PROPS
