#!/bin/bash
# Packages src/main/res with Debian's aapt into target/resources.ap_, giving every resource the id that
# R.java holds (R.java stays the R the code compiles against; see shared/build-notes.md).
# Usage: bash build/aapt.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
rjava=src/main/java/com/welnotro/meter/R.java
rm -rf target/res && mkdir -p target && cp -r src/main/res target/res
# 1. let aapt list every resource it finds
aapt package -f -M src/main/AndroidManifest.xml -S target/res -I "$framework" -P target/found.xml -F target/found.ap_ >/dev/null
# 2. pin each to R.java's id; a name R.java lacks is an error
awk -v rjava="$rjava" '
	BEGIN {
		while ((getline line < rjava) > 0) {
			if (match(line, /class [a-z]+ \{/)) { t = substr(line, RSTART + 6, RLENGTH - 8) }
			else if (match(line, /int [A-Za-z0-9_]+ = 0x7f[0-9a-f]+;/)) {
				split(substr(line, RSTART + 4, RLENGTH - 5), p, " = "); id[t "/" p[1]] = p[2]
			}
		}
		print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; print "<resources>"
	}
	/<public / {
		match($0, /type="[^"]+"/); ty = substr($0, RSTART + 6, RLENGTH - 7)
		match($0, /name="[^"]+"/); nm = substr($0, RSTART + 6, RLENGTH - 7)
		if (!((ty "/" nm) in id)) { print "aapt.sh: " ty "/" nm " is not in R.java" > "/dev/stderr"; bad = 1; next }
		if (ty == "id") print "\t<item type=\"id\" name=\"" nm "\"/>"
		print "\t<public type=\"" ty "\" name=\"" nm "\" id=\"" id[ty "/" nm] "\"/>"
	}
	END { print "</resources>"; if (bad) exit 1 }
' target/found.xml > target/res/values/public.xml
# 3. the real package
aapt package -f -M src/main/AndroidManifest.xml -S target/res -I "$framework" -F target/resources.ap_
