#!/usr/bin/env bash
# Does for a module what the Android build does before javac: unpacks the AARs that
# maven-dependency-plugin copied to target/aars (their classes onto the class path, their res/ into
# the link), gathers the assets, and runs aapt once to make target/resources.ap_ and R for the
# manifest's package and every extra package, all with the same ids.
# Usage: android-res.sh MODULE_DIR EXTRA_PACKAGES(colon-separated, or - for none) [ASSET_FILE...]
set -euo pipefail
module=$1; extra=${2#-}; shift 2
target=$module/target
mkdir -p "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
if [ -d "$module/src/main/assets" ]; then cp -r "$module/src/main/assets/." "$target/assets/"; fi
for asset in "$@"; do cp "$asset" "$target/assets/"; done
res=()
if [ -d "$module/src/main/res" ]; then res+=(-S "$module/src/main/res"); fi
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  case $(basename "$aar") in androidx.test*) dest=$target/test-classes;; *) dest=$target/classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    extra=$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
extra=${extra#:}
aapt package -f -m --auto-add-overlay -M "$module/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
