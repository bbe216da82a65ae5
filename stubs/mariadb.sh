#!/usr/bin/env bash
# Installs (from Debian's packages) and starts MariaDB, the portal's database for the stand-in, with the
# database and user that the stand-in's settings default to (standin.jdbc.url, .user, .password).
set -eu
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mariadbd-safe >/dev/null 2>&1 &)
	for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS lportal CHARACTER SET utf8mb4; CREATE USER IF NOT EXISTS 'liferay'@'localhost' IDENTIFIED BY 'liferay'; GRANT ALL ON lportal.* TO 'liferay'@'localhost'; FLUSH PRIVILEGES;"
