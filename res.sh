#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR that Maven copied to target/aar,
# puts its classes in target/classes, compiles its res/ and the app's with aapt2 and links them into
# target/resources.ap_ with an R class for every library package. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aapt generated-sources/r && mkdir -p aapt classes generated-sources/r
pkgs=() res=()
for aar in aar/*.aar; do
    dir=aapt/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        res+=(-R "$dir/res.zip")
    fi
done
aapt2 compile --dir ../src/main/res -o aapt/app.zip
aapt2 link --auto-add-overlay --manifest ../src/main/AndroidManifest.xml "${res[@]}" -R aapt/app.zip \
    -I android-link.jar -o resources.ap_ --java generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm generated-sources/r/com/obvivio/app/R.java
