#!/usr/bin/env bash
# Unpacks the aar and apklib libraries that Maven copied to target/libs, puts their classes on the
# class path (target/classes, or target/test-classes for test libraries), and has Debian's aapt make R
# for the app and every library package, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/apklib $T/unpacked
res=() packages=()
unpack() { # $1 library file, $2 classes folder
	local name dir
	name=$(basename "$1"); dir=$T/unpacked/${name%.*}
	rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
	done
	if [ -d "$dir/src" ]; then # an apklib: its sources are compiled with the app
		cp -r "$dir/src/." $T/generated-sources/apklib/
		# IcsLinearLayout narrows a method that newer platforms made public, so it and its two
		# users (tab and icon indicators, which the app does not use) cannot compile against SDK 35.
		rm -f $T/generated-sources/apklib/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$2" = $T/classes ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
}
for lib in $T/libs/main/*; do unpack "$lib" $T/classes; done
for lib in $T/libs/test/*; do
	[ -e "$T/libs/main/$(basename "$lib")" ] || unpack "$lib" $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $T/generated-sources/r \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FRAMEWORK -F $T/resources.ap_
rm -f $T/generated-sources/r/com/gardafen/chat2co/Manifest.java # the app writes its own Manifest class
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.gardafen.chat2co
PROPS
