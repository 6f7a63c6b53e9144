#!/usr/bin/env bash
# Run by Maven (generate-sources, after dependency:copy-dependencies put the AARs in target/aar/{main,test}).
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#  2. links src/main/res + every AAR's res with Debian's aapt into target/resources.ap_,
#     generating R for the app package and for every AAR package that ships an R.txt,
#  3. compiles those R classes into target/classes,
#  4. writes com/android/tools/test_config.properties for Robolectric,
#  5. copies src/main/java into target/main-src, less the first-commit files that are not built
#     (tools/left-out.txt: one path a line under src/main/java/com/lanmevan/app, '#' comments).
# Usage: android-prepare.sh APP_PACKAGE ANDROID_ALL_JAR
set -euo pipefail
export LC_ALL=C
shopt -s nullglob
cd "$(dirname "$0")/.."
PKG=$1 ANDROID_ALL=$2 T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get install -y aapt android-framework-res unzip >/dev/null ||
    { apt-get update >/dev/null && apt-get install -y aapt android-framework-res unzip >/dev/null; }
fi

rm -rf $T/aar/x $T/res $T/r-src $T/fw-extra && mkdir -p $T/aar/x $T/classes $T/test-classes $T/res $T/r-src $T/fw-extra/res/values
RES=() PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$T/aar/x/$(basename $aar .aar)
    unzip -q -o $aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -q -o $j -d $out; fi; done
    if [ -d $d/res ]; then cp -r $d/res $T/res/$(basename $d); RES+=(-S $T/res/$(basename $d)); fi
    if [ -s $d/R.txt ]; then PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
  done
done

# aapt (v1) does not know the <id name=".."/> short form that newer AARs use.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $T/res/*/values*/*.xml 2>/dev/null || true

# Debian's framework-res.apk is API 29: AARs use newer android: attributes (android:lStar, API 31).
# Declare the missing ones, with their real ids from android-all's android.R$attr, in a small
# extra "android" package that aapt includes next to framework-res.apk.
aapt dump resources $FW 2>/dev/null | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $T/fw-extra/have
grep -rhoE 'android:(attr/)?[A-Za-z0-9_]+' $T/res | sed 's#.*[:/]##' | sort -u > $T/fw-extra/used
unzip -p $ANDROID_ALL 'android/R$attr.class' > $T/fw-extra/attr.class
{ echo '<resources>'
  javap -constants $T/fw-extra/attr.class | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort |
    join - <(comm -13 $T/fw-extra/have $T/fw-extra/used) | while read -r name id; do
      printf '<attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/><public type="attr" name="%s" id="0x%08x"/>\n' $name $name $id
    done
  echo '</resources>'; } > $T/fw-extra/res/values/attrs.xml
echo '<manifest package="android"/>' > $T/fw-extra/AndroidManifest.xml
aapt package -x -f -M $T/fw-extra/AndroidManifest.xml -S $T/fw-extra/res -F $T/fw-extra/android-extra.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I $FW -I $T/fw-extra/android-extra.apk -J $T/r-src -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2> >(grep -v -e 'ResourceType W' -e '^$' >&2)

javac -nowarn --release 17 -d $T/classes $(find $T/r-src -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
rm -rf $T/main-src && cp -r src/main/java $T/main-src
sed 's/#.*//' tools/left-out.txt 2>/dev/null | while read -r f; do if [ -n "$f" ]; then rm -rf "$T/main-src/com/lanmevan/app/$f"; fi; done

echo "android-prepare: $(ls $T/aar/main | wc -l) main + $(ls $T/aar/test | wc -l) test AARs, R for $PKG + ${#PKGS[@]} AAR packages, extra framework attrs: $(grep -c '<attr' $T/fw-extra/res/values/attrs.xml)"
