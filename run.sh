#!/usr/bin/env bash
# Starts the app under Robolectric as Android would, from its launcher intent (MainActivity), and keeps it
# running until stopped (Ctrl-C or "quit"). Usage: bash run.sh [tv|remote] [loopback address, default 127.0.0.2]
# Standard input takes a user's actions, one a line: tap ID_NAME, type ID_NAME TEXT, back, screen, quit.
# Every screen shown is saved under target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
: > target/run.in
rm -rf target/screens
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false \
    -Drun.mode="${1:-}" -Drun.ip="${2:-127.0.0.2}" &
app=$!
trap 'kill $app 2>/dev/null' EXIT
while IFS= read -r line; do
    printf '%s\n' "$line" >> target/run.in
done
wait $app
