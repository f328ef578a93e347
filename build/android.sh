#!/usr/bin/env bash
# Unpacks the AARs onto the class paths and runs aapt once over the app's and the libraries'
# resources, writing R.java for every package and the resource APK that Robolectric reads.
# Usage: android.sh <framework-res.apk> <aars dir> <classes dir> <test-classes dir> <R out dir> <apk out>
set -euo pipefail
framework=$1 aars=$2 classes=$3 test_classes=$4 r_out=$5 apk=$6
mkdir -p "$classes" "$test_classes" "$r_out"
res_args=() packages=()
for scope in main test; do
  [ "$scope" = main ] && out=$classes || out=$test_classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions through its module file
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true; }
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt v1 reads <item type="id"> but not the newer <id> tag
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --extra-packages "$extra" -J "$r_out" -F "$apk"
