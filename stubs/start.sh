#!/bin/bash
# The start command: starts the broker and the backend stand-in (stubs/server, on 443 for the
# host names in stubs/hosts), then launches MainActivity under Robolectric and prints its texts.
set -e
cd "$(dirname "$0")/.."
command -v aapt >/dev/null || { apt-get update -qq; apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
bash stubs/broker.sh start
mvn -q -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java $(sed -n 's/.*<host.args>\(.*\)<\/host.args>.*/\1/p' pom.xml | sed "s|\${project.basedir}|$PWD|; s|\${stub.store}|$PWD/target/stub-tls.p12|") \
  -cp "target/test-classes:$(cat target/cp.txt)" stubserver.StubServer target/stub-tls.p12 stubpass 443 > target/server.log 2>&1 &
server=$!
trap 'kill $server; bash stubs/broker.sh stop' EXIT
sleep 2
mvn -q -ntp surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
