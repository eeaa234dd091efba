#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars onto the class path, and makes R and
# target/resources.ap_ from src/main/res and the AARs' res with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  for aar in aars/$kind/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
  done
done
res=()
for dir in aar/*/res; do
  case $dir in aar/androidx.test*) ;; *) res+=(-S "$dir") ;; esac
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -F resources.ap_
