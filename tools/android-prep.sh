#!/usr/bin/env bash
# Android build step for the plain Maven build (no Gradle, no Android SDK), run at generate-sources:
#  1. unpacks the classes of the AARs copied to target/android/aars (test-only AARs to test-classes);
#  2. compiles src/main/res, stubs/res and every AAR's res with Debian's aapt into one resource APK and
#     writes com.obnerex.community.R; every other R package gets an R whose inner classes extend it;
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail

BASEDIR=$(cd "${1:-.}" && pwd)
TARGET=${2:-$BASEDIR/target}
APP_PACKAGE=com.obnerex.community
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
EXTRA_RES_DIRS=("$BASEDIR/stubs/res")
EXTRA_RES_PACKAGES=(com.salesforce.androidsdk com.obnerex.community.l10n)
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "android-prep: aapt not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES not found (apt-get install -y android-framework-res)" >&2; exit 1; }

A=$TARGET/android
GEN=$TARGET/generated-sources/r
rm -rf "$A/x" "$GEN"
mkdir -p "$A/x" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=()
pkgs=("${EXTRA_RES_PACKAGES[@]}")

unjar() {
  unzip -q -o "$1" -d "$2"
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}

# AAR resources are written for aapt2; aapt v1 needs <id> tags, framework attrs without format,
# no android:lStar (API 31) and forward @id references written as @+id.
sanitize_res() {
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"/>##g'
  find "$1" -name '*.xml' -type f -not -path '*/values*/*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

extract() { # aar classes-dest with-res
  local aar=$1 dest=$2 withres=$3 d j pkg
  d=$A/x/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$dest"; done
  if [ "$withres" = yes ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sanitize_res "$d/res"; res_args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ] || { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; }; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  fi
  return 0
}

shopt -s nullglob
for aar in "$A"/aars/main/*.aar; do extract "$aar" "$TARGET/classes" yes; done
for aar in "$A"/aars/all/*.aar; do
  [ -f "$A/aars/main/$(basename "$aar")" ] || extract "$aar" "$TARGET/test-classes" no
done

extra_res=()
for r in "${EXTRA_RES_DIRS[@]}"; do extra_res+=(-S "$r"); done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -S "$APP_RES" "${extra_res[@]}" "${res_args[@]}" \
  -A "$BASEDIR/src/main/assets" -I "$FRAMEWORK_RES" -J "$GEN" -F "$A/resources.ap_"

# One full R for the app; the other packages get an R whose inner classes extend it (same ids).
APP_R=$GEN/${APP_PACKAGE//.//}/R.java
sed -i -E 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$APP_R"
# androidx.core reads ColorStateListItem_android_lStar, dropped above with android:lStar: alias it.
sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$APP_R"
inner=$(sed -n -E 's/^ *public static class ([A-Za-z_]+) \{.*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    echo "  private R() {}"
    for c in $inner; do echo "  public static final class $c extends $APP_PACKAGE.R.$c { private $c() {} }"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$A/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prep: $(ls "$A"/x | wc -l) AARs unpacked"
