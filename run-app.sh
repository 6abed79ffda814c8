#!/bin/sh
# The start: runs the app under Robolectric with the push server and HTTP API stand-ins on
# loopback (AppHost in src/test/java). Each line of standard input is pushed to the app; each
# notification the app posts is printed as "title: text". It ends at the end of input.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile </dev/null >&2
CP=$(mvn -B -q org.codehaus.mojo:exec-maven-plugin:3.5.0:exec -Dexec.executable=echo \
	-Dexec.classpathScope=test -Dexec.args=%classpath </dev/null | tr -d '\033' | sed 's/\[0m//g')
exec java -Drobolectric.usePreinstrumentedJars=false \
	-cp "$CP:target/aar/monitor/classes.jar:target/aar/idling/classes.jar" com.evmelin.android.edu.tjhxdlxx.AppHost
