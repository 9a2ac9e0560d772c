#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt, android-framework-res, PostgreSQL 15), starts the
# Supabase stand-in (stubs/) on 127.0.0.1, builds and runs every test, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
[ -x /usr/lib/postgresql/15/bin/initdb ] || missing+=(postgresql)
if [ ${#missing[@]} -gt 0 ]; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -q && $SUDO apt-get install -y -q "${missing[@]}"
fi
trap 'bash stubs/start.sh stop' EXIT
bash stubs/start.sh start
export AA_SUPABASE_URL="http://127.0.0.1:${AA_SUPABASE_PORT:-54321}"
mvn -B test "$@"
