#!/usr/bin/env bash
# Builds the colorcon stand-in (colorcon.c) into build/libcolorcon.so with gcc against the JNI
# headers of the JDK that javac belongs to.
set -e
cd "$(dirname "$0")"
JDK="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p build
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o build/libcolorcon.so colorcon.c
