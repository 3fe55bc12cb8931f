#!/usr/bin/env bash
# Starts the app as its host would: the stand-ins it talks to (scripts/stubs.sh, stopped again on
# exit unless they were already running), then, under Robolectric, the manifest's launcher activity
# (src/test/java/com/valvano/smartframe/StartApp.java). Prints the texts of the screen it shows and
# saves a picture of it as <build dir>/start-screen.png. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! curl -s -o /dev/null 'http://127.0.0.1/index.php?g=home&m=Bll&a=getPhotoes'; then
  scripts/stubs.sh start
  trap 'scripts/stubs.sh stop' EXIT
fi
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
