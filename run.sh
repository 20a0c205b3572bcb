#!/bin/bash
# Builds if needed and starts the game in MicroEmulator's 240x320 window (under Xvfb when no
# display is set), with the order-server stand-in on this machine (ORDER_PORT, default 8099) and
# sent SMS appended to SMS_OUTBOX (default target/sms-outbox.txt).
cd "$(dirname "$0")"
if [ ! -f target/classes/game/MainMidlet.class ] || [ ! -f target/classpath.txt ]; then
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
CP=$(cat target/classpath.txt)
ORDER_PORT=${ORDER_PORT:-8099}
java -cp target/classes order.OrderServer "$ORDER_PORT" &
trap 'kill $! 2>/dev/null' EXIT
RUN="java -Dorder.url=http://127.0.0.1:$ORDER_PORT/ -Dsms.outbox=${SMS_OUTBOX:-target/sms-outbox.txt}
 -cp $CP org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/classes game.MainMidlet"
if [ -z "$DISPLAY" ]; then
    command -v xvfb-run >/dev/null || apt-get install -y xvfb >/dev/null
    xvfb-run -a -s "-screen 0 640x480x24" $RUN
else
    $RUN
fi
