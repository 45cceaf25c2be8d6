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

# Stops the process whose pid is in file $1 (waiting up to 20 s) and says that $2 stopped.
stop_pid() {
    if [ -f "$1" ]; then
        local pid
        pid="$(cat "$1")"
        kill "$pid" 2>/dev/null
        for _ in $(seq 1 40); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.5
        done
        rm -f "$1"
        echo "$2 stopped"
    fi
}

# ---- XMPP server: Debian's ejabberd with stubs/ejabberd/ejabberd.yml and the custom module(s) in
# stubs/ejabberd/*.erl (compiled here with erlc); Erlang node xmppstub@localhost, c2s on 127.0.0.1:5222;
# beams, Mnesia spool and logs under stubs/ejabberd/target. Runs as the calling user (root).
XMPP_TARGET="$STUBS/ejabberd/target"
XMPP_PIDFILE="$XMPP_TARGET/ejabberd.pid"
XMPP_LOG="$XMPP_TARGET/log/ejabberd.log"
XMPP_NODE=xmppstub@localhost
EJABBERD_DIR="$(ls -d /usr/lib/*/ejabberd-[0-9]* /usr/lib/erlang/lib/ejabberd-[0-9]* 2>/dev/null | head -n 1)"
XMPP_INCLUDE="$(ls -d /usr/lib/erlang/lib/p1_xmpp-*/include "$(dirname "${EJABBERD_DIR:-/}")"/xmpp-*/include 2>/dev/null | head -n 1)"
# The Erlang distribution (for ejabberd_ctl) and epmd listen on loopback only.
export ERL_EPMD_ADDRESS=127.0.0.1
XMPP_ERL_OPTS=(-kernel inet_dist_use_interface "{127,0,0,1}")

xmpp_port_open() {
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

# Runs one ejabberd_ctl command (as ejabberdctl does) on the running node.
xmpp_ctl() {
    ERL_LIBS="$(dirname "$EJABBERD_DIR")" erl -sname "xmppctl$$_$RANDOM@localhost" -hidden -noinput "${XMPP_ERL_OPTS[@]}" \
        -s ejabberd_ctl -extra "$XMPP_NODE" "$@"
}

start_xmpp() {
    if [ -z "$EJABBERD_DIR" ] || [ -z "$XMPP_INCLUDE" ] || ! command -v erlc >/dev/null; then
        echo "servers.sh: ejabberd or erlang-dev is not installed (apt-get install ejabberd erlang-dev)" >&2
        return 1
    fi
    if [ -f "$XMPP_PIDFILE" ] && kill -0 "$(cat "$XMPP_PIDFILE")" 2>/dev/null; then
        echo "ejabberd already running (pid $(cat "$XMPP_PIDFILE"))"
        return 0
    fi
    # A Debian ejabberd service started by apt holds port 5222: stop it.
    if xmpp_port_open; then
        /usr/sbin/ejabberdctl stop >/dev/null 2>&1
        for _ in $(seq 1 40); do
            xmpp_port_open || break
            sleep 0.5
        done
        if xmpp_port_open; then
            echo "servers.sh: port 5222 is in use by another program" >&2
            return 1
        fi
    fi
    mkdir -p "$XMPP_TARGET/ebin" "$XMPP_TARGET/spool" "$XMPP_TARGET/log"
    erlc -pa "$EJABBERD_DIR/ebin" -I "$EJABBERD_DIR/include" -I "$XMPP_INCLUDE" -o "$XMPP_TARGET/ebin" \
        "$STUBS"/ejabberd/*.erl || return 1
    (cd "$STUBS" && ERL_LIBS="$(dirname "$EJABBERD_DIR")" EJABBERD_CONFIG_PATH="$STUBS/ejabberd/ejabberd.yml" \
        EJABBERD_LOG_PATH="$XMPP_LOG" exec nohup erl -sname "$XMPP_NODE" -noinput "${XMPP_ERL_OPTS[@]}" \
        -pa "$XMPP_TARGET/ebin" -mnesia dir "\"$XMPP_TARGET/spool\"" -s ejabberd \
        >"$XMPP_TARGET/log/erl.log" 2>&1 </dev/null) &
    echo $! >"$XMPP_PIDFILE"
    for _ in $(seq 1 120); do
        if xmpp_port_open; then
            break
        fi
        if ! kill -0 "$(cat "$XMPP_PIDFILE")" 2>/dev/null; then
            echo "servers.sh: ejabberd exited; last lines of $XMPP_LOG:" >&2
            tail -n 20 "$XMPP_LOG" "$XMPP_TARGET/log/erl.log" >&2
            rm -f "$XMPP_PIDFILE"
            return 1
        fi
        sleep 0.5
    done
    if ! xmpp_port_open; then
        echo "servers.sh: ejabberd did not listen on 5222 within 60 s; see $XMPP_LOG" >&2
        return 1
    fi
    # The accounts of the users file (username;password;full name;device type).
    # Until ejabberd has created its account tables, which can be after the port opens on a busy
    # machine, registering fails with no_exists: that is retried, 120 times at most.
    local user password out tries=0
    while IFS=';' read -r user password _; do
        [ -n "$user" ] || continue
        while ! out="$(xmpp_ctl register "$user" localhost "$password" 2>&1)"; do
            case "$out" in
                *"already registered"*) break ;;
                *no_exists*) [ $((tries += 1)) -le 120 ] && sleep 0.5 && continue ;;
            esac
            echo "servers.sh: registering $user failed: $out" >&2; return 1
        done
    done <"$STUBS/users.txt"
    echo "ejabberd up on 127.0.0.1:5222 (pid $(cat "$XMPP_PIDFILE"), node $XMPP_NODE, log $XMPP_LOG)"
}

case "${1:-}" in
    start)
        start_https || exit 1
        start_xmpp || exit 1
        ;;
    stop)
        stop_pid "$XMPP_PIDFILE" ejabberd
        stop_pid "$PIDFILE" "HTTPS stand-in"
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
