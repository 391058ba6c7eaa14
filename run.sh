#!/usr/bin/env bash
# Starts the server stand-in (run.sh server [port]) or a phone in MicroEmulator's window
# (run.sh phone JAD [capture.amr] [playback.amr]); under Xvfb prefix with xvfb-run -a.
set -e
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -B -q compile
CP="target/classes:$(cat target/classpath.txt)"
PHONE="-Dfile.encoding=ISO-8859-1 -Dsupports.mixing=true -Dsupports.audio.capture=true -Dsupports.recording=true -Daudio.encodings=encoding=amr -Dmicroedition.platform=MicroEmulator"
case "$1" in
  server) exec java -cp "$CP" StubServer "${2:-7070}" ;;
  phone)  exec java $PHONE -Dcapture.file="${3:-capture.amr}" -Dplayback.file="${4:-playback.amr}" \
            -cp "$CP" org.microemu.app.Main --appclassloader system --propertiesjad "$2" FringMidlet ;;
  *) echo "usage: run.sh server [port] | run.sh phone JAD [capture.amr] [playback.amr]"; exit 2 ;;
esac
