#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (Maven puts no AAR on a class path) into a folder of its own,
# then extracts its classes (classes.jar and libs/*.jar) into the given classes directory.
# Usage: build/aars.sh AAR_FILES_DIR UNPACK_DIR CLASSES_DIR
set -euo pipefail
src=$1 dest=$2 classes=$3
mkdir -p "$dest" "$classes"
for f in "$src"/*.aar; do
  [ -e "$f" ] || continue
  d="$dest/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"
    python3 -m zipfile -e "$f" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then python3 -m zipfile -e "$j" "$classes"; fi
    done
  fi
done
