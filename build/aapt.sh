#!/usr/bin/env bash
# Makes R.java for com.evnelix.plugdj and for the packages of the unpacked AARs that hold
# resources, and the resource package (-F) that Robolectric's binary resource mode reads.
# Usage: build/aapt.sh FRAMEWORK_RES_APK AAR_DIR R_OUT_DIR RESOURCE_APK
set -euo pipefail
fw=$1 aars=$2 out=$3 apk=$4
res=() pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r="$d/res"
    if [ "$(basename "$d")" = androidx.core.core ]; then
      # androidx.core (beside the support library, for the tap targets) declares again the font
      # styleables that support-compat holds, and aapt refuses their enum attributes twice: it
      # reads a copy of its resources without them.
      r="$d/res-aapt"
      rm -rf "$r" && cp -r "$d/res" "$r"
      python3 -c 'import re, sys; s = open(sys.argv[1]).read(); open(sys.argv[1], "w").write(re.sub(r"<declare-styleable name=\"FontFamily(Font)?\">.*?</declare-styleable>", "", s, flags=re.S))' "$r/values/values.xml"
    fi
    res+=(-S "$r")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
  "${assets[@]}" -I "$fw" -J "$out" ${extra:+--extra-packages "$extra"} -F "$apk"
