#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths,
# compiles the resources with aapt and writes Robolectric's test_config.properties.
# Called by maven-antrun-plugin in generate-sources with the target folder as its argument.
set -euo pipefail
target=$1
main=$(cd "$target/.." && pwd)/src/main
res_args=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$scope-x/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # aapt 1 does not know aapt2's <id name="x"/>
    [ -d "$dir/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/*.xml
    [ $scope = main ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ $scope = main ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
r=$target/generated-sources/r
rm -rf "$r"; mkdir -p "$r" "$target/aapt-r"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" "${res_args[@]}" -A "$main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$r" -F "$target/resources.ap_"
# src/main/java/org/dorrovik/R.java stays the app's R; aapt's copy is kept for comparison
mv "$r/org/dorrovik/R.java" "$target/aapt-r/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.dorrovik
PROPS
