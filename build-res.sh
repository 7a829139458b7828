#!/bin/bash
# Run by Maven: puts the AARs' classes into target/classes and packages all resources and assets
# with aapt into target/resources.ap_, the apk that Robolectric loads.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=(-S ../src/main/res) pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
  if [ -d "$d/res" ]; then
    # aapt (API 29) does not know <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F resources.ap_
# src/main/java holds the app's own R.java, pinned by res/values/public.xml
rm gen/com/welvitor/meeting/R.java
javac -nowarn -d classes $(find gen -name R.java)
