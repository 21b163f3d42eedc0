#!/bin/bash
# Unpacks the AARs Maven resolved (target/aars.txt, target/all-aars.txt) into target/classes
# (test-only ones into target/test-classes), compiles the app's and the libraries' resources
# with aapt into target/resources.ap_ and R sources, and writes Robolectric's test config.
set -e
FRAMEWORK="$1"
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/empty-sourcepath
main=$(tr ':' '\n' < $T/aars.txt)
all=$(tr ':' '\n' < $T/all-aars.txt)
unpack() { # aar, classes dir
  local name d
  name=$(basename "$1" .aar); d=$T/aar/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt 1 rejects <id name=".."/>, format= on android: attrs and forward @id references.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.done"
  fi
}
for a in $main; do unpack "$a" $T/classes; done
for a in $all; do echo "$main" | grep -qxF "$a" || unpack "$a" $T/test-classes; done

res="-S src/main/res"; pkgs=""
for a in $main; do
  d=$T/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    res="$res -S $d/res"
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs="$pkgs:$p"
  fi
done
stamp=$T/resources.ap_
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $T/aars.txt -newer $stamp 2>/dev/null | head -1)" ]; then
  rm -rf $T/r.tmp; mkdir -p $T/r.tmp
  assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" $res $assets \
    -J $T/r.tmp --extra-packages "${pkgs#:}" -F $stamp
  rm -rf $T/generated-sources/r; mv $T/r.tmp $T/generated-sources/r
fi
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$stamp
android_custom_package=com.mivevex.androix
CFG
