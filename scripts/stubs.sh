#!/usr/bin/env bash
# Starts or stops the stand-ins the app talks to (see README): the cloud service on 127.0.0.1:80 and
# the photo frame FR100002 ("Bedroom") in its own network namespace (stubs/frame/netns.sh), saving
# what it receives to /tmp/smartframe-frame (the tests read it through -Dframe.store in pom.xml).
# Usage: scripts/stubs.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
pidfile=/tmp/smartframe-cloud.pid
frame_store=/tmp/smartframe-frame
case "${1:-}" in
start)
  java stubs/cloud/CloudServer.java > /tmp/smartframe-cloud.log 2>&1 &
  echo $! > $pidfile
  for _ in $(seq 60); do
    curl -s -o /dev/null 'http://127.0.0.1/index.php?g=home&m=Bll&a=getPhotoes' && break
    sleep 1
  done
  stubs/frame/netns.sh start FR100002 $frame_store Bedroom
  ;;
stop)
  stubs/frame/netns.sh stop
  [ -f $pidfile ] && kill "$(cat $pidfile)" 2>/dev/null || true
  rm -f $pidfile
  ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
