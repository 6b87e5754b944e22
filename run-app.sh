#!/usr/bin/env bash
# Starts the stand-ins (stubs/StubServer.java, port 80) and the app under Robolectric, its host
# here: ./run-app.sh [seconds per step] [step ...]. A step is a key name without KEYCODE_
# (DPAD_UP, DPAD_CENTER, CHANNEL_DOWN, MENU, INFO, SEARCH, BACK, ...) or text=... for the focused
# field; a screenshot after each step goes to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
seconds=3
if [[ ${1:-} =~ ^[0-9]+$ ]]; then seconds=$1; shift; fi
java stubs/StubServer.java stubs &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dapp.seconds="$seconds" -Dapp.steps="$*"
