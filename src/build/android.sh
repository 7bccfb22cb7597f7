#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom (maven-antrun-plugin).
# No Android SDK: Debian's aapt (v1, Android 10) linked against Debian's API-29 framework-res.apk.
#
#   android.sh main <project dir> <build dir> <app package> <manifest-merger class path>
#       The AARs listed (class-path order) in <build dir>/android/aars.txt, written by
#       dependency:build-classpath, are unpacked to <build dir>/aar/<name>/, and their classes.jar
#       and libs/*.jar into <build dir>/classes (on every compile and test class path); manifests
#       are merged, resources compiled, R.java generated:
#         <build dir>/generated-sources/r/<app pkg>/R.java  full R of the app (aapt -J)
#         <build dir>/generated-sources/r/<lib pkg>/R.java  one per AAR with a non-empty R.txt: that
#                                                           library's symbols with the app's final ids
#         <build dir>/android/AndroidManifest.xml           merged manifest (text)
#         <build dir>/android/resources.ap_                 compiled resources + binary manifest
#         <build dir>/android/assets/                       merged assets
#   android.sh test <project dir> <build dir> <app package>
#       Test-scope AARs (androidx.test:monitor, ...) listed in <build dir>/android/test-aars.txt
#       are unpacked into <build dir>/test-classes, and Robolectric's
#       <build dir>/test-classes/com/android/tools/test_config.properties is written.
set -euo pipefail
MODE=$1 PROJ=$2 OUT=$3 PKG=$4
FW=/usr/share/android-framework-res/framework-res.apk
A=$OUT/android
GEN=$OUT/generated-sources/r

need=()
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ "$MODE" = main ]; then
  command -v aapt >/dev/null 2>&1 || need+=(aapt)
  [ -f "$FW" ] || need+=(android-framework-res)
fi
if [ ${#need[@]} -gt 0 ]; then
  echo "[android] apt-get install ${need[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq "${need[@]}" >/dev/null
fi

# unpack_aars <list file> <aar dir> <classes dir>
unpack_aars() {
  rm -rf "$2"; mkdir -p "$2" "$3"
  [ -s "$1" ] || return 0
  local f d j
  for f in $(tr ':' ' ' < "$1"); do
    # .../<group path>/<artifact>/<version>/<artifact>-<version>.aar -> <group>.<artifact>-<version>
    d="$2/$(basename "$(dirname "$(dirname "$(dirname "$f")")")").$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$3"
    done
  done
  rm -f "$3/module-info.class" "$3/META-INF/MANIFEST.MF"
}

if [ "$MODE" = test ]; then
  unpack_aars "$A/test-aars.txt" "$OUT/aar-test" "$OUT/test-classes"
  mkdir -p "$OUT/test-classes/com/android/tools"
  cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_merged_assets=$A/assets
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF
  echo "[android] test AAR classes unpacked; test_config.properties written"
  exit 0
fi

MERGER_CP=$5
mkdir -p "$A"
unpack_aars "$A/aars.txt" "$OUT/aar" "$OUT/classes"

# ---- 0. merge the manifests with Google's manifest-merger (a plain jar from Maven)
LIBS=$(ls "$OUT"/aar/*/AndroidManifest.xml | paste -sd:)
java -cp "$MERGER_CP" com.android.manifmerger.Merger --main "$PROJ/src/main/AndroidManifest.xml" \
  --libs "$LIBS" --property "PACKAGE=$PKG" --out "$A/AndroidManifest.xml" --log WARNING
# aapt v1 (API 29) rejects <queries> (API 30; alipay's has <action android:name="*"/>): a copy
# without it is compiled into resources.ap_; the text manifest keeps it
mkdir -p "$A/aapt"; sed '/<queries>/,/<\/queries>/d' "$A/AndroidManifest.xml" > "$A/aapt/AndroidManifest.xml"

rm -rf "$A/res" "$A/assets" "$A/rtxt" "$GEN"
mkdir -p "$A/res" "$A/assets" "$A/rtxt" "$GEN"

# ---- 1. copy each AAR's res/ (and assets/), note its package and R.txt
for d in "$OUT"/aar/*/; do
  d=${d%/}; n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && cp -r "$d/res" "$A/res/$n"
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ] && [ "$pkg" != "$PKG" ] && [ -s "$d/R.txt" ]; then
    cat "$d/R.txt" >> "$A/rtxt/$pkg.txt"
  fi
done
[ -d "$PROJ/src/main/assets" ] && cp -r "$PROJ/src/main/assets/." "$A/assets/"

# ---- 2. make the library resources digestible for API-29 aapt v1
# 2a. resource dirs qualified for API 30+ (values-v31, color-v31, ...) reference framework
#     resources that API 29 lacks (@android:color/system_neutral1_1000): drop them.
find "$A/res" -mindepth 2 -maxdepth 2 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +

# 2b. framework attributes newer than API 29 (android:lStar, ...): the names API 29 knows
aapt dump resources "$FW" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' | sort -u > "$A/fw-attrs.txt"
{ grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$A/res" --include='*.xml' | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/'
  find "$A/res" -name '*.xml' ! -path '*/values*/*' -print0 | xargs -0 -r grep -hoE '[[:space:]]android:[A-Za-z0-9_]+=' | sed -E 's/.*android:([A-Za-z0-9_]+)=/\1/'
} > "$A/used-attrs.txt" || true
sort -u -o "$A/used-attrs.txt" "$A/used-attrs.txt"
comm -23 "$A/used-attrs.txt" "$A/fw-attrs.txt" > "$A/unknown-attrs.txt"

SED="$A/rewrite-values.sed"
{
  # <id name="x"/> is aapt2 syntax; aapt v1 wants <item type="id" name="x"/>
  echo 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
  echo 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'
  # a format on a framework attr inside <declare-styleable> re-defines it for aapt v1
  # ("Attribute "android:alpha" has already been defined")
  echo 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
  echo 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # percentages in <dimen> are fractions: aapt v1 only takes them as <item type="dimen">
  echo 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g'
  while read -r at; do
    [ -z "$at" ] && continue
    fmt=""; [ "$at" = lStar ] && fmt=' format="float"'
    # styleable entry android:X -> private attr android_X: same R field name (Foo_android_X)
    echo "s#<attr name=\"android:$at\"[[:space:]]*/>#<attr name=\"android_$at\"$fmt/>#g"
    # style items / XML attributes setting it cannot be compiled against API 29: drop them
    echo "s#<item name=\"android:$at\">[^<]*</item>##g"
  done < "$A/unknown-attrs.txt"
} > "$SED"
SEDX="$A/rewrite-xml.sed"
{
  while read -r at; do
    [ -z "$at" ] && continue
    echo "s#[[:space:]]android:$at=\"[^\"]*\"##g"
  done < "$A/unknown-attrs.txt"
  echo ''
} > "$SEDX"
find "$A/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E -f "$SED"
find "$A/res" -name '*.xml' ! -path '*/values*/*' -print0 | xargs -0 -r sed -i -E -f "$SEDX"
# layouts: aapt v1 rejects forward references @id/x to ids declared later as @+id/x
find "$A/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
if [ -s "$A/unknown-attrs.txt" ]; then
  echo "[android] framework attrs newer than API 29 rewritten: $(paste -sd' ' "$A/unknown-attrs.txt")"
fi

# ---- 3. aapt: app res first (wins), then the libraries as overlays
RES_ARGS=()
[ -d "$PROJ/src/main/res" ] && RES_ARGS+=(-S "$PROJ/src/main/res")
for r in "$A"/res/*; do RES_ARGS+=(-S "$r"); done
ASSET_ARGS=()
[ -n "$(ls -A "$A/assets")" ] && ASSET_ARGS=(-A "$A/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/aapt/AndroidManifest.xml" \
  -I "$FW" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --custom-package "$PKG" \
  --output-text-symbols "$A" \
  -F "$A/resources.ap_"

# ---- 4. one small R.java per library package: its own R.txt symbols with the app's final ids
for f in "$A"/rtxt/*.txt; do
  [ -e "$f" ] || continue
  lib=$(basename "$f" .txt)
  dir="$GEN/${lib//.//}"; mkdir -p "$dir"
  awk -v pkg="$lib" '
    FNR == NR { key = $2 " " $3; val = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val); typ[key] = $1; v[key] = val; next }
    {
      key = $2 " " $3
      if (key in seen) next; seen[key] = 1
      if (!($2 in out)) order[++n] = $2
      if (key in v) { t = typ[key]; val = v[key] }
      else { missing++; miss = miss " " $2 "/" $3; t = $1; val = ($1 == "int[]") ? "{ }" : "0" }
      out[$2] = out[$2] "    public static final " t " " $3 " = " val ";\n"
    }
    END {
      print "/* Generated by src/build/android.sh from the library R.txt and the app R.txt. */"
      print "package " pkg ";"
      print ""
      print "public final class R {"
      for (i = 1; i <= n; i++) { c = order[i]; print "  public static final class " c " {"; printf "%s", out[c]; print "  }" }
      print "}"
      if (missing) print "[android] " pkg ": " missing " symbols missing from the app R (left 0):" substr(miss, 1, 300) > "/dev/stderr"
    }' "$A/R.txt" "$f" > "$dir/R.java"
done
echo "[android] R.java for $PKG and $(ls "$A"/rtxt | wc -l) library packages; $(du -h "$A/resources.ap_" | cut -f1) resources.ap_"
