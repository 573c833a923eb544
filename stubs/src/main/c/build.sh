#!/usr/bin/env bash
# Builds the native stand-ins into OUT_DIR: libc++_shared and libMNN (empty: nothing of theirs is
# called) and libdoc (doc.c). Usage: build.sh OUT_DIR JAVA_HOME
set -euo pipefail
out=$1; jdk=$2; here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -o "$out/libc++_shared.so" "$here/empty.c"
gcc -shared -fPIC -o "$out/libMNN.so" "$here/empty.c"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libdoc.so" "$here/doc.c"
