#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): puts the Android libraries' classes on the class path and
# links the app's resources with theirs. Debian's aapt (aapt1) makes the resource APK that Robolectric
# loads and the R classes of the library packages; the app's own R is the committed android/R.java.
#   build-android.sh <build dir>     (the AARs are in <build dir>/aar, copied there by Maven)
set -euo pipefail
B=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/aar-x"

# An AAR no longer in the list takes its resources and classes with it: the classes are unpacked anew.
for x in "$B"/aar-x/*/; do
  if [ -d "$x" ] && [ ! -f "$B/aar/$(basename "$x").aar" ]; then
    rm -rf "$x" "$B/classes" "$B/resources.ap_" && rm -f "$B"/aar-x/*/.done
  fi
done

# Each AAR once: unpack it, and its classes (META-INF kept: Kotlin reads the .kotlin_module files there).
for aar in "$B"/aar/*.aar; do
  x="$B/aar-x/$(basename "$aar" .aar)"
  [ -f "$x/.done" ] && continue
  rm -rf "$x" && unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$B/classes"
  done
  # aapt1 predates these: <id name=".."/> and API 31's android:lStar.
  if [ -d "$x/res" ]; then
    find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  fi
  touch "$x/.done"
done

# Link only when the app's resources or manifest changed since the last link.
APK="$B/resources.ap_"
if [ -f "$APK" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$B/aar-x" -newer "$APK" -print -quit)" ]; then
  exit 0
fi
args=() packages=()
for x in "$B"/aar-x/*/; do
  if [ -d "$x/res" ]; then args+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
R="$B/generated-sources/r"
rm -rf "$R" && mkdir -p "$R"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$R" -F "$APK.tmp"
mv "$APK.tmp" "$APK"
# The app's own R is the committed one (its ids pinned by res/values/public.xml).
rm -f "$R/au/solraro/assetlog/R.java"
