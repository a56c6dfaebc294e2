#!/bin/sh
# Builds the two JNI libraries for the host JVM into OUTDIR: build.sh OUTDIR
set -e
[ -n "$1" ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
SRC=$(dirname "$0")
mkdir -p "$1"
for lib in maia_assessment_rtsp maia_assessment_broadcast_transcoder; do
	gcc -O2 -fPIC -shared -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
		-o "$1/lib$lib.so" "$SRC/$lib.c"
done
