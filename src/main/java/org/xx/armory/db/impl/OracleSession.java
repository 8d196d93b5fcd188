/*
 * Binds parameters as BasicSession does, except those that toSqlType maps to Types.REF_CURSOR.
 * These are registered with the driver-specific ORACLE_SYS_CURSOR code instead of the standard
 * one, and a failure is rethrown as DbException. A statement that is not a CallableStatement only
 * gets a warning, and its index is left unbound.
 */
package org.xx.armory.db.impl;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;

public final class OracleSession extends BasicSession {
    // SQL type code of the Oracle cursor out parameter.
    private static final int ORACLE_SYS_CURSOR = -10;

    private Log log = LogFactory.getLog(OracleSession.class);

    public OracleSession(OracleSessionFactory factory) {
        super(factory);
    }

    @Override
    protected void addParameter(PreparedStatement stmt, int index, Parameter parameter) {
        ParameterType pType = parameter.getParameterType();
        int sqlType = toSqlType(pType);
        if (sqlType == Types.REF_CURSOR) {
            // A Oracle procedure can return multi-ResultSet. In this case, return SysREFCursor handle as a (phantom) out parameter.
            if (stmt instanceof CallableStatement) {
                try {
                    ((CallableStatement) stmt).registerOutParameter(index, ORACLE_SYS_CURSOR);
                } catch (SQLException ex) {
                    throw new DbException(ex);
                }
            } else if (log.isWarnEnabled()) {
                log.warn("statement does not support out parameter[" + index + "]");
            }
        } else {
            super.addParameter(stmt, index, parameter);
        }
    }
}
