#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies put the AARs in target/aars.
# Unpacks each AAR, puts its classes on the class paths (test AARs on the test one only) and makes
# R for the app and every library package, and the resources apk that Robolectric reads, with
# Debian's aapt.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf $t/aar-x $gen
mkdir -p $t/classes $t/test-classes/com/android/tools $gen
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    case $name in androidx.test.*) out=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = $t/classes ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.galberia.streamtorrentvideos
EOF
