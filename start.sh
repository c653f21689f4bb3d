#!/usr/bin/env bash
# Starts the stand-in server (stubs/) with the built plug-in and reads host lines and console commands from
# standard input until EOF or `stop`. Build first: mvn -q verify. Extra JVM flags: JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")"
RUN_DIR="${RUN_DIR:-run}"
JAR=plugin/target/StaffModeration.jar
STUBS=stubs/target/staffmoderation-stubs-1.0.0.jar
if [[ ! -f "$JAR" || ! -f "$STUBS" ]]; then
    echo "Build first: mvn -q verify" >&2
    exit 1
fi
mkdir -p "$RUN_DIR/plugins"
cp "$JAR" "$RUN_DIR/plugins/StaffModeration.jar"
# shellcheck disable=SC2086 # JAVA_OPTS holds several flags
exec java ${JAVA_OPTS:-} -cp "$STUBS:stubs/target/lib/*" standin.server.StandInServer "$RUN_DIR"
