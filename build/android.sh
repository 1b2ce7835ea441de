#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied (target/aar/main, target/aar/test), puts their
# classes on the class paths, and runs Debian's aapt for R (the app's and every library's) and the
# resource apk that Robolectric reads (test_config.properties names it).
set -euo pipefail
target="$1"
classes="$target/classes"
test_classes="$target/test-classes"
mkdir -p "$classes" "$test_classes" "$target/generated-sources/r"

unpack() { # $1 aar folder, $2 classes folder
    find "$1" -name '*.aar' | sort | while read -r aar; do
        dir="${aar%.aar}"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
            fi
        done
    done
}
unpack "$target/aar/main" "$classes"
if [ -d "$target/aar/test" ]; then unpack "$target/aar/test" "$test_classes"; fi

res_args=(-S src/main/res)
packages=()
while read -r manifest; do
    dir="$(dirname "$manifest")"
    pkg="$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$pkg")
    fi
done < <(find "$target/aar/main" -mindepth 2 -name AndroidManifest.xml -not -path "*/androidx/*" | sort)

extra="$(IFS=:; echo "${packages[*]}")"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/iron.ap_"
