#!/usr/bin/env bash
# Android build step for Maven (run by exec-maven-plugin in generate-sources).
#  1. explodes every AAR that maven-dependency-plugin copied (main: $AARS, test-only: $TEST_AARS)
#     into $WORK/<artifactId>/ and puts its classes.jar (+ libs/*.jar) into target/classes
#     (test-only AARs into target/test-classes), so javac and surefire see them;
#  2. runs aapt (v1) over src/main/res + every AAR's res/ to make R.java for the app package
#     and, via --extra-packages, for every AAR package (their code reads their own R) and for
#     OWN_EXTRA (the app's core code reads its own R), plus the binary resource apk that
#     Robolectric loads (android_resource_apk).
set -euo pipefail
usage="android-prep.sh PACKAGE MANIFEST APP_RES AARS TEST_AARS WORK CLASSES TEST_CLASSES FRAMEWORK_APK R_DIR APK_OUT OWN_EXTRA"
[ $# -eq 12 ] || { echo "usage: $usage" >&2; exit 2; }
pkg=$1 manifest=$2 appres=$3 aars=$4 test_aars=$5 work=$6 classes=$7 test_classes=$8 framework=$9 rdir=${10} apk=${11} own_extra=${12}

command -v aapt >/dev/null 2>&1 || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

unzip_into() { # zip dest
  mkdir -p "$2"
  ( cd "$2" && jar xf "$1" )
}

rm -rf "$work"
mkdir -p "$work" "$classes" "$test_classes"
shopt -s nullglob
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  unzip_into "$aar" "$work/$name"
  for j in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
    [ -f "$j" ] && unzip_into "$j" "$classes"
  done
done
for aar in "$test_aars"/*.aar; do
  name=$(basename "$aar" .aar)
  [ -e "$aars/$name.aar" ] && continue          # already on the main class path
  unzip_into "$aar" "$work/test-$name"
  for j in "$work/test-$name/classes.jar" "$work/test-$name"/libs/*.jar; do
    [ -f "$j" ] && unzip_into "$j" "$test_classes"
  done
done
rm -rf "$classes/META-INF/MANIFEST.MF" "$test_classes/META-INF/MANIFEST.MF"

resargs=(-S "$appres")   # left-most -S wins on conflicts: app first, then the libraries
extra=("$own_extra")
for d in "$work"/*/; do
  d=${d%/}
  case $(basename "$d") in test-*) continue;; esac
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ] && [ "$p" != "$pkg" ] && [[ " ${extra[*]} " != *" $p "* ]]; then extra+=("$p"); fi
  fi
done
extra_joined=$(IFS=:; echo "${extra[*]}")

rm -rf "$rdir"
mkdir -p "$rdir" "$(dirname "$apk")"
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$manifest" -I "$framework" "${resargs[@]}"
     --custom-package "$pkg" ${extra_joined:+--extra-packages "$extra_joined"}
     -J "$rdir" -F "$apk")
printf '%q ' "${cmd[@]}" > "$(dirname "$apk")/aapt-command.txt"
"${cmd[@]}"
