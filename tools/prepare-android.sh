#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies, generates R with
# Debian's aapt for the app and the library packages, links the resources Robolectric reads
# (target/resources.ap_) and compiles the native crypto library with gcc.
set -euo pipefail
target="$1"
java_home="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

# Unpack every AAR into its own folder; its classes go where both class paths see them.
unpack() {
  local dir="$1" out="$2"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name="$(basename "$aar" .aar)"
    local dest="$target/aar/$name"
    if [ ! -e "$dest/.unpacked" ]; then
      mkdir -p "$dest"
      unzip -q -o "$aar" -d "$dest"
      for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
      done
      touch "$dest/.unpacked"
    fi
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# Resources: the app's first, then each library's; R for every library package with resources.
res_args=(-S "$base/src/main/res")
packages=()
for dest in "$target"/aar/*/; do
  if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
    res_args+=(-S "$dest/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra" "${res_args[@]}" -A "$base/src/main/assets" 2>&1 | grep -v "^warning" || true
[ -s "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

# Native crypto (TLS/DTLS over OpenSSL) for SSLEncryption and DTLSEncryption.
if [ -d "$base/src/main/c" ]; then
  gcc -shared -fPIC -O2 -Wl,-z,noexecstack -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libprotoconfid.so" "$base"/src/main/c/*.c -lssl -lcrypto
fi
