#!/bin/bash
# Called by the Maven build (generate-sources): puts the classes of the AAR dependencies into
# target/classes, compiles the resources with Debian's aapt into R.java and target/resources.ap_,
# and builds the native stand-ins of stubs/native with gcc into target/native.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
RES=(); PKGS=(com.iflytek.hydra.framework com.evvador.zhuzhou hydra.iflytek.com.croods_cmpt_systemvideo)
for a in $T/aar/*.aar; do mkdir -p "${a%.aar}" && unzip -o -q "$a" -d "${a%.aar}"; done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -o -q "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -o -q "$j" -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKGS+=("$pkg")
  # the support library's resources repeat AndroidX's under the same names: one set is compiled
  case "$pkg" in android.support.*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
M=src/main
aapt package -f -m --auto-add-overlay -M $M/AndroidManifest.xml -S $M/res "${RES[@]}" -A $M/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$EXTRA"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$M/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$M/assets
android_custom_package=com.evnera.app.zsd
P

# Native stand-ins: stubs/native/<name>.c becomes lib<name>.so; a "// libs:" line names what it
# links with. Debian's OpenSSL is linked in beside them for SecureUtil's loadLibrary("crypto"/"ssl").
JNI="-I$(dirname "$(dirname "$(readlink -f "$(which javac)")")")/include"
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c); libs=$(sed -n 's|^// libs: ||p' "$c")
  gcc -shared -fPIC -O2 $JNI $JNI/linux -o $T/native/lib$n.so "$c" $libs
done
for l in crypto ssl; do ln -sf "$(gcc -print-file-name=lib$l.so)" $T/native/lib$l.so; done
