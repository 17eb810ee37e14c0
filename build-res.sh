#!/usr/bin/env bash
# Unpacks the aar dependencies (classes into target/classes, resources for aapt) and builds R and
# target/resources.ap_ with Debian's aapt. Run by Maven at generate-sources.
set -e
cd target
rm -rf aar-x && mkdir -p aar-x classes generated-sources/r
res=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$a")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages androidx.core:androidx.media:androidx.recyclerview:com.google.android.exoplayer2.ui \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
