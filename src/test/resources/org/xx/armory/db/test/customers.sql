-- Objects of TestOracleSessionFactory (the table CUSTOMERS, the sequence CUSTOMER_ID and the
-- procedure QUERY_CUSTOMER_BY_ID), run by the H2 stand-in's INIT=RUNSCRIPT (oracle.properties)
-- on every new connection. On a real Oracle server create the table and the sequence as below
-- and the procedure in PL/SQL instead of the H2 alias:
--   CREATE OR REPLACE PROCEDURE QUERY_CUSTOMER_BY_ID(P_CURSOR OUT SYS_REFCURSOR, P_ID IN NUMBER) AS
--   BEGIN
--     OPEN P_CURSOR FOR SELECT C_ID, C_NAME, MOBILE, ADDRESS FROM CUSTOMERS WHERE C_ID = P_ID;
--   END;
CREATE TABLE IF NOT EXISTS CUSTOMERS (
    C_ID NUMBER(19) NOT NULL,
    C_NAME VARCHAR2(100 CHAR),
    MOBILE VARCHAR2(20 CHAR),
    ADDRESS VARCHAR2(200 CHAR),
    CONSTRAINT PK_CUSTOMERS PRIMARY KEY (C_ID)
);
CREATE SEQUENCE IF NOT EXISTS CUSTOMER_ID MINVALUE 13;
CREATE ALIAS IF NOT EXISTS QUERY_CUSTOMER_BY_ID FOR 'org.xx.armory.db.test.CustomerProcedures.queryCustomerById';
