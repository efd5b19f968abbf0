#!/usr/bin/env bash
# Run by Maven (generate-sources). Links the app's resources with Debian's aapt2 against
# framework-res.apk and writes the AndroidX R classes (the app keeps its hand-written R); unpacks each
# AndroidX AAR's classes into target/classes (Robolectric's test AARs: target/test-classes); writes
# Robolectric's test config and the key of the stubs/portal stand-in.
set -euo pipefail
t=target
mkdir -p $t/classes $t/flat $t/test-classes/com/android/tools $t/generated-sources/r
libs=()
for aar in $t/aar/*.aar; do
    n=$(basename "$aar" .aar)
    mkdir -p $t/aar/$n
    (cd $t/aar/$n && jar xf ../$n.aar classes.jar res && cd ../../classes && jar xf ../aar/$n/classes.jar)
    if [ -d $t/aar/$n/res ]; then
        aapt2 compile --dir $t/aar/$n/res -o $t/flat/$n.zip
        libs+=(-R $t/flat/$n.zip)
    fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml "${libs[@]}" -R $t/flat/app.zip \
    --java $t/generated-sources/r --custom-package generated.unused \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -o $t/nibeditas.ap_
rm -rf $t/generated-sources/r/generated
for aar in $t/aar-test/*.aar; do  # Robolectric's AndroidX test libraries
    (cd $t/aar-test && jar xf $(basename "$aar") classes.jar && cd ../test-classes && jar xf ../aar-test/classes.jar)
done
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/nibeditas.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
END
[ -f $t/portal.p12 ] || keytool -genkeypair -keystore $t/portal.p12 -storepass portal -alias portal \
    -keyalg RSA -dname CN=portal.example -ext SAN=dns:portal.example -validity 3650
