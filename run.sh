#!/usr/bin/env bash
# Starts the app under Robolectric as Android would, from its launcher intent (MainActivity), and keeps it
# running until stopped (Ctrl-C or "quit"). Usage: bash run.sh [tv|remote] [loopback address, default 127.0.0.2]
# Standard input takes a user's actions, one a line (README, Start): tap ID_NAME, tap N, tap LIST_ID N [VIEW_ID],
# type ID_NAME TEXT, enter ID_NAME, seek ID_NAME VALUE, scroll LIST_ID, back, share TEXT, launch, hear TEXT,
# page ready|status JSON|stopped, screen, quit.
# Every screen shown is saved under target/screens/ (target/screens-tv/, target/screens-remote/ with a mode, so a TV
# and a remote can run from this directory at once, each with its own input file target/run[-mode].in).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
in="target/run${1:+-$1}.in"
screens="target/screens${1:+-$1}"
: > "$in"
rm -rf "$screens"
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false \
    -Drun.mode="${1:-}" -Drun.ip="${2:-127.0.0.2}" -Drun.in="$in" -Drun.screens="$screens" &
app=$!
trap 'kill $app 2>/dev/null' EXIT
while IFS= read -r line; do
    printf '%s\n' "$line" >> "$in"
done
wait $app
