#!/bin/sh
# Stand-in network for the photo frame device: runs FrameDevice.java in its own network namespace
# behind a veth pair on 10.231.77.0/24 (host side 10.231.77.1, frame side 10.231.77.2), so the
# frame's UDP port 8860 does not clash with the app's own socket on that port.
#
#   netns.sh start <frameId> <saveDir> [name] [tcpPort]   (name defaults to "Frame <frameId>", port to 8870)
#   netns.sh stop
set -e

NS=smartframe
HOST_IF=sf-host
NS_IF=sf-frame
HOST_IP=10.231.77.1
FRAME_IP=10.231.77.2
NETMASK=255.255.255.0
BROADCAST=10.231.77.255
RUN_DIR=${TMPDIR:-/tmp}
PID_FILE=$RUN_DIR/smartframe-frame.pid
LOG_FILE=$RUN_DIR/smartframe-frame.log
HERE=$(cd "$(dirname "$0")" && pwd)

stop() {
    if [ -f "$PID_FILE" ]; then
        PID=$(cat "$PID_FILE")
        kill "$PID" 2>/dev/null || true
        i=0
        while kill -0 "$PID" 2>/dev/null && [ $i -lt 20 ]; do sleep 0.25; i=$((i + 1)); done
        if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; fi
        rm -f "$PID_FILE"
    fi
    ip link del "$HOST_IF" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}

case "$1" in
start)
    [ $# -ge 3 ] || { echo "usage: $0 start <frameId> <saveDir> [name] [tcpPort]" >&2; exit 2; }
    FRAME_ID=$2
    SAVE_DIR=$(mkdir -p "$3" && cd "$3" && pwd)
    NAME=${4:-Frame $FRAME_ID}
    PORT=${5:-8870}
    stop
    ip netns add "$NS"
    ip link add "$HOST_IF" type veth peer name "$NS_IF"
    ip link set "$NS_IF" netns "$NS"
    ip addr add "$HOST_IP/24" brd + dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip netns exec "$NS" ip addr add "$FRAME_IP/24" brd + dev "$NS_IF"
    ip netns exec "$NS" ip link set "$NS_IF" up
    ip netns exec "$NS" ip link set lo up
    # "java File.java" compiles the source in memory and runs it; ip netns exec execs java, so $! is its pid.
    nohup ip netns exec "$NS" java "$HERE/FrameDevice.java" "$FRAME_ID" "$NAME" "$PORT" "$SAVE_DIR" \
        > "$LOG_FILE" 2>&1 &
    echo $! > "$PID_FILE"
    i=0
    until grep -q ' ready: ' "$LOG_FILE" 2>/dev/null; do
        i=$((i + 1))
        if [ $i -gt 60 ] || ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
            echo "FrameDevice did not start:" >&2
            cat "$LOG_FILE" >&2
            stop
            exit 1
        fi
        sleep 0.5
    done
    echo "frame $FRAME_ID ('$NAME') at $FRAME_IP tcp $PORT, pid $(cat "$PID_FILE"), log $LOG_FILE"
    echo "host side: ip $HOST_IP netmask $NETMASK broadcast $BROADCAST (interface $HOST_IF)"
    ;;
stop)
    stop
    echo "frame stopped"
    ;;
*)
    echo "usage: $0 start <frameId> <saveDir> [name] [tcpPort] | $0 stop" >&2
    exit 2
    ;;
esac
