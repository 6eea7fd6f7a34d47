#!/bin/sh
# Builds the USB redirection stand-in (lsusbsrvd, liblsusbsrvapi.so, libCalroliaUSB.so) into an installation
# folder laid out as USBManager looks for it: FOLDER/usb/bin/lsusbsrvd and FOLDER/lib/*.so.
# Usage: build.sh FOLDER [JDK]   (JDK: the JDK whose include folder holds jni.h, by default the one of javac)
set -e
src=$(dirname "$0")
out=$1
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/usb/bin" "$out/lib"
gcc -O2 -Wall -o "$out/usb/bin/lsusbsrvd" "$src/lsusbsrvd.c"
gcc -O2 -Wall -shared -fPIC -Wl,-soname,liblsusbsrvapi.so -o "$out/lib/liblsusbsrvapi.so" "$src/lsusbsrvapi.c" -pthread
gcc -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib/libCalroliaUSB.so" "$src/CalroliaUSB.c" \
	-L"$out/lib" -llsusbsrvapi -Wl,-rpath,'$ORIGIN'
