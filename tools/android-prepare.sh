#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path) and runs Debian's aapt over
# the app's resources and theirs: R classes for the app and each library package, a resources apk,
# and the test_config.properties through which Robolectric finds the apk, manifest and assets.
# Usage: android-prepare.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
app=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
	dir="$out/aar/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$app/src/main/AndroidManifest.xml" \
	-S "$app/src/main/res" "${res[@]}" \
	--extra-packages "$extra" \
	-I "$framework" \
	-J "$out/generated-sources/r" \
	-F "$out/resources.ap_" \
	-A "$app/src/main/assets"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_merged_assets=$app/src/main/assets
PROPS
