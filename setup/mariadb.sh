#!/bin/bash
# Sets up the local MariaDB for the Betty's Brain database jobs (BBExtractSeqDB, BBMapModule,
# BBMetaMapScore, ContextWindowsAlg) and their tests. Idempotent: run it as often as you like.
#  - starts MariaDB when it is not running and waits until it answers;
#  - lets root log in over TCP with the password $ELLATEC_DB_PASSWORD (default "ellatec"), because
#    ContextWindowsAlg connects as root@localhost with its first argument as password
#    (socket login for root keeps working);
#  - (re)creates the database wems_201205 and loads setup/BB.schema.sql and setup/BB.sample_data.sql.
set -e
cd "$(dirname "$0")/.."
PASSWORD="${ELLATEC_DB_PASSWORD:-ellatec}"
DB=wems_201205

if ! mysqladmin --user=root ping >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 1 60); do
		mysqladmin --user=root ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mysqladmin --user=root ping >/dev/null

mysql --user=root <<SQL
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('${PASSWORD}');
DROP DATABASE IF EXISTS ${DB};
CREATE DATABASE ${DB};
SQL
mysql --user=root "${DB}" < setup/BB.schema.sql
mysql --user=root "${DB}" < setup/BB.sample_data.sql
echo "MariaDB ready: database ${DB} loaded (user root, password from ELLATEC_DB_PASSWORD or 'ellatec')."
