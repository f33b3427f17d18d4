#!/bin/sh
# Makes, once, the stand-in services' self-signed certificate (server.p12) for every name in
# hosts, and the trust store (truststore.jks) that the app's JVM is given. Runs in target/standin.
[ -f truststore.jks ] && exit 0
names=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{printf "%sdns:%s", sep, $2; sep=","}')
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=webservices.library-api.example" -ext "SAN=$names,ip:127.0.0.1" \
    -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit || exit 1
keytool -exportcert -rfc -alias server -keystore server.p12 -storepass changeit -file server.crt || exit 1
keytool -importcert -noprompt -alias stub -file server.crt -keystore truststore.jks -storepass changeit
