-- The database, user and table that the default config.yml names (mysql.*), for the tests and a run
CREATE DATABASE IF NOT EXISTS paygate;
CREATE USER IF NOT EXISTS 'paygate'@'%' IDENTIFIED BY 'paygate';
CREATE USER IF NOT EXISTS 'paygate'@'localhost' IDENTIFIED BY 'paygate';
GRANT ALL ON paygate.* TO 'paygate'@'%';
GRANT ALL ON paygate.* TO 'paygate'@'localhost';
CREATE TABLE IF NOT EXISTS paygate.balances (name VARCHAR(16) PRIMARY KEY, balance DOUBLE NOT NULL);
