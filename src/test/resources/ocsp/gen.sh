#!/bin/sh
# Makes the OCSP test data once with Debian's openssl: a CA that also signs the responses,
# a good certificate (serial 1001, its key signs requests) and a revoked one (serial 1002).
set -e
cd "$(dirname "$0")"
openssl req -x509 -newkey rsa:1024 -nodes -keyout ca.key -out ca.pem -subj /CN=Test-CA -days 36500
openssl req -newkey rsa:1024 -nodes -keyout good.key -subj /CN=good |
	openssl x509 -req -CA ca.pem -CAkey ca.key -set_serial 0x1001 -days 36500 -out good.pem
openssl req -newkey rsa:1024 -nodes -keyout /dev/null -subj /CN=revoked |
	openssl x509 -req -CA ca.pem -CAkey ca.key -set_serial 0x1002 -days 36500 -out revoked.pem
printf 'V\t491231235959Z\t\t1001\tunknown\t/CN=good\nR\t491231235959Z\t240101000000Z,keyCompromise\t1002\tunknown\t/CN=revoked\n' > index.txt
