#!/bin/bash
# Makes the backend stand-in's self-signed certificate (once), naming every host in stubs/hosts;
# the same PKCS12 file serves as the server's key store and as the app's trust store.
set -e
store=$1
[ -f "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
san=$(cut -d' ' -f2- "$(dirname "$0")/hosts" | tr ' ' '\n' | grep . | sed 's/^/dns:/' | paste -sd,)
"$2/bin/keytool" -genkeypair -keystore "$store" -storetype PKCS12 \
  -storepass stubpass -keypass stubpass -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.example" -ext "san=$san" >/dev/null 2>&1
