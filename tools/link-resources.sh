#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin) in target/: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path and links all resources with aapt into R.java and resources.ap_.
set -e
root=$1
rm -rf aar-x
mkdir -p assets generated-sources/r
res= pk=
for a in aar/*/*.aar test-aar/*/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
  c=classes
  case $a in
    test-aar/*) c=test-classes ;;
    *)
      if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
      if [ -s "$d/R.txt" ]; then pk="$pk:$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"; fi ;;
  esac
  mkdir -p $c && (cd $c && jar xf "../$d/classes.jar")
done
# aapt v1 does not know the <id name="x"/> shorthand.
find aar-x -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" $res \
  --extra-packages "${pk#:}" -J generated-sources/r -F resources.ap_
