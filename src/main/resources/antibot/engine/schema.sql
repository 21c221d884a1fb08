-- AntiBot database: run as the user that the web app connects with (Derby's default schema is the user's name)
CREATE TABLE Config (name VARCHAR(32) NOT NULL PRIMARY KEY, value CLOB);
CREATE TABLE Log (time BIGINT NOT NULL, level INT NOT NULL, message VARCHAR(32672));

-- one row for every setting that Config.refresh reads, holding Config's defaults; engine is written on the first refresh
INSERT INTO Config VALUES ('engine', NULL);
INSERT INTO Config VALUES ('size', '300');
INSERT INTO Config VALUES ('tph', '60');
INSERT INTO Config VALUES ('refresh', '60');
INSERT INTO Config VALUES ('log', '7');
INSERT INTO Config VALUES ('emails', '');
INSERT INTO Config VALUES ('hostname', '');
INSERT INTO Config VALUES ('sender', '');
INSERT INTO Config VALUES ('username', '');
INSERT INTO Config VALUES ('password', '');
INSERT INTO Config VALUES ('adminId', '');
INSERT INTO Config VALUES ('adminPassword', '');
INSERT INTO Config VALUES ('overOpenedCount', '3');
INSERT INTO Config VALUES ('overOpenedTime', '5000');
INSERT INTO Config VALUES ('correctCount', '3');
