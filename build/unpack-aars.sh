#!/bin/bash
# Called by Maven (generate-sources), after copy-dependencies put the AARs in target/aar.
# Maven puts no AAR on a class path, so each AAR's classes are unpacked into target/classes.
# Debian's aapt then packages the app's resources with the libraries' into target/resources.ap_
# (read by Robolectric through test_config.properties) and writes each library's R class; the
# app's own R.java in src/main/java stays in use.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/r-gen"
mkdir -p "$T/classes" "$T/aar-x" "$T/r-gen"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] || continue
  # What aapt v1 with the API 29 framework can't read: the short <id/> form, attributes and
  # colours of later APIs.
  rm -rf "$d"/res/values-v3[0-9]*
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  res_args+=(-S "$d/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/r-gen" -F "$T/resources.ap_"
rm -rf "$T/r-gen/de"
find "$T/r-gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
