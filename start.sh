#!/usr/bin/env bash
# The start (README): builds the app and runs it under Robolectric, playing the calls read from
# the file named, or else from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath
exec java -Drobolectric.usePreinstrumentedJars=false -Dcalls="${1:--}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" org.junit.runner.JUnitCore com.velriren.cymelin.Start
