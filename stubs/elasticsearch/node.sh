#!/usr/bin/env bash
# Stand-in for an Elasticsearch cluster: starts one real node of a runner version (7.10.2.0, 6.8.9.0 or 5.6.16.0) in
# the background and waits until it is ready, or stops it.
# Usage: node.sh start <runner version> <port> | node.sh stop <port>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/target"
case "$1" in
start)
  version=$2 port=$3
  classpath="$here/target/classpath-$version.txt"
  [ -s "$classpath" ] || mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Drunner.version="$version" -Dmdep.outputFile="$classpath"
  rm -rf "$here/target/node-$port"
  java -Xmx512m -cp "$(cat "$classpath")" "$here/Node.java" "$port" "$here/target/node-$port" > "$here/target/node-$port.log" 2>&1 &
  echo $! > "$here/target/node-$port.pid"
  for _ in $(seq 180); do
    grep -q ' ready on ' "$here/target/node-$port.log" && curl -sf "http://127.0.0.1:$port/" > /dev/null && exit 0
    kill -0 $! 2> /dev/null || break
    sleep 1
  done
  cat "$here/target/node-$port.log" >&2
  exit 1 ;;
stop)
  pid_file="$here/target/node-$2.pid"
  if [ -f "$pid_file" ]; then
    pid=$(cat "$pid_file")
    kill "$pid" 2> /dev/null || true
    while kill -0 "$pid" 2> /dev/null; do sleep 0.5; done
    rm -f "$pid_file"
  fi ;;
esac
