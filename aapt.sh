#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs, which Maven cannot put on a classpath,
# and compiles the app's resources with theirs through Debian's aapt.
# $1: the main AARs, $2: the test-scope AARs (paths separated by spaces)
set -euo pipefail
out=target
res=(-S src/main/res)
packages=()
rm -rf "$out/aar" && mkdir -p "$out/aar"
unpack() { # an AAR, and where its classes go
    dir=$out/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
}
for aar in $2; do
    unpack "$aar" "$out/test-classes"
done
for aar in $1; do
    unpack "$aar" "$out/classes"
    if [ -d "$dir/res" ]; then
        # aapt1 does not know aapt2's <id name="..."/>
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the checked-in R.java is the app's R, with the ids that res/values/public.xml pins
rm "$out/generated-sources/r/com/example/hellyonline/R.java"

# Robolectric reads the app's manifest and resources from here
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.example.hellyonline
EOF
