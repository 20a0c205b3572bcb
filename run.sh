#!/bin/bash
# Builds if needed and starts the game in MicroEmulator's 240x320 window (under Xvfb when no
# display is set), with the order-server stand-in on this machine (ORDER_PORT, default 8099),
# sent SMS appended to SMS_OUTBOX (default target/sms-outbox.txt) and Bluetooth on BlueCove's
# emulated stack (its EmuServer on BT_PORT, default 8090). A second copy started the same way
# finds the first one's servers running and uses them.
cd "$(dirname "$0")"
if [ ! -f target/classes/game/MainMidlet.class ] || [ ! -f target/classpath.txt ]; then
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
CP=$(cat target/classpath.txt)
ORDER_PORT=${ORDER_PORT:-8099}
BT_PORT=${BT_PORT:-8090}
java -cp target/classes order.OrderServer "$ORDER_PORT" 2>/dev/null &
ORDER_PID=$!
java -cp "$CP" com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" >/dev/null 2>&1 &
BT_PID=$!
trap 'kill $ORDER_PID $BT_PID 2>/dev/null' EXIT
sleep 1
RUN="java -Dorder.url=http://127.0.0.1:$ORDER_PORT/ -Dsms.outbox=${SMS_OUTBOX:-target/sms-outbox.txt}
 -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT
 -cp $CP:target/classes org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/classes game.MainMidlet"
if [ -z "$DISPLAY" ]; then
    command -v xvfb-run >/dev/null || apt-get install -y xvfb >/dev/null
    xvfb-run -a -s "-screen 0 640x480x24" $RUN
else
    $RUN
fi
