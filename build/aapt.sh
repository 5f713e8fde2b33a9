#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar (target/aar-test
# for the tests), puts their classes on the class path and, in one aapt run as an Android build
# does, makes the resource APK (target/resources.apk) and the libraries' R classes.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
resources=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android

unpack() { # unpack AAR CLASSES_DIR
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$1")
    (cd "$2" && jar xf "$dir/classes.jar")
}

for aar in "$target"/aar-test/*.aar; do
    unpack "$aar" "$target/test-classes"
done
for aar in "$target"/aar/*.aar; do
    unpack "$aar" "$target/classes"
    dir=${aar%.aar}
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -d "$dir/res" ] || continue
    # Debian's aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    resources+=(-S "$dir/res")
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$root/src/main/assets" -A "$capacitor/assets" \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.apk"
# The app keeps its checked-in R.java.
rm "$target/generated-sources/r/uk/co/solvetia/eposlite/R.java"
