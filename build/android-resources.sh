#!/usr/bin/env bash
# Called by the pom in generate-sources, from target/: unpacks each AAR that copy-dependencies left in aar/,
# makes its resources readable by Debian's aapt v1, links them with the app's into resources.ap_ (plus the
# libraries' R classes in generated-sources/r), and puts the AARs' classes on the class path (classes/).
# Arguments: the project folder, framework-res.apk.
set -euo pipefail
base=$1 framework=$2
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes
pkgs='' res=()
for f in aar/*.aar; do
  d=aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  if [ -d "$d/res" ]; then
    # Files that name framework resources added in API 31 (system_* colours and dimensions), which the
    # API 29 framework-res.apk lacks, are dropped: their older variants stay.
    { grep -rlE '@android:[a-z]+/system_' "$d/res" || true; } | xargs -r rm
    { grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' -e 'android:clipToOutline' "$d/res" || true; } |
      xargs -r sed -i -e 's|<id name=\("[^"]*"\)[^/]*/>|<item type="id" name=\1/>|g' -e '/android:lStar/d' -e '/android:clipToOutline/d'
    res+=(-S "$d/res")
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "${pkgs#:}" -I "$framework" -J generated-sources/r -F resources.ap_
# The app's own R is the committed R.java.
rm -rf generated-sources/r/shop
