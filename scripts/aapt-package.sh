#!/usr/bin/env bash
# Packages the app's resources with Capacitor's and every unpacked AAR's into resources.ap_
# (Robolectric's binary resources) and writes R.java for the library packages. The app keeps its
# own committed R.java: its ids are pinned by res/values/public.xml.
# usage: aapt-package.sh MANIFEST APP_RES APP_ASSETS CAPACITOR_MAIN AAR_DIR OUT_DIR
# needs Debian's aapt and android-framework-res.
set -euo pipefail

manifest=$1 app_res=$2 app_assets=$3 cap=$4 aars=$5 out=$6
[[ -d $cap ]] || { echo "@capacitor/android is not installed: run npm ci first" >&2; exit 1; }
framework=/usr/share/android-framework-res/framework-res.apk

stamp=$out/resources.ap_
if [[ -f $stamp && -z $(find "$manifest" "$app_res" "$app_assets" "$cap" "$aars" "$0" -newer "$stamp" -print -quit) ]]; then
  exit 0
fi
rm -rf "$out"
mkdir -p "$out/r" "$out/lib-res"

# The leftmost -S wins a clash: the app, then Capacitor, then the libraries.
res_args=(-S "$app_res" -S "$cap/res")
pkgs=()
for d in "$aars"/*/; do
  d=${d%/}
  if [[ -d $d/res ]]; then
    # AARs are made for aapt2: rewrite its <id name=".."/> shorthand, and drop android:lStar
    # (API 31), which API 29's framework-res lacks.
    staged=$out/lib-res/${d##*/}
    cp -R "$d/res" "$staged"
    find "$staged" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_args+=(-S "$staged")
  fi
  [[ -s $d/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

# The main R goes to Capacitor's package, so the app's own R.java is not written over.
aapt package -f --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" \
  "${res_args[@]}" -A "$app_assets" -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" --non-constant-id \
  -m -J "$out/r" -F "$out/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: point it at its own lStar.
find "$out/r" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static int ([A-Za-z0-9_]+)_lStar = ([0-9]+);/&\n\1public static int \2_android_lStar = \3;/' {} +
