#!/bin/bash
# Builds if needed and starts the game in MicroEmulator's 240x320 window (under Xvfb when no
# display is set).
cd "$(dirname "$0")"
if [ ! -f target/classes/game/MainMidlet.class ] || [ ! -f target/classpath.txt ]; then
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
CP=$(cat target/classpath.txt)
RUN="java -cp $CP org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/classes game.MainMidlet"
if [ -z "$DISPLAY" ]; then
    command -v xvfb-run >/dev/null || apt-get install -y xvfb >/dev/null
    exec xvfb-run -a -s "-screen 0 640x480x24" $RUN
fi
exec $RUN
