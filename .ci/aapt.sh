#!/usr/bin/env bash
# Makes R.java and target/resources.ap_ from src/main/res and the resources of the AndroidX AARs.
set -e
out=target/aar-res; rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res); pkgs=()
for aar in target/aar/*.aar; do
    d="$out/$(basename "$aar" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$(realpath "$OLDPWD/$aar")")
    [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "$(realpath "$OLDPWD/$d/classes.jar")")
    if [ -d "$d/res" ]; then
        sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
