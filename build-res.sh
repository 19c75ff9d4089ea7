#!/bin/sh
# Resource step of the Maven build, run by exec-maven-plugin in generate-sources after
# maven-dependency-plugin copied the AARs to target/aar/{main,test}/*.aar. It
#  - installs Debian's aapt (aapt 1), android-framework-res (API 29) and unzip if missing
#  - unzips each AAR to target/aar-x/{main,test}/<name>/ and its classes.jar + libs/*.jar into
#    target/classes resp. target/test-classes (that is how AAR classes reach Maven's class paths)
#  - links src/main/res and every AAR's res/ into ONE resource table, target/resman.ap_
#  - generates R.java for every library package (--extra-packages) into target/generated-sources/aapt
#    and deletes the app's own R.java (the app keeps a hand-written R.java; ids fixed by public.xml)
#  - writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -eu
B=$(cd "$(dirname "$0")" && pwd)
T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=pro.jalvalin.resman

if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res unzip
fi

rm -rf "$T/aar-x" "$T/aapt" "$T/generated-sources/aapt" "$T/test-manifest"
mkdir -p "$T/aapt/res" "$T/generated-sources/aapt" "$T/test-manifest" "$T/tmp" \
         "$T/classes" "$T/test-classes/com/android/tools"

RES="-S $B/src/main/res"
PKGS=""
: > "$T/test-manifest/extra.xml"
for kind in main test; do
  out="$T/classes"; [ $kind = test ] && out="$T/test-classes"
  for a in "$T/aar/$kind"/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); d="$T/aar-x/$kind/$n"
    mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    rm -f "$a"   # maven-dependency-plugin copies it again next build: no stale AARs
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case ":$PKGS:" in *":$p:"*) ;; *) PKGS="${PKGS:+$PKGS:}$p" ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$T/aapt/res/$n"
      # aapt 1 does not know aapt2's <id name="x"/> shorthand; rewrite it to <item type="id" name="x"/>
      find "$T/aapt/res/$n" -path '*/values*' -name '*.xml' -exec \
        sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
      RES="$RES -S $T/aapt/res/$n"
    fi
    # no manifest merger: collect the <application> children of test AARs' manifests
    # (ui-test-manifest declares androidx.activity.ComponentActivity for createComposeRule())
    if [ $kind = test ]; then
      awk '/<\/application>/{f=0} f{print} /<application>/{f=1}' "$d/AndroidManifest.xml" >> "$T/test-manifest/extra.xml"
    fi
  done
done

# Robolectric (binary resources mode) takes activities from the BINARY manifest inside the .ap_,
# so the .ap_ is compiled from a test manifest = ours + the test AARs' <application> entries.
awk -v extra="$T/test-manifest/extra.xml" \
  '/<\/application>/{while ((getline l < extra) > 0) print l} {print}' \
  "$B/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"

# framework-res.apk is API 29. Declare the newer framework attributes in use (android:lStar in
# androidx.core's ColorStateListItem styleable, android:localeConfig in our manifest) with their real
# ids (android.R.attr in android-all) in a stub "android" package, passed to aapt as a second -I.
mkdir -p "$T/aapt/fw-stub/res/values"
echo '<manifest package="android"/>' > "$T/aapt/fw-stub/AndroidManifest.xml"
cat > "$T/aapt/fw-stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
    <attr name="localeConfig" format="reference" />
    <public type="attr" name="localeConfig" id="0x0101065b" />
</resources>
XML
aapt package -f -x -M "$T/aapt/fw-stub/AndroidManifest.xml" -S "$T/aapt/fw-stub/res" -F "$T/aapt/fw-stub.apk"

set -- aapt package -f --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" \
  -I "$FW" -I "$T/aapt/fw-stub.apk" $RES \
  -F "$T/resman.ap_" -J "$T/generated-sources/aapt" -m --extra-packages "$PKGS"
echo "$@" > "$T/aapt/command.txt"
# lookups into the stub make aapt print "ResourceType W ..." / "Package not found ... #0101..." noise
if "$@" 2>"$T/aapt/aapt.log"; then
  grep -v -e '^ResourceType W' -e 'Package not found for resource #0101' "$T/aapt/aapt.log" >&2 || true
else
  grep -v -e '^ResourceType W' "$T/aapt/aapt.log" >&2; exit 1
fi
rm -f "$T/generated-sources/aapt/$(echo $APP_PKG | tr . /)/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resman.ap_
android_custom_package=$APP_PKG
PROPS
