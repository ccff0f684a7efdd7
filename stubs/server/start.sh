#!/bin/sh
# Installs the server's packages (once) and starts it: HTTPS 443, HTTP 80, Socket.IO 31179 on 127.0.0.1.
cd "$(dirname "$0")" && { [ -d node_modules ] || npm ci --no-audit --no-fund; } && exec node server.js
