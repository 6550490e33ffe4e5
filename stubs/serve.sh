#!/bin/sh
# Stand-in for the app's audio server: serves the short tracks of stubs/audio on this machine, at the
# address that res/values/strings.xml (the players' track arrays) names.
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$(dirname "$0")/audio"
