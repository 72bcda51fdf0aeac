#!/usr/bin/env bash
# Puts the Android libraries of tools/android-libs.txt on the class path (target/classes) and builds,
# with Debian's aapt, the resource apk that Robolectric reads and the libraries' R classes.
# Maven can't follow the AndroidX POMs, so they are copied without them, by a throwaway POM.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; C=$T/classes; A=$T/aar
rm -rf "$A" "$T/gen"; mkdir -p "$C" "$A" "$T/gen"
{
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId>"
  echo "<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version>"
  echo "<configuration><outputDirectory>$PWD/$T/libs</outputDirectory><artifactItems>"
  grep -v '^#' tools/android-libs.txt | while IFS=: read -r g a v t; do
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t%% *}</type></artifactItem>"
  done
  echo "</artifactItems></configuration></plugin></plugins></build></project>"
} > "$T/android-libs.pom"
mvn -q -B -f "$T/android-libs.pom" dependency:copy
for f in "$T"/libs/*; do
  n=$(basename "$f"); n=${n%.*}
  case "$f" in
    *.jar) unzip -qo "$f" -d "$C" ;;
    *.aar)
      unzip -qo "$f" -d "$A/$n"
      for j in "$A/$n"/classes.jar "$A/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$C"; done ;;
  esac
done
res=(); pkgs=()
for d in "$A"/*; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=.../> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/app.ap_" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
# androidx.core reads ColorStateListItem_android_lStar, which went with android:lStar: it takes lStar's index.
sed -i 's/^\( *public static final int ColorStateListItem\)_lStar *= *\([0-9]*\);/&\n\1_android_lStar = \2;/' \
  "$T/gen/androidx/core/R.java"
javac -nowarn -d "$C" $(find "$T/gen" -name R.java)
