#!/bin/bash
# The start command: starts the broker and the backend stand-in (stubs/server, on 443 for the
# host names in stubs/hosts), then launches MainActivity under Robolectric and prints its texts.
# With BIND_COMPANY (and BIND_PHONE) set, the device first registers that company, as
# RegisterCompanyActivity does, reading the SMS code through the operators' /stub/sms call.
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
if [ -n "$BIND_COMPANY" ]; then
  api() { curl -sk --resolve api.example:443:127.0.0.1 "https://api.example$1" "${@:2}"; }
  phone=${BIND_PHONE:-13800000001}
  api /tencent/getCaptcha -d phoneNumber=$phone >/dev/null
  code=$(api /stub/sms -d phone=$phone | sed 's/.*"data":"\([0-9]*\)".*/\1/')
  api /tencent/qyCorp/corpRegister --data-urlencode applicant=管理员 -d applicantPhone=$phone -d captcha=$code \
    --data-urlencode corpName="$BIND_COMPANY" -d imei=${DEVICE_ID:-device-0001} >/dev/null
fi
mvn -q -ntp surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Ddevice.id=${DEVICE_ID:-device-0001}
