#!/bin/bash
# Starts or stops the message broker for the student-sync queue: Debian's rabbitmq-server on loopback,
# with vhost edu, the app's user and the student.sync.exchange topic exchange. Usage: broker.sh start|stop
set -e
D=${BROKER_DIR:-/tmp/face-broker}
export HOME=$D RABBITMQ_NODENAME=face@localhost RABBITMQ_MNESIA_BASE=$D/mnesia RABBITMQ_LOG_BASE=$D/log \
  RABBITMQ_PID_FILE=$D/rabbit.pid RABBITMQ_CONFIG_FILE=$D/rabbitmq RABBITMQ_ENABLED_PLUGINS_FILE=$D/enabled_plugins \
  ERL_EPMD_ADDRESS=127.0.0.1
if [ "$1" = stop ]; then
  # With no pid file (no broker running) rabbitmqctl would wait for one.
  [ -f $D/rabbit.pid ] && /usr/lib/rabbitmq/bin/rabbitmqctl stop $D/rabbit.pid >/dev/null 2>&1 || kill "$(cat $D/server.pid)" 2>/dev/null || true
  [ -f $D/epmd.pid ] && kill "$(cat $D/epmd.pid)" 2>/dev/null || true
  exit 0
fi
# Already running (started by hand before the start command, say): nothing to do.
[ -f $D/rabbit.pid ] && /usr/lib/rabbitmq/bin/rabbitmqctl status >/dev/null 2>&1 && { echo "broker up on 127.0.0.1:5672"; exit 0; }
command -v /usr/lib/rabbitmq/bin/rabbitmq-server >/dev/null || { apt-get update -qq; apt-get install -y -qq rabbitmq-server >/dev/null; }
mkdir -p $D/log && cd $D
echo '[].' > $D/enabled_plugins
cat > $D/rabbitmq.conf <<CONF
listeners.tcp.default = 127.0.0.1:5672
load_definitions = $D/definitions.json
CONF
cat > $D/definitions.json <<JSON
{"vhosts":[{"name":"edu"}],
 "users":[{"name":"MQ_USERNAME_PLACEHOLDER","password":"MQ_PASSWORD_PLACEHOLDER","tags":""}],
 "permissions":[{"user":"MQ_USERNAME_PLACEHOLDER","vhost":"edu","configure":".*","write":".*","read":".*"}],
 "exchanges":[{"name":"student.sync.exchange","vhost":"edu","type":"topic","durable":true,"auto_delete":false,"internal":false,"arguments":{}}]}
JSON
epmd -address 127.0.0.1 & echo $! > $D/epmd.pid
/usr/lib/rabbitmq/bin/rabbitmq-server > $D/log/out.log 2>&1 & echo $! > $D/server.pid
/usr/lib/rabbitmq/bin/rabbitmqctl wait --timeout 120 $D/rabbit.pid >/dev/null
/usr/lib/rabbitmq/bin/rabbitmqctl await_startup >/dev/null
echo "broker up on 127.0.0.1:5672"
