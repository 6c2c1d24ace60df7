#!/bin/bash
# Run by Maven in generate-sources (see pom.xml): unpacks the AARs that antrun copied to
# target/aar-files, makes R and target/resources.ap_ with Debian's aapt, the AIDL interfaces with
# Debian's aidl, and the stand-in device app's APK (stubs/guest) as target/stubs/guest.apk.
set -euo pipefail
framework=$1
target=target
rm -rf $target/aar $target/generated-sources/r $target/generated-sources/aidl
mkdir -p $target/aar $target/generated-sources/r $target/generated-sources/aidl $target/classes $target/stubs \
    $target/test-classes/com/android/tools

res=(-S src/main/res)
packages=()
for aar in $target/aar-files/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d $target/classes -x 'META-INF/*'
    done
    if [[ -d $dir/res ]]; then
        # Debian's aapt (Android 10) reads neither <id name="x"/> nor the API 31 attribute lStar.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
    -J $target/generated-sources/r -F $target/resources.ap_

printf 'parcelable android.content.Intent;\nparcelable android.os.Bundle;\n' > $target/framework.aidl
for file in $(grep -rl '^interface' src/main/aidl); do
    aidl --lang=java -I src/main/aidl -p $target/framework.aidl -o $target/generated-sources/aidl "$file"
done

aapt package -f -M stubs/guest/AndroidManifest.xml -I "$framework" -F $target/stubs/guest.apk

# Robolectric finds the app's resources and manifest through this file on the test class path.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$target/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > $target/test-classes/com/android/tools/test_config.properties
