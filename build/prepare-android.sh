#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and packages the Android resources with Debian's aapt
# (NOTES: Maven puts no AAR on a class path). Run by Maven in generate-sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
fwk=/usr/share/android-framework-res/framework-res.apk
pkg=cm.ict4u.zbilling.net.pos

# 1. AAR classes into target/classes (main) and target/test-classes (test only).
unpack_classes() { # $1 aar folder, $2 class output, $3 folder of AARs to leave out
  local stamp="$2/.aars-unpacked" list; list=$(ls "$1")
  [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ] && return 0
  mkdir -p "$2"
  local tmp; tmp=$(mktemp -d)
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local n; n=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$n.aar" ] && continue
    mkdir -p "$tmp/$n"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp/$n" 2>/dev/null || true
    for jar in "$tmp/$n"/classes.jar "$tmp/$n"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$2"
    done
  done
  find "$2" -name module-info.class -delete
  rm -rf "$2/META-INF/versions" "$2/META-INF/MANIFEST.MF"
  rm -rf "$tmp"
  echo "$list" > "$stamp"
}
unpack_classes "$t/aars/main" "$t/classes"
unpack_classes "$t/aars/test" "$t/test-classes" "$t/aars/main"

# 2. Library resources, rewritten to aapt1 syntax.
res="$t/aar-res"
aars=$(ls "$t/aars/main")
if [ ! -f "$res/.done" ] || [ "$(cat "$res/.done")" != "$aars" ]; then
  rm -rf "$res"; mkdir -p "$res"
  for aar in "$t"/aars/main/*.aar; do
    n=$(basename "$aar" .aar)
    unzip -qo "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$res/$n" 2>/dev/null || true
    if [ -d "$res/$n/res" ]; then
      find "$res/$n/res" -name '*.xml' -exec sed -i -E \
        -e 's/ android:lStar="[^"]*"//g' \
        -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' \
        -e 's/<id name="([^"]*)"\s*\/>/<item name="\1" type="id"\/>/g' \
        -e 's/<id name="([^"]*)"\s*><\/id>/<item name="\1" type="id"\/>/g' {} +
    fi
  done
  echo "$aars" > "$res/.done"
fi

# 3. aapt: the app's resource package and R classes of the libraries.
gen="$t/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
args=(); extra=()
for d in "$res"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && extra+=("$p")
  fi
done
extra_joined=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$fwk" -F "$t/app.ap_" -J "$gen" --extra-packages "$extra_joined"
rm -f "$gen/${pkg//.//}/R.java"   # the hand-kept R.java stays

# 4. Every id that R.java names must be the one aapt gave.
python3 - "$root/src/main/java/${pkg//.//}/R.java" "$t/app.ap_" <<'PY'
import re, subprocess, sys
src = open(sys.argv[1]).read()
want = {}
cls = None
for line in src.splitlines():
    m = re.search(r'static final class (\w+)', line)
    cls = m.group(1) if m else cls
    m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m:
        want[f'{cls}/{m.group(1)}'] = int(m.group(2), 16)
dump = subprocess.run(['aapt', 'dump', 'resources', sys.argv[2]], capture_output=True, text=True, check=True).stdout
have = {f'{t}/{n.replace(".", "_")}': int(i, 16)
        for i, t, n in re.findall(r'spec resource (0x[0-9a-f]+) cm\.ict4u\.zbilling\.net\.pos:(\w+)/([\w.]+)', dump)}
bad = [f'{k}: R.java 0x{v:08x}, aapt {("0x%08x" % have[k]) if k in have else "missing"}' for k, v in want.items() if have.get(k) != v]
if bad:
    sys.exit('resource ids differ from R.java:\n  ' + '\n  '.join(bad))
print(f'resource ids: {len(want)} match R.java')
PY

# 5. Robolectric finds the manifest and the resources through this file. The test manifest is the
# app's merged with ui-test-manifest's, which declares the ComponentActivity that Compose tests host.
cfg="$t/test-classes/com/android/tools"
mkdir -p "$cfg" "$t/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$root/src/main/AndroidManifest.xml" > "$t/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$t/test-manifest/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" -I "$fwk" -F "$t/test-app.ap_" --extra-packages "$extra_joined"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$t/test-manifest/AndroidManifest.xml
android_resource_apk=$t/test-app.ap_
android_custom_package=$pkg
CFG
