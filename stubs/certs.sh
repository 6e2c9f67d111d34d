#!/bin/bash
# Stand-in update host's certificate (see stubs/src/ca/pellador/stubs/StubServer.java).
# Run from the project root (the pom runs it at generate-test-resources). Makes, when missing:
#   target/stub-keystore.p12  self-signed key + certificate for the update host (password changeit)
#   target/stub-trust.p12     a trust store holding only that certificate (password changeit)
#   target/stub-hosts         a hosts file pointing the update host at 127.0.0.1
set -e
host=$(grep UPDATE_MANIFEST_URL src/main/java/ca/pellador/app/BuildConfig.java | sed 's#.*https://\([^/:"]*\).*#\1#')
mkdir -p target
if [ ! -f target/stub-keystore.p12 ]; then
    rm -f target/stub-trust.p12
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$host" -ext "SAN=dns:$host" -storetype PKCS12 \
        -keystore target/stub-keystore.p12 -storepass changeit -keypass changeit
fi
if [ ! -f target/stub-trust.p12 ]; then
    keytool -exportcert -alias stub -keystore target/stub-keystore.p12 -storepass changeit -file target/stub.crt
    keytool -importcert -noprompt -alias stub -file target/stub.crt -storetype PKCS12 \
        -keystore target/stub-trust.p12 -storepass changeit
    rm -f target/stub.crt
fi
printf '127.0.0.1 localhost\n127.0.0.1 %s\n' "$host" > target/stub-hosts
