#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into target/aar,
# puts their classes on the class path and makes R and the binary resources with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target; U=$T/aar-unpacked
mkdir -p $T/classes $T/test-classes $T/generated-sources/r src/main/assets
ress=(); pkgs=()
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); d=$U/$name
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d/jar"; done
    # aapt v1 does not take <id name="x"/> in values files.
    [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  [ -d "$d/jar" ] && cp -r "$d/jar/." "$out/"
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && ress+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/jar" ] && grep -rqs --include='*.class' "${pkg//.//}/R\\$" "$d/jar"; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${ress[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages $extra} -J $T/generated-sources/r -F $T/resources.ap_
