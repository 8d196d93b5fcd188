-- STAND-IN, test class path only: registers in H2 (MODE=Oracle) the Java bodies of
-- standin.oracle.OracleStandIn (stubs/oracle/java) for the Oracle functions H2 lacks (EMPTY_BLOB,
-- BITAND on NUMBER) and for the PL/SQL units of the schema (FS_READ_CONTENT, FS_WRITE_CONTENT,
-- FS_CONTENT_LENGTH). Run after org/xx/armory/db/impl/oracle-schema.sql by the H2 URL's
-- INIT=RUNSCRIPT (src/test/resources/org/xx/armory/db/test/oracle.properties), that is on every
-- new connection, hence IF NOT EXISTS. A file database (jdbc:h2:file:...) also needs
-- ;BUILTIN_ALIAS_OVERRIDE=TRUE in its URL: H2 re-creates the stored BITAND alias when it opens the
-- file, before INIT runs the SET below.
SET BUILTIN_ALIAS_OVERRIDE TRUE;
CREATE ALIAS IF NOT EXISTS BITAND DETERMINISTIC FOR 'standin.oracle.OracleStandIn.bitand';
CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR 'standin.oracle.OracleStandIn.emptyBlob';
CREATE ALIAS IF NOT EXISTS FS_CONTENT_LENGTH FOR 'standin.oracle.OracleStandIn.fsContentLength';
CREATE ALIAS IF NOT EXISTS FS_READ_CONTENT FOR 'standin.oracle.OracleStandIn.fsReadContent';
CREATE ALIAS IF NOT EXISTS FS_WRITE_CONTENT FOR 'standin.oracle.OracleStandIn.fsWriteContent';
