#!/bin/sh
# Installs MariaDB when missing, starts it when not running, creates the shopmall database and its
# user (the settings in src/main/resources/db.properties) and loads the schema. Run as root; running
# it twice is harmless.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "CREATE DATABASE IF NOT EXISTS shopmall CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'shopmall'@'localhost' IDENTIFIED BY 'shopmall';
GRANT ALL ON shopmall.* TO 'shopmall'@'localhost';"
mysql shopmall < "$(dirname "$0")/../src/main/resources/shopmall.sql"
