#!/bin/bash
# Unpacks the AARs Maven copied (classes onto the class path) and runs aapt for R and the resource apk.
set -e
T="$1"; FW="$2"; B="$(cd "$T/.." && pwd)"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() { # $1 aar, $2 class dir
    local n; n=$(basename "$1" .aar); local d="$T/aars/$n"
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$1" -d "$d"; fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
    true
}
RES=(-S "$B/src/main/res"); ASSETS=(-A "$B/src/main/assets"); PKGS=()
for a in "$T"/aar/main/*.aar; do
    unpack "$a" "$T/classes"
    d="$T/aars/$(basename "$a" .aar)"
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
    if [ -s "$d/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
mkdir -p "$B/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" "${ASSETS[@]}" \
    ${EXTRA:+--extra-packages "$EXTRA"} -J "$T/generated-sources/r" -F "$T/resources.ap_"
