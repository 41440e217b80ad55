#!/usr/bin/env bash
# Runs in generate-sources. Args: <basedir> <build dir> <framework-res.apk>
# 1. unpack each AAR's classes.jar (+ libs/*.jar) into target/classes (main-scope AARs) or
#    target/test-classes (AARs that only the test scope has)
# 2. aapt 1: compile app res + every main AAR's res into one resources apk and generate R.java for
#    the app package and every AAR package (--extra-packages)
# 3. write Robolectric's com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; T=$2; FW=$3
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/android/assets" "$T/android/aar-res"

explode() { # <aar dir> <dest>
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && jar xf "$j") # JDK's jar: no unzip needed
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

# AARs were copied by maven-dependency-plugin:copy-dependencies into target/aar-files/{main,test}
for scope in main test; do
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$scope/$(basename "$f" .aar)
    [ "$d" -nt "$f" ] && continue
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  done
done

pkgs=(); resargs=()
for d in "$T"/aar/main/*/; do
  d=${d%/}
  explode "$d" "$T/classes"
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # work on a copy so the workarounds below never touch the unpacked AAR
    r=$T/android/aar-res/$(basename "$d")
    rm -rf "$r"; cp -r "$d/res" "$r"
    resargs+=(-S "$r")
  fi
done
for d in "$T"/aar/test/*/; do
  d=${d%/}
  [ -d "$T/aar/main/$(basename "$d")" ] && continue
  explode "$d" "$T/test-classes"
done

# aapt 1 (Android 10) does not know attrs newer than API 29 (framework-res.apk is API 29):
# drop <attr name="android:lStar"/>-style references to framework attrs it cannot resolve.
# aapt 1 also rejects the aapt2-only shorthand <id name="x"/>: rewrite it to <item type="id" name="x"/>.
if [ ${#resargs[@]} -gt 0 ]; then
  grep -rlE 'android:lStar|<id name=' "$T/android/aar-res" 2>/dev/null | while read -r f; do
    sed -i -e '/<attr name="android:lStar"[^>]*\/>/d' -e '/<item name="android:lStar">[^<]*<\/item>/d' -e 's/ android:lStar="[^"]*"//' \
           -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
  done
fi

extra=$(IFS=:; echo "${pkgs[*]}")
# aapt 1 knows no foregroundServiceType="specialUse" (API 34): it gets a copy without that attribute,
# while Robolectric reads the manifest itself
AAPT_MANIFEST=$T/android/AndroidManifest.xml
sed 's/ android:foregroundServiceType="[^"]*"//' "$APP_MANIFEST" > "$AAPT_MANIFEST"
rm -rf "$T/generated-sources/aapt"/*
aapt package -f -m --auto-add-overlay \
  -M "$AAPT_MANIFEST" \
  -S "$BASE/src/main/res" "${resargs[@]}" \
  -I "$FW" \
  --min-sdk-version 26 --target-sdk-version 35 \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" \
  -F "$T/android/resources.ap_"

# the app keeps its committed src/main/java/com/cytetia/uaa/R.java (public.xml pins the same ids)
rm -f "$T/generated-sources/aapt/com/cytetia/uaa/R.java"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which
# vanished with the android:lStar workaround above: alias it to the app-namespace lStar index so the
# class links (NoSuchFieldError otherwise) and simply sees the compat attr.
for f in $(grep -rl 'int ColorStateListItem_lStar *=' "$T/generated-sources/aapt" || true); do
  grep -q 'ColorStateListItem_android_lStar *=' "$f" ||
    sed -i 's/^\([[:space:]]*\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$f"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP_MANIFEST
android_merged_assets=$T/android/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.cytetia.uaa
PROPS
echo "android-prep: ${#pkgs[@]} AAR packages, $(find "$T/generated-sources/aapt" -name R.java | wc -l) R.java files"
