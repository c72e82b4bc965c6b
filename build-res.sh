#!/bin/bash
# Unpacks the support library AARs onto the class path and links the app's resources with aapt.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aars $T/generated-sources/r && mkdir -p $T/aars $T/generated-sources/r $T/classes $T/test-classes
res=() pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $T/aars/$name
  case $name in *.monitor|*.espresso-idling-resource) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  [ -f $T/aars/$name/classes.jar ] && unzip -qo $T/aars/$name/classes.jar -d $dest
  [ -d $T/aars/$name/res ] && res+=(-S $T/aars/$name/res)
  if [ -s $T/aars/$name/R.txt ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aars/$name/AndroidManifest.xml)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages $extra}
