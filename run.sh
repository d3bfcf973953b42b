#!/bin/bash
# Starts the object modeller, building it first when needed; under Xvfb when there is no DISPLAY.
# Arguments (used by the test run): [configuration folder] [application id].
cd "$(dirname "$0")"
[ -f target/runtime/configuration/config.ini ] || mvn -B -q package -Dmaven.test.skip=true || exit 1
cd target/runtime
CONF=${1:-configuration}
X=(); [ -n "$DISPLAY" ] || X=(xvfb-run -a -s "-screen 0 1280x1024x24")
GDK_BACKEND=x11 NO_AT_BRIDGE=1 exec "${X[@]}" java -jar plugins/org.eclipse.equinox.launcher-1.7.100.jar \
	-configuration "$CONF" -data "${CONF%configuration}workspace" -clearPersistedState -consoleLog -nosplash \
	-application "${2:-ics.eaat.concretemodeller.main.application}"
