#!/bin/bash
# Runs in the project dir (Maven basedir) at generate-sources, after
# dependency:copy has put the Android closure (.aar and .jar) into target/aars/.
# 1. unzips each jar, and each aar's classes.jar (+ libs/*.jar), into target/classes
# 2. aapt-compiles app res + every aar's res into target/resources.ap_, with an R class
#    for the app package, com.veltevex.messaging and each library package, javac'ed into
#    target/classes. androidx.cardview's R is the committed source: it gets no second R.
set -euo pipefail
T=target
rm -rf $T/aar $T/r-src && mkdir -p $T/aar $T/r-src $T/classes
for jar in $T/aars/*.jar; do unzip -qo "$jar" -d $T/classes; done
RES=(-S src/main/res) PKGS=(com.veltevex.messaging)
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ "$p" != androidx.cardview ]; then PKGS+=("$p"); fi
done
# library res written for aapt 2: aapt 1 knows neither <id name="x"/>, nor a format= on an
# android: attr in a declare-styleable, nor a fraction (30%) in a <dimen>
find $T/aar -path '*/res/values*/*.xml' -exec sed -i \
  -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's/<dimen name="\([^"]*\)">\([-0-9.]*%p*\)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
# ... nor a forward reference @id/x to an id that a later @+id/x creates (aapt 2 does)
find $T/aar -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/r-src -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r-src -name '*.java')
