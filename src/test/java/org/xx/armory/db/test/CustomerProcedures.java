package org.xx.armory.db.test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import standin.oracle.OracleStandIn;

/**
 * Java body of the procedure QUERY_CUSTOMER_BY_ID that TestOracleSessionFactory calls, for the
 * H2 stand-in of the Oracle server (customers.sql registers it).
 */
public final class CustomerProcedures {
    private CustomerProcedures() {
    }

    /**
     * {@code QUERY_CUSTOMER_BY_ID(cursor OUT SYS_REFCURSOR, id IN NUMBER)}.
     */
    public static Object queryCustomerById(Connection conn, Object cursor, Long id) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT C_ID, C_NAME, MOBILE, ADDRESS FROM CUSTOMERS WHERE C_ID = ?")) {
            stmt.setLong(1, id);
            return OracleStandIn.cursor(stmt.executeQuery());
        }
    }
}
