#!/usr/bin/env bash
# Unpacks every AAR in $1 (classes.jar and libs/*.jar into the class output $2) and makes R for the app and
# for each AAR that has resources (into $3) with Debian's aapt, writing the resource package $4.
set -euo pipefail
aar=$1 classes=$2 gen=$3 resource_package=$4
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$gen"
res=() packages=()
for f in "$aar"/*.aar "$aar"/test/*.aar; do
  unpacked=${f%.aar}; unpacked=${unpacked%-[0-9]*}
  [ -d "$unpacked" ] || unzip -qo "$f" -d "$unpacked"
  case "$f" in */test/*) continue ;; esac
  [ -f "$unpacked/classes.jar" ] && unzip -qo "$unpacked/classes.jar" -d "$classes" -x 'META-INF/*'
  for j in "$unpacked"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes" -x 'META-INF/*'; done
  if [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
    res+=(-S "$unpacked/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -1)")
  fi
done
extra_packages=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "$extra_packages" -F "$resource_package"
