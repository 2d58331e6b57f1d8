#!/bin/bash
# Builds the stand-in JNI libraries of this directory into OUTDIR:
#   libicard_sdk.so libpplite.so libwcxf_sdk.so libaddrconvert.so libcutphonenumber.so
# JNI headers come from the JDK that javac belongs to; libicard_sdk.so links libturbojpeg
# (Debian package libturbojpeg0-dev). Exits non-zero if anything fails.
# Usage: stubs/jni/build.sh OUTDIR
set -euo pipefail

if [ $# -ne 1 ] || [ -z "$1" ]; then
	echo "usage: $0 OUTDIR" >&2
	exit 2
fi
OUTDIR=$1
SRCDIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)

JAVAC=$(command -v javac) || { echo "build.sh: javac not found" >&2; exit 1; }
JDK_HOME=$(dirname "$(dirname "$(readlink -f "$JAVAC")")")
JNI_INCLUDE=$JDK_HOME/include
if [ ! -f "$JNI_INCLUDE/jni.h" ] || [ ! -d "$JNI_INCLUDE/linux" ]; then
	echo "build.sh: JNI headers not found under $JNI_INCLUDE" >&2
	exit 1
fi
if [ ! -f /usr/include/turbojpeg.h ]; then
	echo "build.sh: /usr/include/turbojpeg.h missing (install libturbojpeg0-dev)" >&2
	exit 1
fi

CC=${CC:-gcc}
CFLAGS="-O2 -fPIC -Wall -Wextra -std=c99 -D_POSIX_C_SOURCE=200809L -I$JNI_INCLUDE -I$JNI_INCLUDE/linux"

mkdir -p "$OUTDIR"

build() {
	local name=$1
	shift
	echo "build.sh: lib$name.so"
	# shellcheck disable=SC2086
	"$CC" $CFLAGS -shared -o "$OUTDIR/lib$name.so" "$SRCDIR/$name.c" "$@"
}

build icard_sdk -lturbojpeg
build pplite
build wcxf_sdk
build addrconvert
build cutphonenumber
