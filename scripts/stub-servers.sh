#!/usr/bin/env bash
# Build step (generate-test-resources): lets the JVM reach the replacement servers of stubs/ under the code's own
# host names. Writes into the target dir only: a hosts file mapping every name of stubs/hosts.txt to a loopback address
# (-Djdk.net.hosts.file; as the JVM then resolves names from that file alone, it also holds localhost and this
# machine's name), a PKCS12 key store with a self-signed certificate whose SAN lists those names (used by
# stubs.servers.LocalServers) and a trust store holding that certificate (-Djavax.net.ssl.trustStore).
# Arguments: target dir, hosts list.
set -euo pipefail
out=$1/stub-servers hosts=$2 pass=changeit
mkdir -p "$out"
[ "$out/truststore.p12" -nt "$hosts" ] && exit 0
names=$(grep -v '^#' "$hosts" | grep -v '^\s*$')
# A loopback address of this build's own (from its path), so that test runs of several checkouts at once do not
# contend for one port 443.
h=$(printf '%s' "$out" | cksum | cut -d' ' -f1)
addr=127.$((h % 200 + 20)).$((h / 200 % 250 + 1)).$((h / 50000 % 250 + 1))
{ echo "127.0.0.1 localhost $(uname -n)"; for n in $names; do echo "$addr $n"; done; } > "$out/hosts"
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:$addr
rm -f "$out"/*.p12 "$out/server.crt"
keytool -genkeypair -keystore "$out/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=replacement servers" -ext "SAN=$san" > /dev/null 2>&1
keytool -exportcert -keystore "$out/keystore.p12" -storepass $pass -alias server -file "$out/server.crt" > /dev/null 2>&1
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass $pass -alias server \
  -file "$out/server.crt" > /dev/null 2>&1
