#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes in
# target/classes (test-only ones in target/test-classes), then compiles the app's resources with
# the AARs' through Debian's aapt into target/resources.ap_ and the R classes of the AAR packages.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"
res=()
for f in "$t"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    d="$t/aar/$n"
    unzip -q -o "$f" -d "$d"
    case "$n" in
        monitor|espresso-idling-resource) out="$t/test-classes" ;;
        *) out="$t/classes" ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    # aapt v1 rejects <id name=…/>, and nothing here uses lifecycle-runtime's resources.
    case "$n" in lifecycle-runtime*) continue ;; esac
    # The framework aapt links against has no android:lStar.
    [ -f "$d/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
    -F "$t/resources.ap_" \
    --extra-packages androidx.media3.ui:androidx.media3.exoplayer:androidx.core:androidx.core.ktx:androidx.customview:androidx.customview.poolingcontainer:androidx.recyclerview
# The committed R classes keep their numbers: public.xml gives the resources the same ones.
rm -f "$t/generated-sources/aapt/ca/pellador/app/R.java" "$t/generated-sources/aapt/androidx/recyclerview/R.java"
