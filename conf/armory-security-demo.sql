-- Demo users, roles and permissions of the Netty server (security.impl.OracleUserPermProvider),
-- run by the stand-in's INIT (conf/armory.properties) on every new connection, so every INSERT is
-- skipped when its row exists.
-- admin and clerk both have the password 507878; U_PWD is what BasicUserPermProvider.main prints
-- (the hash with the built-in salt, as armory.security.hash-salt is blank). admin holds role Admin,
-- which grants permission 1 (the user and role queries of conf/armory-routes.xml); clerk has no role.

INSERT INTO MY_USER (U_NAME, U_PWD, U_ENABLED)
    SELECT 'admin', 'fk8RmBvolRixYVMnteZpThrBod8=', 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM MY_USER WHERE U_NAME = 'admin');
INSERT INTO MY_USER (U_NAME, U_PWD, U_ENABLED)
    SELECT 'clerk', 'fk8RmBvolRixYVMnteZpThrBod8=', 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM MY_USER WHERE U_NAME = 'clerk');
INSERT INTO MY_USER_PROP (U_NAME, P_KEY, P_VALUE, P_TYPE)
    SELECT 'admin', 'Name', 'Administrator', 0 FROM DUAL WHERE NOT EXISTS (SELECT * FROM MY_USER_PROP WHERE U_NAME = 'admin' AND P_KEY = 'Name');
INSERT INTO MY_ROLE (R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED)
    SELECT 'Admin', 'Administrators', 'Manage users and roles', 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM MY_ROLE WHERE R_NAME = 'Admin');
INSERT INTO MY_USER_ROLE (U_NAME, R_NAME)
    SELECT 'admin', 'Admin' FROM DUAL WHERE NOT EXISTS (SELECT * FROM MY_USER_ROLE WHERE U_NAME = 'admin' AND R_NAME = 'Admin');
INSERT INTO MY_ROLE_PERM (R_NAME, PERM_ID)
    SELECT 'Admin', 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM MY_ROLE_PERM WHERE R_NAME = 'Admin' AND PERM_ID = 1);
