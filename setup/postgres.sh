#!/bin/bash
# Makes a PostgreSQL database ready for the program (Debian, run as root; safe to run again):
# installs and starts the server, creates the role and the database, loads the schema and the
# start rows shipped in src/main/resources/db, and lets the role read file dates
# through pg_stat_file (the licence check needs the creation date of the database).
# Usage: setup/postgres.sh [DB] [USER] [PASSWORD]   (or DM_DB, DM_USER, DM_PASSWORD; default dm dm dm)
set -euo pipefail
DB=${1:-${DM_DB:-dm}}
DBUSER=${2:-${DM_USER:-dm}}
DBPWD=${3:-${DM_PASSWORD:-dm}}
SQL_DIR="$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/db"

if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
  ver=$(ls /usr/lib/postgresql | sort -V | tail -1)
  pg_createcluster "$ver" main
fi
pg_lsclusters -h | while read -r ver name port status rest; do
  [ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
done
for i in $(seq 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done

psql_pg() { runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -v db="$DB" -v usr="$DBUSER" -v pwd="$DBPWD" "$@"; }
psql_pg -d postgres <<'SQL'
SELECT format('CREATE ROLE %I', :'usr') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'usr') \gexec
ALTER ROLE :"usr" WITH LOGIN PASSWORD :'pwd';
SELECT format('CREATE DATABASE %I OWNER %I ENCODING ''UTF8'' TEMPLATE template0', :'db', :'usr')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
{ echo 'SET client_min_messages = warning; GRANT EXECUTE ON FUNCTION pg_stat_file(text) TO :"usr"; SET ROLE :"usr";'; cat "$SQL_DIR/schema.sql" "$SQL_DIR/seed.sql"; } | psql_pg -d "$DB"
echo "PostgreSQL ready: database $DB, user $DBUSER on localhost:5432"
