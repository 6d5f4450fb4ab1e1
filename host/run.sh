#!/usr/bin/env bash
# Starts the stand-ins and a one-node Kafka broker in the background (reused when already up), then
# Kafka Connect standalone with the connector in the foreground. `host/run.sh stop` ends the rest.
set -euo pipefail
cd "$(dirname "$0")/.."
target=host/target
pids=$target/pids
certs=$target/certs
mkdir -p "$pids" "$target/logs"

export CONNECTIVITYPACK_SERVICE_URL=localhost
export CERTS_PATH=$PWD/$certs
REGISTRY_SECRET=${REGISTRY_SECRET:-registry-secret}

up() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }

if [ "${1:-}" = stop ]; then
  for pid in "$pids"/*.pid; do
    [ -e "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
    rm -f "$pid"
  done
  exit 0
fi

if [ ! -d connectivitypacksource/target/plugin ] || [ ! -d $target/lib ] || [ ! -d stubs/target/lib ]; then
  mvn -B -q install -DskipTests
fi

if [ ! -f $certs/server-ca-cert ]; then
  mkdir -p $certs
  keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -validity 365 -storetype PKCS12 -keystore $certs/localhost.p12 -storepass changeit
  keytool -exportcert -rfc -alias localhost -storetype PKCS12 -keystore $certs/localhost.p12 \
    -storepass changeit -file $certs/server-ca-cert
fi

background() { # name port command...
  local name=$1 port=$2; shift 2
  if up "$port"; then
    echo "$name already up on port $port"
    return
  fi
  nohup "$@" > "$target/logs/$name.log" 2>&1 &
  echo $! > "$pids/$name.pid"
  for _ in $(seq 60); do up "$port" && { echo "$name up on port $port"; return; }; sleep 1; done
  echo "$name did not start: see $target/logs/$name.log" >&2
  exit 1
}

stubs_cp='stubs/target/stubs-1.0.0.jar:stubs/target/lib/*'
background schema-registry 8443 java -Xmx128m -cp "$stubs_cp" stubs.SchemaRegistryStub \
  8443 stubs/schemas "$REGISTRY_SECRET" $certs/localhost.p12 changeit
background connectivity-pack 3001 java -Xmx128m -cp "$stubs_cp" stubs.ConnectivityPackStub \
  3001 3022 stubs/connectivitypack $certs/localhost.p12 changeit

kafka_cp="$target/lib/*"
log4j=-Dlog4j.configuration=file:host/log4j.properties
if ! up 9092 && [ ! -f $target/kraft-logs/meta.properties ]; then
  java "$log4j" -cp "$kafka_cp" kafka.tools.StorageTool format \
    -t "$(java "$log4j" -cp "$kafka_cp" kafka.tools.StorageTool random-uuid)" -c host/server.properties
fi
background kafka 9092 java -Xmx512m "$log4j" -cp "$kafka_cp" kafka.Kafka host/server.properties

exec java -Xmx512m "$log4j" -cp "$kafka_cp" org.apache.kafka.connect.cli.ConnectStandalone \
  host/connect-standalone.properties host/salesforce-source.properties
