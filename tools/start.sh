#!/bin/bash
# The start command: opens a screen under Robolectric (the host) as the launcher does, with the
# stand-in web server on localhost:8090, acts on it step by step and prints what it shows.
# Usage: bash tools/start.sh [Audio4722NN] ["step; step; ..."]   (README: "Start")
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
args=(-Dscreen="${1:-Audio472224}")
[ -n "$2" ] && args+=(-Dsteps="$2")
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}" 2>&1 \
    | grep -v -e '^\[Robolectric\] WARN' -e '^WARNING'
