#!/bin/sh
# Stand-in for the Mac's script process (osascript -i), which ScriptBridge starts on the Mac OS
# path to run page script in Safari. It runs nothing: it appends each line it is sent to the file
# named by SCRIPT_STANDIN_LOG (default /tmp/script-standin.log).
# Use: -Dcom.lorvoria.editlive.script.process=stubs/script-standin.sh
log="${SCRIPT_STANDIN_LOG:-/tmp/script-standin.log}"
while IFS= read -r line; do
  printf '%s\n' "$line" >> "$log"
done
