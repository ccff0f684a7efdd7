#!/usr/bin/env bash
# Writes target/frontier/excluded.txt (made by ../shared/frontier.sh) into the pom's list of exclusions.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 - <<'PY'
import re
lines = [l.strip().replace('src/main/java/', '', 1) for l in open('target/frontier/excluded.txt') if l.strip()]
body = ''.join(f'            <exclude>{l}</exclude>\n' for l in lines)
p = 'pom.xml'; s = open(p).read()
s = re.sub(r'(<!-- EXCLUDES-BEGIN[^\n]*\n)(.*?)(\s*<!-- EXCLUDES-END -->)', lambda m: m.group(1) + body.rstrip('\n') + m.group(3), s, flags=re.S)
open(p, 'w').write(s)
print(f'set-excludes: {len(lines)} files left out of the build')
PY
