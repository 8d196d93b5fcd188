/*
 * Binds parameters as BasicSession does, except those that toSqlType maps to Types.REF_CURSOR. On
 * a CallableStatement these are registered as REF_CURSOR out parameters, and a failure is rethrown
 * as DbException. On a plain PreparedStatement only a warning is logged and nothing is bound at
 * that index.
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

public final class DerbySession extends BasicSession {
    private Log log = LogFactory.getLog(DerbySession.class);

    public DerbySession(DerbySessionFactory factory) {
        super(factory);
    }


    @Override
    protected void addParameter(PreparedStatement stmt, int index, Parameter parameter) {
        ParameterType pType = parameter.getParameterType();
        int sqlType = toSqlType(pType);
        if (sqlType == Types.REF_CURSOR) {
            // Result set parameters are registered as REF_CURSOR out parameters.
            if (stmt instanceof CallableStatement) {
                try {
                    ((CallableStatement) stmt).registerOutParameter(index, Types.REF_CURSOR);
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
