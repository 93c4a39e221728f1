#!/bin/bash
# Serves the revocation data of the test PKI on 127.0.0.1, in the background (revocation-server.py):
#   the CRL   http://127.0.0.1:18089/ca.crl
#   OCSP      http://127.0.0.1:18088          (openssl ocsp on pki/index.txt, answers signed by the CA)
# The process ID and log go to $REVOCATION_RUN_DIR (default /tmp/token-stand-in).
# Usage: serve-revocation.sh [start|stop]
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${REVOCATION_RUN_DIR:-/tmp/token-stand-in}"
PID="$RUN/revocation.pid"

stop() {
	if [ -f "$PID" ]; then
		kill "$(cat "$PID")" 2>/dev/null || true
		rm -f "$PID"
	fi
}

case "${1:-start}" in
stop)
	stop
	;;
start)
	stop
	mkdir -p "$RUN"
	python3 "$HERE/revocation-server.py" > "$RUN/revocation.log" 2>&1 &
	echo $! > "$PID"
	# wait until both answer
	for _ in $(seq 50); do
		if (exec 3<>/dev/tcp/127.0.0.1/18089) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/18088) 2>/dev/null; then
			echo "CRL on http://127.0.0.1:18089/ca.crl, OCSP on http://127.0.0.1:18088 (stop: $0 stop)"
			exit 0
		fi
		sleep 0.1
	done
	echo "revocation servers did not start, see $RUN" >&2
	stop
	exit 1
	;;
*)
	echo "usage: $0 [start|stop]" >&2; exit 2
	;;
esac
