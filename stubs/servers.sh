#!/bin/bash
# Starts or stops, on this machine and in the background, the stand-in servers the app talks to:
# the HTTPS stand-in server (stubs/server, https://localhost on port 443) and the XMPP server.
# Usage: stubs/servers.sh start|stop
# It installs and builds nothing: the Maven build makes stubs/server/target/stub-server-1.0.jar
# and .ci/run installs the Debian packages. Port 443 needs root.
set -u
STUBS="$(cd "$(dirname "$0")" && pwd)"
STATE="$STUBS/server/target/state"
JAR="$STUBS/server/target/stub-server-1.0.jar"
PIDFILE="$STATE/server.pid"
LOG="$STATE/server.log"

start_https() {
    if [ ! -f "$JAR" ]; then
        echo "servers.sh: $JAR is missing; build it first (mvn -q -f stubs/server/pom.xml package)" >&2
        return 1
    fi
    if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        echo "HTTPS stand-in already running (pid $(cat "$PIDFILE"))"
        return 0
    fi
    mkdir -p "$STATE"
    nohup java -jar "$JAR" "$STUBS" "$STATE" 443 >>"$LOG" 2>&1 </dev/null &
    echo $! >"$PIDFILE"
    for _ in $(seq 1 120); do
        if curl -sf --cacert "$STUBS/certs/rootca.pem" -o /dev/null https://localhost/v2/online/status.html; then
            echo "HTTPS stand-in up on https://localhost (pid $(cat "$PIDFILE"), log $LOG)"
            return 0
        fi
        if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            echo "servers.sh: the HTTPS stand-in exited; last lines of $LOG:" >&2
            tail -n 20 "$LOG" >&2
            rm -f "$PIDFILE"
            return 1
        fi
        sleep 0.5
    done
    echo "servers.sh: the HTTPS stand-in did not answer within 60 s; see $LOG" >&2
    return 1
}

stop_https() {
    if [ -f "$PIDFILE" ]; then
        local pid
        pid="$(cat "$PIDFILE")"
        kill "$pid" 2>/dev/null
        for _ in $(seq 1 20); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.5
        done
        rm -f "$PIDFILE"
        echo "HTTPS stand-in stopped"
    fi
}

# ---- XMPP server (ejabberd): start_xmpp / stop_xmpp go here when its issue lands, ----
# ---- and are called from the start and stop branches below.                       ----

case "${1:-}" in
    start)
        start_https || exit 1
        ;;
    stop)
        stop_https
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
