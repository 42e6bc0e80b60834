#!/usr/bin/env bash
# Test step (run by Maven): a key for the stub server's https port (map and tip service), a trust
# store holding its certificate, and a hosts file pointing the service host names at this machine.
set -euo pipefail
D=$1
mkdir -p "$D"
cat > "$D/hosts" <<HOSTS
127.0.0.1 localhost
127.0.0.1 mobile.tipservice.example
127.0.0.1 address.service.example
127.0.0.1 mobile.mapservice.example
HOSTS
[ -f "$D/truststore.jks" ] && exit 0
rm -f "$D/keystore.jks" "$D/stub.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=mobile.mapservice.example" -ext "SAN=dns:mobile.mapservice.example,dns:mobile.tipservice.example,dns:localhost" \
  -keystore "$D/keystore.jks" -storepass changeit -keypass changeit -storetype JKS -noprompt
keytool -exportcert -alias stub -keystore "$D/keystore.jks" -storepass changeit -file "$D/stub.cer"
keytool -importcert -alias stub -file "$D/stub.cer" -keystore "$D/truststore.jks" \
  -storepass changeit -storetype JKS -noprompt
