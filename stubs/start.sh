#!/usr/bin/env bash
# Stand-in for the Supabase platform (auth, REST/RPC, Realtime) for local runs and tests; not the real service.
# Usage: stubs/start.sh [start|stop]
#   start: a FRESH PostgreSQL 15 cluster on 127.0.0.1:$AA_PG_PORT (default 54322), then `node server.js` on
#          127.0.0.1:$AA_SUPABASE_PORT (default 54321), which loads ../supabase/schema.sql; returns once it answers.
#   stop:  stops both. Files (data, logs, pid) live in $AA_PG_DIR (default /tmp/aa-supabase-pg).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PGBIN=/usr/lib/postgresql/15/bin
DIR="${AA_PG_DIR:-/tmp/aa-supabase-pg}"
export AA_PG_PORT="${AA_PG_PORT:-54322}" AA_SUPABASE_PORT="${AA_SUPABASE_PORT:-54321}"

# PostgreSQL refuses to run as root: run its tools as the postgres user then.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

stop() {
  if [ -f "$DIR/server.pid" ]; then
    pid="$(cat "$DIR/server.pid")"
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$DIR/server.pid"
  fi
  if [ -f "$DIR/data/postmaster.pid" ]; then
    as_pg "$PGBIN/pg_ctl" -D "$DIR/data" -m fast -w stop >/dev/null 2>&1 || true
  fi
}

start() {
  [ -x "$PGBIN/initdb" ] || { echo "start.sh: PostgreSQL 15 not found at $PGBIN (apt-get install -y postgresql)" >&2; exit 1; }
  [ "$(id -u)" != 0 ] || id postgres >/dev/null 2>&1 || { echo "start.sh: running as root needs the postgres user" >&2; exit 1; }
  case "$DIR" in /*/*) ;; *) echo "start.sh: AA_PG_DIR must be a path like /tmp/name" >&2; exit 1 ;; esac
  stop
  rm -rf "$DIR"
  mkdir -p "$DIR"
  [ "$(id -u)" != 0 ] || chown postgres: "$DIR"
  as_pg "$PGBIN/initdb" -D "$DIR/data" -U postgres --auth=trust -E UTF8 --no-locale >"$DIR/initdb.log" 2>&1 \
    || { cat "$DIR/initdb.log" >&2; echo "start.sh: initdb failed" >&2; exit 1; }
  as_pg "$PGBIN/pg_ctl" -D "$DIR/data" -l "$DIR/postgres.log" -w -t 60 start \
    -o "-c listen_addresses=127.0.0.1 -p $AA_PG_PORT -c unix_socket_directories=$DIR" >/dev/null \
    || { tail -n 20 "$DIR/postgres.log" >&2; echo "start.sh: PostgreSQL did not start on port $AA_PG_PORT" >&2; exit 1; }

  if [ ! -d "$HERE/node_modules" ]; then
    (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error) || { echo "start.sh: npm ci failed" >&2; stop; exit 1; }
  fi
  nohup node "$HERE/server.js" >"$DIR/server.log" 2>&1 </dev/null &
  echo $! >"$DIR/server.pid"
  for _ in $(seq 150); do
    if curl -fsS -o /dev/null "http://127.0.0.1:$AA_SUPABASE_PORT/auth/v1/health" 2>/dev/null; then
      echo "Supabase stand-in on http://127.0.0.1:$AA_SUPABASE_PORT (anon key: ${AA_ANON_KEY:-local-anon-key}), PostgreSQL on 127.0.0.1:$AA_PG_PORT"
      return 0
    fi
    kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null || break
    sleep 0.2
  done
  tail -n 30 "$DIR/server.log" >&2
  echo "start.sh: the stand-in did not come up (log: $DIR/server.log)" >&2
  stop
  exit 1
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
