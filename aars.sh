#!/usr/bin/env bash
# Build step (pom.xml runs it after copy-dependencies): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into target/classes, then compiles the AARs' resources with the app's
# into target/resources.ap_ with aapt and compiles the library packages' R classes.
set -eu
shopt -s nullglob
t=target
mkdir -p $t/classes $t/aar
rm -rf $t/gen && mkdir $t/gen
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither android:lStar (API 31) nor <id name="x"/>.
    grep -rlZ 'android:lStar\|<id name=' "$d/res" | xargs -0r sed -i \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $t/gen -F $t/resources.ap_
# The committed R.java stays the app's R.
rm $t/gen/pt/observador/mobile/android/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
