#!/bin/sh
# Puts the AARs' classes on the class path and builds R and the resource apk with Debian's aapt.
# Run by Maven at generate-sources, from the project's root.
set -e
T=target
rm -rf $T/aar-exploded $T/generated-sources/r
mkdir -p $T/aar-exploded $T/generated-sources/r $T/classes/com/android/tools
RES="" PKGS=""
for aar in $T/aars/*.aar; do
    d=$T/aar-exploded/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    # exit code 11: a classes.jar with no classes
    unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
    -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=cn.seldato.tron
PROPS
