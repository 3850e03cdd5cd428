#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes beside the app's, and
# links their resources with the app's into R sources and target/resources.ap_ for Robolectric.
set -e
mkdir -p target/classes target/generated-sources/r
res= packages=
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
	[ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	[ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
	-M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r -F target/resources.ap_
