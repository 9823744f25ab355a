#!/usr/bin/env bash
# Stand-in for a secured Elasticsearch cluster: starts nginx (installed from Debian's packages when missing) on
# 127.0.0.1 with TLS on a self-signed certificate made here, asking basic auth of the given user, in front of a node;
# makes the trust stores target/truststore.pkcs12 (password changeit) and target/truststore.jks (same password) of that
# certificate with keytool. Or stops it.
# Usage: front.sh start <port> <node port> <user> <password> | front.sh stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/target"
nginx_in_run() { nginx -p "$run" -c "$run/nginx.conf" -e "$run/error.log" "$@"; }
case "$1" in
start)
  command -v nginx > /dev/null || { apt-get update -q && apt-get install -y -q nginx; } > /dev/null
  rm -rf "$run" && mkdir -p "$run"
  openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=localhost -addext subjectAltName=IP:127.0.0.1,DNS:localhost \
    -keyout "$run/front.key" -out "$run/front.crt" 2> /dev/null
  for type in pkcs12 jks; do
    keytool -importcert -noprompt -alias front -file "$run/front.crt" -storetype $type -keystore "$run/truststore.$type" \
      -storepass changeit > /dev/null 2>&1
  done
  printf '%s:%s\n' "$4" "$(openssl passwd -apr1 "$5")" > "$run/users"
  sed -e "s|@RUN@|$run|g" -e "s|@PORT@|$2|g" -e "s|@NODE_PORT@|$3|g" "$here/nginx.conf" > "$run/nginx.conf"
  nginx_in_run ;;
stop)
  if [ -f "$run/nginx.pid" ]; then nginx_in_run -s stop; fi ;;
esac
