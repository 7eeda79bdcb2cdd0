#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource apk with Debian's aapt.
# Run by exec-maven-plugin in generate-sources, after dependency:copy has put the AARs in target/aar.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
x="$t/aar-x"
rm -rf "$x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/assets"

unpack() { # aar, class output folder
  local d="$x/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
for a in "$t"/aar/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aar/*.aar; do unpack "$a" "$t/test-classes"; done

# aapt v1 reads <id name="x"/> only as <item name="x" type="id"/>
find "$x" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +

# android:lStar (API 31) is missing from Debian's framework-res.apk: a one-attribute package "android"
l="$t/lstar"
mkdir -p "$l/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$l/AndroidManifest.xml"
cat > "$l/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -F "$l/lstar.apk"

res=(-S "$base/src/main/res")
pkgs=()
for d in "$x"/*/; do
  case "$d" in */monitor-*) continue;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# The test apk carries the library's assets and the test host's (its ad_config.json).
cp -r "$base/src/main/assets/." "$t/assets/"
[ -d "$base/src/test/assets" ] && cp -r "$base/src/test/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$l/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>"$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }

javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name '*.java')
