#!/usr/bin/env bash
# Build step (run by Maven in generate-sources):
#  1. copies src/main/java less the files named in the excludes list into target/src-in-build;
#  2. unpacks each AAR in target/aars (classes onto target/classes, res/ into target/aar-res);
#  3. makes R for the app and every AAR package with Debian's aapt, and the resource apk Robolectric reads.
# Usage: android-prepare.sh EXCLUDES_FILE   ("-" or a missing file: nothing excluded)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
EXCLUDES=${1:--}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources in the build
rm -rf "$T/src-in-build"
mkdir -p "$T/src-in-build"
( cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort ) > "$T/all-sources.txt"
if [ "$EXCLUDES" != "-" ] && [ -f "$EXCLUDES" ]; then
  sed -e 's/#.*//' -e 's/\s*$//' "$EXCLUDES" | grep -v '^$' | sort -u > "$T/excluded.txt" || true
else
  : > "$T/excluded.txt"
fi
comm -23 "$T/all-sources.txt" "$T/excluded.txt" > "$T/in-build.txt"
( cd src/main/java && tar cf - -T "../../../$T/in-build.txt" ) | ( cd "$T/src-in-build" && tar xf - )

# 2. AARs
rm -rf "$T/aar-res"
mkdir -p "$T/aar-res" "$T/classes" "$T/test-classes"
packages=()
resdirs=()
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || unzip -q -o "$jar" -d "$T/classes"
      # kotlinc finds a library's top-level functions (ktx extensions) through its META-INF/*.kotlin_module
      unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name="x"/> tags in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    # nor a format on a framework attr in a declare-styleable (it reads it as a redefinition)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
    resdirs+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages+=("$pkg")
done

# 3. R and the resource apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" src/main/res
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.teltetix.ezcastpro$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teltetix.ezcastpro
PROPS
