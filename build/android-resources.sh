#!/bin/sh
# Puts the Support Library AARs' classes on the class path and makes R with Debian's aapt.
# Run by Maven in generate-sources (exec-maven-plugin), from the project's root.
set -e
T=target
rm -rf $T/aar-res $T/generated-sources/r $T/generated-res
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/generated-res/raw
# The content database, raw resource "fensator", is made from its SQL text.
sqlite3 $T/generated-res/raw/fensator < src/main/sql/fensator.sql
RES="-S src/main/res -S $T/generated-res"
PKGS=fensator.library
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-res/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        RES="$RES -S $dir/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $RES -A src/main/assets \
    --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
