#!/bin/sh
# Stand-in for the desktop's web browser (xdg-open), which Browser.openUrl runs when the desktop
# offers no browser, as under xvfb; the XML editor's preview opens its page with it. It shows
# nothing: it appends each URL it is given to the file named by BROWSER_STANDIN_LOG (default
# /tmp/browser-standin.log).
# Use: -Dcom.lorvoria.editlive.browser=stubs/browser-standin.sh
printf '%s\n' "$@" >> "${BROWSER_STANDIN_LOG:-/tmp/browser-standin.log}"
