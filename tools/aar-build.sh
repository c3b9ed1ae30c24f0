#!/usr/bin/env bash
# The Android steps that Maven cannot do by itself. exec-maven-plugin runs this in generate-sources,
# from the project's base directory, after maven-dependency-plugin copied every AAR the build needs to
# target/aar/main (compile and runtime scope) and target/aar/test (test scope only).
#   1. explode each AAR; classes.jar and libs/*.jar -> target/classes (test AARs: target/test-classes)
#   2. aapt v1: R.java for the app, and for each AAR package whose code reads its R (non-empty R.txt)
#      -> target/generated-sources/aapt, which build-helper-maven-plugin adds as a source root
#   3. a light manifest merge (each AAR's components and permissions) -> target/android/AndroidManifest.xml;
#      aapt v1: compiled resources + that manifest -> target/android/resources.ap_ (for Robolectric)
#   4. BuildConfig.java, as the Android Gradle plugin writes it for a debug build (unless src has one)
#   5. com/android/tools/test_config.properties in target/test-classes: tells Robolectric where
#      the manifest, the resource apk and the assets are
# Usage: tools/aar-build.sh <app-package> <framework-res.apk>
set -euo pipefail
PKG="$1"
FRAMEWORK="$2"
BASE="$(pwd)"
T="$BASE/target"
GEN="$T/generated-sources/aapt"
OUT="$T/android"
MANIFEST="$BASE/src/main/AndroidManifest.xml"

command -v aapt >/dev/null || { echo "aar-build: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "aar-build: $FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "aar-build: $MANIFEST not found" >&2; exit 1; }

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT/assets" "$T/classes" "$T/test-classes/com/android/tools"

# ---- 1. explode the AARs (target/aar/<main|test>/<groupId>.<artifactId>-<version>.aar) ----------------------
for f in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  # aapt v1 predates the <id name="x"/> shorthand of newer AARs: write it as <item type="id" name="x"/>
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # androidx.core 1.7+ declares android:lStar (API 31), unknown to the API-29 framework-res: drop it
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>##g; s#[[:space:]]android:lStar="[^"]*"##g'
  fi
done
aar_dirs() { local d; for d in "$1"/*/; do [ -f "$d/AndroidManifest.xml" ] && echo "${d%/}"; done; return 0; }
unpack_classes() { # <aar dir> <destination>
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for d in $(aar_dirs "$T/aar/main"); do unpack_classes "$d" "$T/classes"; done
for d in $(aar_dirs "$T/aar/test"); do unpack_classes "$d" "$T/test-classes"; done

# ---- 2./3. resources: the app's res first (it wins), then each AAR's res as an overlay ------------------
RES_ARGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
PKGS=()
for d in $(aar_dirs "$T/aar/main"); do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then PKGS+=("$p"); fi
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
done
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$OUT/assets/"; fi
EXTRA_ARGS=()
if [ ${#PKGS[@]} -gt 0 ]; then
  EXTRA_ARGS=(--extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)")
fi

# a light manifest merge, as the Android Gradle plugin would do: the <application> children
# (activities, services, providers, receivers) and uses-permission of every AAR go into the app's manifest
MERGED="$OUT/AndroidManifest.xml"
LIB_MANIFESTS=()
for d in $(aar_dirs "$T/aar/main"); do LIB_MANIFESTS+=("$d/AndroidManifest.xml"); done
perl -e '
  my ($app, $pkg, @libs) = @ARGV;
  local $/; open(my $f, "<", $app) or die "$app: $!"; my $m = <$f>; close $f;
  my ($perms, $comps) = ("", "");
  for my $lib (@libs) {
    open(my $g, "<", $lib) or die "$lib: $!"; my $l = <$g>; close $g;
    $l =~ s/<!--.*?-->//sg;
    $l =~ s/\s+tools:[\w.-]+="[^"]*"//g;
    my ($lpkg) = $l =~ /\bpackage="([^"]+)"/;
    while ($l =~ /(<uses-permission\b[^>]*?\/>)/sg) {
      my $p = $1; my ($n) = $p =~ /android:name="([^"]+)"/;
      $perms .= "    $p\n" unless $m =~ /<uses-permission\b[^>]*android:name="\Q$n\E"/ || index($perms, "\"$n\"") >= 0;
    }
    if ($l =~ /<application\b[^>]*(?<!\/)>(.*?)<\/application>/s) {
      my $c = $1; next unless $c =~ /\S/;
      $c =~ s/android:name="\.([^"]*)"/android:name="$lpkg.$1"/g;
      $comps .= "\n        <!-- merged from $lpkg -->$c";
    }
  }
  s/\$\{applicationId\}/$pkg/g for $comps, $perms;
  $m =~ s/\n(\s*<application\b)/\n$perms$1/ if $perms;
  $m =~ s/(<\/application>)/$comps\n    $1/ or die "no </application> in $app";
  print $m;
' "$MANIFEST" "$PKG" "${LIB_MANIFESTS[@]}" > "$MERGED"

aapt package -f -m --auto-add-overlay \
  -M "$MERGED" -I "$FRAMEWORK" "${RES_ARGS[@]}" -A "$OUT/assets" \
  -J "$GEN" "${EXTRA_ARGS[@]}" \
  -F "$OUT/resources.ap_"

# ---- 4. BuildConfig ---------------------------------------------------------------------------------
PKG_DIR="${PKG//.//}"
if [ ! -f "$BASE/src/main/java/$PKG_DIR/BuildConfig.java" ]; then
  MF=$(tr '\n' ' ' < "$MANIFEST")
  VC=$(grep -o 'android:versionCode="[^"]*"' <<<"$MF" | head -1 | cut -d'"' -f2 || true)
  VN=$(grep -o 'android:versionName="[^"]*"' <<<"$MF" | head -1 | cut -d'"' -f2 || true)
  mkdir -p "$GEN/$PKG_DIR"
  cat > "$GEN/$PKG_DIR/BuildConfig.java" <<JAVA
package $PKG;

/** Written by tools/aar-build.sh, as the Android Gradle plugin writes it for a debug build. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = ${VC:-1};
  public static final String VERSION_NAME = "${VN:-1.0}";
}
JAVA
fi

# ---- 5. Robolectric's build-system config -----------------------------------------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MERGED
android_merged_resources=$BASE/src/main/res
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "aar-build: $(ls "$T"/aar/main/*.aar "$T"/aar/test/*.aar 2>/dev/null | wc -l) AARs, $(( ${#RES_ARGS[@]} / 2 )) res dirs, ${#PKGS[@]} library R classes"
