#!/usr/bin/env bash
# Run by Maven from build/android after the AARs are copied to target/aars: merges their classes
# into target/classes, then builds with Debian's aapt the resource table that Robolectric loads
# (target/resources.ap_) and the R classes of the app and of every library, with the same ids.
set -euo pipefail
app=../..
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/unpacked target/generated-sources/r
mkdir -p target/unpacked target/classes target/generated-sources/r
res_args=(-S "$app/src/main/res")
packages=()
for aar in target/aars/*.aar; do
    dir=target/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 reads no <id> tag (aapt 2 syntax), and Android 10's framework-res has no
        # android:lStar (API 31): rewrite the one, drop the lines that name the other.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    # A library whose R.txt lists symbols reads its own R class.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -f target/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay \
    -M "$app/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r \
    -F target/resources.ap_
