#!/usr/bin/env bash
# The start (README): builds if needed, then runs the app under Robolectric with start/Start.kt playing the
# phone, the Dart UI and the networks; commands come from standard input. start/clock.c gives the app the
# clock that the `time` and `fire` commands move. Robolectric's own messages go to target/start-stderr.log.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/start.cp ] || [ -n "$(find pom.xml src stubs start -newer target/start.cp -print -quit)" ]; then
  mvn -q test-compile antrun:run@clock dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test >&2
fi
rm -f target/start-clock
exec env LD_PRELOAD="$PWD/target/clock.so" HYDRO_CLOCK="$PWD/target/start-clock" java -Drobolectric.usePreinstrumentedJars=false \
  -Xmx3g -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 \
  -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 -cp "target/test-classes:target/classes:$(cat target/start.cp)" \
  start.StartKt 2>target/start-stderr.log
