#!/bin/bash
# Card reader stand-in: pcscd with Debian's virtual reader driver vpcd (vsmartcard-vpcd) and a
# virtual ISO 7816 card from vicc (vsmartcard-vpicc), which javax.smartcardio sees as the
# reader "Virtual PCD 00 00".
#   card.sh start    starts pcscd with the empty reader (nothing if this script's pcscd runs)
#   card.sh insert   puts the card in the reader and waits until pcscd sees it; ATR below
#   card.sh remove   takes the card out and waits until pcscd sees it gone
#   card.sh stop     takes the card out and stops pcscd
# vpcd waits for the card on port 35963 of every interface, so pcscd runs in a network namespace
# of its own that has only a loopback (where unshare is allowed), and vicc joins it. Programs
# reach pcscd through its socket /run/pcscd/pcscd.comm as usual. Logs and pids in $CARD_RUN.
# Start it before a Java program first looks for cards: javax.smartcardio keeps the PC/SC service
# it first finds (or its absence) for the JVM's life, and does not see a restarted pcscd.
# Needs pcscd, vsmartcard-vpcd, vsmartcard-vpicc, python3-virtualsmartcard, python3-pycryptodome, opensc, iproute2.
set -euo pipefail
ATR=3B951381018073FF01000B
RUN=${CARD_RUN:-/tmp/apr-card}
mkdir -p "$RUN/py"

alive() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
wait_for() { # wait_for TEST...: up to 10 s
	for _ in $(seq 100); do "$@" && return 0; sleep 0.1; done
	echo "card.sh: timed out waiting for: $*" >&2; return 1
}
reader() { opensc-tool -l 2>/dev/null | grep -q "Virtual PCD"; }
present() { opensc-tool -a >/dev/null 2>&1; }
absent() { ! present; }

start() {
	alive pcscd && return 0
	if unshare -n true 2>/dev/null; then
		setsid unshare -n sh -c 'ip link set lo up && exec pcscd -f' >"$RUN/pcscd.log" 2>&1 </dev/null &
	else
		echo "card.sh: no network namespace; vpcd's port is open on every interface" >&2
		setsid pcscd -f >"$RUN/pcscd.log" 2>&1 </dev/null &
	fi
	echo $! >"$RUN/pcscd.pid"
	wait_for reader
}

insert() {
	alive pcscd || start
	if ! alive vicc; then
		# The package's modules lie under site-packages/virtualsmartcard, and they import
		# pycryptodome as Crypto, which Debian names Cryptodome.
		ln -sfn /usr/lib/python3/dist-packages/Cryptodome "$RUN/py/Crypto"
		PYTHONPATH="$RUN/py:/usr/lib/python3/site-packages/virtualsmartcard" \
			setsid nsenter -t "$(cat "$RUN/pcscd.pid")" -n vicc -t iso7816 -v >"$RUN/vicc.log" 2>&1 </dev/null &
		echo $! >"$RUN/vicc.pid"
	fi
	wait_for present
}

remove() {
	if alive vicc; then
		kill "$(cat "$RUN/vicc.pid")"
	fi
	rm -f "$RUN/vicc.pid"
	if alive pcscd; then
		wait_for absent
	fi
}

stop() {
	remove
	if alive pcscd; then
		kill "$(cat "$RUN/pcscd.pid")"
	fi
	rm -f "$RUN/pcscd.pid"
}

case "${1:-}" in
	start | insert | remove | stop) "$1" ;;
	atr) echo "$ATR" ;;
	*) echo "usage: $0 start|insert|remove|stop|atr" >&2; exit 2 ;;
esac
