#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aar, puts their classes
# into $1/classes and runs aapt once over the app's and the libraries' resources: R for
# every package, and the resource package Robolectric loads.
set -e
B="$1"; cd "$(dirname "$0")/.."
mkdir -p "$B/classes" "$B/generated-sources/r" "$B/aar-x"
res=(); pkgs=()
for a in "$B"/aar/*.aar; do
  n=$(basename "$a" .aar); d="$B/aar-x/$n"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$B/classes" -x 'META-INF/*'; done
    touch "$d"
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" --extra-packages "$extra" -F "$B/resources.ap_"
# the first commit holds its own Manifest.java
rm -f "$B/generated-sources/r/com/calrilor/safernet/Manifest.java"
