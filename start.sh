#!/bin/bash
# Builds the MIDlet and starts it in MicroEmulator: a resizable device 360 px wide, the JAD's properties,
# the game's classes on the system class loader. Without a display it starts an Xvfb of its own.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 800x800x24 >/dev/null 2>&1 &
	export DISPLAY=:99
	sleep 1
fi
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
	--appclassloader system --resizableDevice 360 360 --propertiesjad game.jad Main
