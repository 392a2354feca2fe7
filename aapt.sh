#!/bin/bash
# unpack each AAR's classes into target/classes, compile all resources into one apk, and make R for every package
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res); pkgs=(); assets=(); [ -d src/main/assets ] && assets+=(-A src/main/assets)
for a in target/aars/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")  # e.g. ThreeTenABP's TZDB.dat
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  # androidx (pulled by play-services-maps) repeats the support library's attributes: its classes only
  if [[ $(basename "$d") != androidx.* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" --min-sdk-version 21 -F target/resources.ap_
