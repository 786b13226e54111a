#!/bin/sh
# Unpacks the classes of the AAR dependencies and compiles the resources with Debian's aapt into R.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
res="-S src/main/res"
pkgs=""
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*' || [ $? = 11 ]
  # aapt reads no <id name=".."/> tags: they become <item type="id" ../>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#' {} +
    res="$res -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r -M src/main/AndroidManifest.xml $res \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
