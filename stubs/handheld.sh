#!/bin/bash
# Starts the handheld stand-in (stubs/HandheldStandIn.java) under socat on a pseudo-terminal.
# Usage: stubs/handheld.sh FOLDER [TTY [OPTION...]]
#   FOLDER  served as drive C:
#   TTY     the pseudo-terminal link to create, default /tmp/ttyPSION
#   OPTION  passed on to the stand-in: --drive D=<folder>, --uid <hex>, --run <process>=<program>,<file>
# Build first (mvn compile): the stand-in runs from target/classes. Its log goes to stderr.
set -e
if [ "$1" = "--child" ]; then
  # socat's child: stdin/stdout are the line
  eval "$HANDHELD_ARGS"
  exec java -Djava.awt.headless=true -cp "$HANDHELD_CP" HandheldStandIn "${args[@]}"
fi
if [ $# -lt 1 ]; then
  echo "usage: $0 FOLDER [TTY [OPTION...]]" >&2
  exit 2
fi
folder=$(cd "$1" && pwd)
shift
tty=${1:-/tmp/ttyPSION}
[ $# -gt 0 ] && shift
args=(--drive "C=$folder" "$@")
# The arguments reach the child through the environment: socat's EXEC address would split them.
export HANDHELD_ARGS="$(declare -p args)"
export HANDHELD_CP="$(cd "$(dirname "$0")/.." && pwd)/target/classes"
self="$(cd "$(dirname "$0")" && pwd)/$(basename "$0")"
exec socat -d -d PTY,link="$tty",raw,echo=0 EXEC:"$self --child"
