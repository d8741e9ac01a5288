#!/usr/bin/env bash
# Stand-in for the app's server (see AtriumServer.java): makes its certificate for atrium.example
# and the JVM hosts file that points atrium.example at this machine. Argument: the folder for both.
set -e
mkdir -p "$1/data"
echo "127.0.0.1 atrium.example" > "$1/hosts"
[ -f "$1/keystore.p12" ] || keytool -genkeypair -alias atrium -keyalg RSA -dname CN=atrium.example \
  -ext SAN=dns:atrium.example -storetype PKCS12 -validity 36500 -keystore "$1/keystore.p12" \
  -storepass atrium -keypass atrium
