#!/bin/bash
# Makes the test PKI of the token stand-in once, into pki/ beside this script (the files are kept
# in the tree, so runs and tests do not need to run this again). It removes and remakes pki/ and
# puts the new CA into validation-data.xml.
#   ca.pem/ca.key          test CA; also signs the CRL and the OCSP answers
#   signer.pem/.key        qualified signer, revocation by CRL (http://127.0.0.1:18089/ca.crl)
#   signer-ocsp.pem/.key   qualified signer, revocation by OCSP (http://127.0.0.1:18088)
#   other.key              key of all the certificates below
#   revoked.pem            listed in the CRL;   revoked-ocsp.pem  revoked, asked by OCSP
#   expired.pem            valid 2020-2021;     self-signed.pem   self-signed
#   untrusted.pem          issued by untrusted-ca.pem (not in the validation data)
#   no-nonrep.pem          key usage without nonRepudiation; nonrep-only.pem  nonRepudiation only
#   no-qc.pem              without QC statements
#   ca.crl (DER), index.txt (for openssl ocsp -index), serial
# Fixed dates, so the files stay valid whatever the clock of the machine that made them:
# certificates from 2020-01-01 to 2046-01-01 (CAs to 2056), revocations and CRL from 2021,
# CRL next update 2046.
set -euo pipefail
cd "$(dirname "$0")"
export PKI_DIR="$PWD/pki"
CNF="$PWD/openssl.cnf"
START=20200101000000Z; END=20460101000000Z; CA_END=20560101000000Z
rm -rf "$PKI_DIR"; mkdir -p "$PKI_DIR/newcerts" "$PKI_DIR/scratch"; cd "$PKI_DIR"
: > index.txt; echo 1000 > serial
: > scratch/index.txt; echo 2000 > scratch/serial

key() { openssl genrsa -out "$1" 2048 2>/dev/null; }
csr() { openssl req -new -key "$1" -subj "/C=RS/O=Test/CN=$2" -config "$CNF" -out req.csr; }
# issue NAME CN EXTENSIONS KEY [openssl ca options...]: a certificate of the test CA
issue() {
	local name=$1 cn=$2 ext=$3 k=$4; shift 4
	csr "$k" "$cn"
	openssl ca -batch -config "$CNF" -name test_ca -extensions "$ext" -in req.csr -out "$name.pem" -notext \
		-startdate $START -enddate $END "$@" 2>/dev/null
}
# selfsign NAME CN EXTENSIONS KEY END
selfsign() {
	csr "$4" "$2"
	openssl ca -batch -config "$CNF" -name scratch_ca -selfsign -keyfile "$4" -extensions "$3" -in req.csr \
		-out "$1.pem" -notext -startdate $START -enddate "$5" 2>/dev/null
}

key ca.key; key signer.key; key signer-ocsp.key; key other.key; key untrusted-ca.key
selfsign ca "Test CA" v3_ca ca.key $CA_END

issue signer "Test Signer" signer_crl signer.key
issue signer-ocsp "Test Signer OCSP" signer_ocsp signer-ocsp.key
issue revoked "Test Revoked" signer_crl other.key
issue revoked-ocsp "Test Revoked OCSP" signer_ocsp other.key
issue expired "Test Expired" signer_crl other.key -enddate 20210101000000Z
issue no-nonrep "Test No NonRepudiation" no_nonrep other.key
issue nonrep-only "Test NonRepudiation Only" nonrep_only other.key
issue no-qc "Test No QC" no_qc other.key
selfsign self-signed "Test Self-signed" self_signed other.key $END

# A second CA, not trusted by the validation data; its key is not kept.
selfsign untrusted-ca "Untrusted CA" v3_ca untrusted-ca.key $CA_END
csr other.key "Test Untrusted"
openssl ca -batch -config "$CNF" -name scratch_ca -cert untrusted-ca.pem -keyfile untrusted-ca.key \
	-extensions signer_crl -in req.csr -out untrusted.pem -notext -startdate $START -enddate $END 2>/dev/null

openssl ca -batch -config "$CNF" -name test_ca -revoke revoked.pem -crl_reason keyCompromise 2>/dev/null
openssl ca -batch -config "$CNF" -name test_ca -revoke revoked-ocsp.pem -crl_reason keyCompromise 2>/dev/null
# revocation time: 2021-06-01 instead of now
sed -i -E 's/^R(\t[0-9]+Z\t)[0-9]+Z,/R\1210601000000Z,/' index.txt
openssl ca -batch -config "$CNF" -name test_ca -gencrl -crl_lastupdate 20210601000000Z \
	-crl_nextupdate $END -out ca-crl.pem 2>/dev/null
openssl crl -in ca-crl.pem -outform DER -out ca.crl
rm -rf ca-crl.pem req.csr newcerts scratch untrusted-ca.key index.txt.old index.txt.attr.old serial.old

# the new CA into the validation data
sed -i -E "s|<X509Certificate>.*</X509Certificate>|<X509Certificate>$(openssl x509 -in ca.pem -outform DER | base64 -w0)</X509Certificate>|" \
	../validation-data.xml
ls
