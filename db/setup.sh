#!/usr/bin/env bash
# Installs and starts MariaDB, then creates the local database (tienda), the hosting one
# (tienda_hosting) and the user that src/main/resources/config.properties names, and loads both.
# It can run again: both databases are made anew each time.
set -euo pipefail
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb -e 'SELECT 1' >/dev/null 2>&1 || service mariadb start
mariadb <<'SQL'
DROP DATABASE IF EXISTS tienda;
DROP DATABASE IF EXISTS tienda_hosting;
CREATE DATABASE tienda CHARACTER SET utf8mb4;
CREATE DATABASE tienda_hosting CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'tienda'@'localhost' IDENTIFIED BY 'tienda';
GRANT ALL ON tienda.* TO 'tienda'@'localhost';
GRANT ALL ON tienda_hosting.* TO 'tienda'@'localhost';
SQL
mariadb tienda < tienda.sql
mariadb tienda_hosting < hosting.sql
