#!/usr/bin/env bash
# NOS2 database setup: installs PostgreSQL (Debian package) when missing, starts a cluster on localhost,
# creates the role and the database of the sample config.prop (DBServer localhost, DBName nos2,
# DBUser nos2, DBPassword nos2) and loads schema.sql. Run it as root (or as a user with sudo); safe to run again.
# NOS2_DB names another database (a developer's own, for tests run side by side); NOS2_DB_RESET=1
# drops the database first, so that the tables are made anew from schema.sql (.ci/run does).
set -euo pipefail

DB_NAME=${NOS2_DB:-nos2}
DB_USER=nos2
DB_PASSWORD=nos2
SQL_DIR="$(cd "$(dirname "$0")" && pwd)"

if [ "$(id -u)" -eq 0 ]; then
    AS_ROOT=()
    AS_POSTGRES=(runuser -u postgres --)
else
    AS_ROOT=(sudo)
    AS_POSTGRES=(sudo -u postgres)
fi

# install PostgreSQL when missing
if ! command -v pg_ctlcluster >/dev/null 2>&1 || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    "${AS_ROOT[@]}" apt-get update
    "${AS_ROOT[@]}" env DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

# start the cluster (create it when the package made none)
PG_VERSION="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main "; then
    "${AS_ROOT[@]}" pg_createcluster "$PG_VERSION" main
fi
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" '$1 == v && $2 == "main" && $4 ~ /^online/ { found = 1 } END { exit !found }'; then
    "${AS_ROOT[@]}" pg_ctlcluster "$PG_VERSION" main start
fi
PG_PORT="$(pg_lsclusters -h | awk -v v="$PG_VERSION" '$1 == v && $2 == "main" { print $3 }')"
for i in $(seq 1 30); do
    pg_isready -q -h localhost -p "$PG_PORT" && break
    sleep 1
done

# role and database
psql_admin() { "${AS_POSTGRES[@]}" psql -p "$PG_PORT" -v ON_ERROR_STOP=1 -tAc "$1"; }
if [ "$(psql_admin "select 1 from pg_roles where rolname = '$DB_USER'")" != "1" ]; then
    psql_admin "create role $DB_USER login password '$DB_PASSWORD'"
fi
if [ "${NOS2_DB_RESET:-}" = "1" ]; then
    psql_admin "drop database if exists $DB_NAME with (force)" >/dev/null 2>&1
fi
if [ "$(psql_admin "select 1 from pg_database where datname = '$DB_NAME'")" != "1" ]; then
    psql_admin "create database $DB_NAME owner $DB_USER"
fi

# schema, loaded as the server connects (password over TCP on localhost)
PGPASSWORD="$DB_PASSWORD" PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -p "$PG_PORT" -U "$DB_USER" -d "$DB_NAME" -v ON_ERROR_STOP=1 -f "$SQL_DIR/schema.sql"
echo "PostgreSQL $PG_VERSION on localhost:$PG_PORT, database $DB_NAME (user $DB_USER) ready"
