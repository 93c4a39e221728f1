#!/bin/bash
# Makes the SoftHSM2 token of the token stand-in in DIR, with its own softhsm2.conf (tokens kept in
# DIR/tokens), and prints the SOFTHSM2_CONF to export. Running it again remakes the token.
#   token label "test", user PIN 1234, SO PIN 123456, slot list index 0
#   objects (private key + certificate, same ID and label), from pki/:
#     01 signer        qualified signer, revocation by CRL
#     02 signer-ocsp   qualified signer, revocation by OCSP
#   with "all" as second argument also the refused ones, all with pki/other.key:
#     03 revoked  04 revoked-ocsp  05 expired  06 self-signed  07 untrusted
#     08 no-nonrep  09 nonrep-only  0a no-qc
# Needs Debian's softhsm2, opensc (pkcs11-tool) and openssl.
# Usage: make-token.sh DIR [all]
set -euo pipefail
if [ $# -lt 1 ]; then echo "usage: $0 DIR [all]" >&2; exit 2; fi
PKI="$(cd "$(dirname "$0")" && pwd)/pki"
mkdir -p "$1"
DIR="$(cd "$1" && pwd)"
MODULE=/usr/lib/softhsm/libsofthsm2.so
PIN=1234

export SOFTHSM2_CONF="$DIR/softhsm2.conf"
cat > "$SOFTHSM2_CONF" <<CONF
directories.tokendir = $DIR/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
CONF
rm -rf "$DIR/tokens"; mkdir -p "$DIR/tokens"
softhsm2-util --init-token --free --label test --so-pin 123456 --pin "$PIN" >/dev/null

# load ID LABEL KEY CERT
load() {
	local tmp; tmp=$(mktemp -d)
	openssl pkcs8 -topk8 -nocrypt -in "$3" -outform DER -out "$tmp/key.der"
	openssl x509 -in "$4" -outform DER -out "$tmp/cert.der"
	pkcs11-tool --module "$MODULE" --token-label test --login --pin "$PIN" \
		--write-object "$tmp/key.der" --type privkey --id "$1" --label "$2" --usage-sign >/dev/null
	pkcs11-tool --module "$MODULE" --token-label test --login --pin "$PIN" \
		--write-object "$tmp/cert.der" --type cert --id "$1" --label "$2" >/dev/null
	rm -rf "$tmp"
}

load 01 signer "$PKI/signer.key" "$PKI/signer.pem"
load 02 signer-ocsp "$PKI/signer-ocsp.key" "$PKI/signer-ocsp.pem"
if [ "${2:-}" = all ]; then
	id=3
	for name in revoked revoked-ocsp expired self-signed untrusted no-nonrep nonrep-only no-qc; do
		load "$(printf %02x $id)" "$name" "$PKI/other.key" "$PKI/$name.pem"
		id=$((id + 1))
	done
fi

echo "export SOFTHSM2_CONF=$SOFTHSM2_CONF"
