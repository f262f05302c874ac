#!/bin/bash
# Does the part of an Android build that Maven lacks: puts the unpacked AARs' classes on the
# class path, links the app's and the AARs' resources with aapt (an R class for each AAR's
# package, the app keeping its own R.java) and tells Robolectric where the result lies.
# Usage: scripts/aapt.sh FRAMEWORK_RES_APK (run by the pom at generate-sources).
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for file in $t/aars/*.aar $t/test-aars/*.aar; do
    [ -f "$file" ] || continue
    # test scope holds the main AARs again: only the test-only ones are taken from it
    [[ $file == $t/test-aars/* && -f $t/aars/${file##*/} ]] && continue
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [[ $aar == $t/test-aars/* ]]; then
        [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/test-classes -x 'META-INF/*'
        continue
    fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$aar/res" ]; then
        rm -rf "$aar"/res/*-v3[0-9]*
        # Debian's aapt is Android 10's: it links against API 29 only, so resources for later
        # APIs and the later android:lStar go; it also knows no <id> tag, no format on a
        # framework attribute, no fraction in a <dimen>
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#' {} +
        # nor an @id that a layout defines only further down
        find "$aar/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$aar/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p $t/aapt
# API 29 has no android:localeConfig either; the manifest Robolectric reads keeps it.
sed "/android:localeConfig/d" src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
# API 29's framework lacks android:lStar (0x01010647), which core's ColorStateListItem reads at
# run time, where the host has it: put it back into that styleable after the framework's attrs.
find $t/generated-sources/r -name R.java -exec sed -i \
    -e '/int\[\] ColorStateListItem = {/{n;s/0x0101031f, /0x0101031f, 0x01010647, /}' \
    -e 's/\(ColorStateListItem_alpha\) = 2;/\1 = 3;/' \
    -e 's/\(ColorStateListItem_lStar\) = 3;/\1 = 4;\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f $t/generated-sources/r/kg/delivery/redhouse/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=kg.delivery.redhouse.app
PROPS
