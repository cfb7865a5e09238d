#!/usr/bin/env bash
# Run by the build with the dependencies' paths: links all resources, and compiles Capacitor.
set -e
mkdir -p target/aar target/r
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in ${1//:/ }; do
  [[ $aar = *.aar ]] || continue
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res") pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  --extra-packages $pkgs -J target/r -F target/app.apk
rm target/r/net/torrilix/app/R.java
javac -nowarn --release 17 -encoding UTF-8 -d target/classes -cp "target/classes:$1" \
  $(find $cap/java target/r -name '*.java')
