#!/usr/bin/env bash
# Starts the signing program on the stand-ins: the SoftHSM2 token (made in target/token), the test
# PKI's CRL and OCSP responder on 127.0.0.1, and the stand-in CA database and validation data.
# Extra arguments go to java before the main class (e.g. -Dapr.http.port=9796).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
[ -f target/token/softhsm2.conf ] || bash stubs/token/make-token.sh target/token all >/dev/null
export SOFTHSM2_CONF="$PWD/target/token/softhsm2.conf"
bash stubs/token/serve-revocation.sh start
trap 'bash stubs/token/serve-revocation.sh stop' EXIT
java --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
	-cp "target/classes:$(cat target/cp.txt)" \
	-Dapr.caDatabase=stubs/token/ca-database.xml -Dapr.validationData=stubs/token/validation-data.xml \
	"$@" lu.nowina.nexu.NexUApp
