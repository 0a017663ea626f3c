#!/bin/sh
# r2public.sh R.java RES_DIR OUT.xml : pin the ids of the hand-written R.java in an aapt public.xml,
# for the resources that RES_DIR defines (every id of R.java is declared, so all of them are pinned).
# A style's R name has "_" where its resource name has ".".
mkdir -p "$(dirname "$3")"
{
  # type/name of each file resource: res/drawable*/x.png -> drawable x
  for f in "$2"/*/*; do
    d=$(basename "$(dirname "$f")"); n=$(basename "$f"); echo "${d%%-*} ${n%%.*} ${n%%.*}"
  done
  # values: <string name="x">, <string-array name="x">, <array ...>, <integer-array ...>
  cat "$2"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -o '<[a-z-]* name="[A-Za-z0-9_.]*"' \
    | sed 's/<\([a-z-]*\) name="\(.*\)"/\1 \2 \2/; s/^string-array /array /; s/^integer-array /array /' \
    | awk '{ n = $2; gsub(/\./, "_", n); print $1, n, $3 }'
} | sort -u > "$3.defined"
awk 'BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
FNR == NR { defined[$1 " " $2] = $3; next }
/class [A-Za-z_]+/ { for (i = 1; i < NF; i++) if ($i == "class") t = $(i + 1); sub(/[{].*/, "", t) }
t != "styleable" && match($0, /int +[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
  split(substr($0, RSTART + 3, RLENGTH - 3), a, /[ =]+/)
  if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", a[2], a[2], a[3]
  else if ((t " " a[2]) in defined) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, defined[t " " a[2]], a[3] }
END { print "</resources>" }' "$3.defined" "$1" > "$3"
rm -f "$3.defined"
