#!/usr/bin/env bash
# Builds the SDK stand-in and the plug-in and runs all the tests against real Elasticsearch nodes 5.6.16, 6.8.9 and
# 7.10.2 and the TLS front of the 7.10.2 node, which it starts first and stops after, also when a test fails.
set -euo pipefail
cd "$(dirname "$0")/.."
export ES5_NODES=127.0.0.1:9205 ES6_NODES=127.0.0.1:9206 ES7_NODES=127.0.0.1:9207
export ES_FRONT_NODES=127.0.0.1:9443 ES_FRONT_USER=scanner ES_FRONT_PASSWORD=scanner-secret ES_FRONT_TRUST_STORES=$PWD/stubs/tls-front/target
stop() {
  stubs/tls-front/front.sh stop
  for port in 9205 9206 9207; do stubs/elasticsearch/node.sh stop $port; done
}
trap stop EXIT
mvn -B -q -f stubs/sdk/pom.xml install
pids=()
for node in 5.6.16.0:9205 6.8.9.0:9206 7.10.2.0:9207; do
  stubs/elasticsearch/node.sh start "${node%:*}" "${node#*:}" &
  pids+=($!)
done
for pid in "${pids[@]}"; do wait "$pid"; done
stubs/tls-front/front.sh start 9443 9207 "$ES_FRONT_USER" "$ES_FRONT_PASSWORD"
mvn -B verify
