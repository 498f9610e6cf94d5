#!/usr/bin/env bash
# The Android resource step of the Maven build (see README): unpacks every AAR that Maven copied to
# target/aar, puts its classes where javac and surefire see them (target/classes), and runs Debian's
# aapt over the app's resources and every AAR's, writing an R class for each AAR's package and the
# resource apk that Robolectric loads. The app's own R is the committed R.java; public.xml pins its ids.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes generated-sources/r
resources=()
packages=()
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d classes
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name="…"/> tag
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F resources.ap_ -J generated-sources/r
