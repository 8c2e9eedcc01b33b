#!/usr/bin/env bash
# Maven puts no AAR on a class path, so this unpacks the AARs that pom.xml copied under
# target/aars (classes into target/classes, test-only ones into target/test-classes),
# links the app's and the AARs' resources with aapt2 into target/app.apk, writes the AARs'
# R classes and Robolectric's test config. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/res-flat"

unpack() { # aar, classes folder
    local d="$T/aar/$(basename "$1" .aar)"
    [ -d "$d" ] && return 0
    mkdir -p "$d" && unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# Resources of the AARs on the main class path, as overlays, with their packages for R.
overlays=(); pkgs=()
for a in "$T"/aars/main/*.aar; do
    n=$(basename "$a" .aar); d="$T/aar/$n"
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    # The API-29 framework-res has no android:lStar: declare it as a plain attr, so that the
    # styleable field keeps its name ColorStateListItem_android_lStar.
    { grep -rl 'name="android:lStar"/>' "$d/res" || true; } | xargs -r sed -i \
        's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|'
    [ -f "$T/res-flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    overlays+=(-R "$T/res-flat/$n.zip")
done

rm -f "$T/res-flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
rm -rf "$T/r-gen" "$T/generated-sources/r"
aapt2 link -o "$T/app.apk" -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "$T/res-flat/app.zip" "${overlays[@]}" --java "$T/r-gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's and recyclerview's R classes are checked in with their own ids (public.xml pins them).
rm -f "$T/r-gen/app/cybevio/R.java" "$T/r-gen/androidx/recyclerview/R.java"
mkdir -p "$T/generated-sources" && mv "$T/r-gen" "$T/generated-sources/r"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.cybevio
EOF
