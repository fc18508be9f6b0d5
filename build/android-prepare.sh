#!/usr/bin/env bash
# Android steps Maven has no plugin for (run by exec-maven-plugin, see pom.xml):
#   main: unpacks the AARs' classes into target/classes, compiles and links all res with Debian's aapt2 against
#         framework-res.apk (API 29) into target/app-resources.ap_, and writes R.java for the app and for each library
#         package (and BuildConfig).
#   test: unpacks the classes of test-only AARs into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt2 or framework-res.apk missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 = aar, $2 = classes dir; prints the unpacked folder
  local aar=$1 dir="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$dir"
}

if [ "${1:-main}" = test ]; then
  mkdir -p "$T/test-classes"
  main=$(tr ':' '\n' < "$T/aar-main.txt")
  for aar in $(tr ':' '\n' < "$T/aar-test.txt"); do
    grep -qxF "$aar" <<<"$main" || unpack "$aar" "$T/test-classes" >/dev/null
  done
  exit 0
fi

mkdir -p "$T/classes" "$T/flat" "$T/aapt" "$T/generated-sources/r"
overlays=()
libs=()
for aar in $(tr ':' '\n' < "$T/aar-main.txt"); do
  dir=$(unpack "$aar" "$T/classes")
  libs+=("$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip="$T/flat/$(basename "$dir").zip"
    [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip"
    overlays=("-R" "$zip" "${overlays[@]}")   # Maven lists dependents first: reversed, so they win
  fi
done
# clashing Kotlin module names break kotlinc
dups=$(find "$T/classes/META-INF" -name '*.kotlin_module' 2>/dev/null | xargs -r -n1 basename | sort | uniq -d)
[ -z "$dups" ] || { echo "clashing kotlin_module files: $dups" >&2; exit 1; }

rm -f "$T/flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R "$T/flat/app.zip" "${assets[@]}" \
  --java "$T/generated-sources/r" --output-text-symbols "$T/aapt/R.txt" -o "$T/app-resources.ap_"
# BuildConfig, which the Android build writes beside R (a debug build: ReminderAdapter reads DEBUG)
printf 'package com.evrodex.tvguideengine;\n\npublic final class BuildConfig {\n  public static final boolean DEBUG = true;\n}\n' \
  > "$T/generated-sources/r/com/evrodex/tvguideengine/BuildConfig.java"

# R for each library package: its own symbols, with the app's final ids
for dir in "${libs[@]}"; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != com.evrodex.tvguideengine ] || continue
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; $1 = $2 = $3 = ""; v[k] = substr($0, 4); next }
    { k = $2 " " $3; if (k in v && !(k in seen)) { seen[k] = 1; t[$2] = t[$2] "    public static " $1 " " $3 " = " v[k] ";\n" } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (ty in t) print "  public static final class " ty " {\n" t[ty] "  }"
      print "}"
    }' "$T/aapt/R.txt" "$dir/R.txt" > "$out"
done
