package org.xx.armory.db.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.StreamMaps;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.Transaction;

/**
 * {@link BasicSession} is an object which wraps <code>{@link Connection}</code> to provide database access. {@link BasicSession} can not be used
 * by multiple threads without synchronization.
 */
class BasicSession implements Session {
	//-----------------------------------------------------------------------------------------------------------------
	// static fields

	/**
	 * Matcher who matches for SQL parameter placeholder.
	 */
	private static final Pattern PARAMETER_PLACEHOLDER = Pattern.compile("(#([a-zA-Z_][a-zA-Z0-9_]*)#)|(\\$([a-zA-Z_][a-zA-Z0-9_]*)\\$)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	//-----------------------------------------------------------------------------------------------------------------
	// static methods

	/**
	 * Searches for the {@link Parameter} which has the specify parameter name.
	 *
	 * @param pname the specific parameter name.
	 * @param parameters the target {@link Parameter} collection.
	 * @return the {@link Parameter} if found, or <code>null</code> if not found.
	 */
	private static Parameter getParameterByName(final String pname, final Collection<? extends Parameter> parameters) {
		Validators.notBlank(pname, "pname");

		if ( parameters == null || parameters.size() == 0 ) {
			return null;
		}

		for ( Parameter parameter : parameters ) {
			if ( parameter == null ) {
				continue;
			}
			if ( pname.equalsIgnoreCase(parameter.getName()) ) {
				return parameter;
			}
		}
		return null;
	}

	/**
	 * Retrieves out {@link Parameter} from a {@link CallableStatement} and sets to Parameter's value.
	 * <p/>
	 * <b>NOTE: </b>In this method, there is nothing related to close operations of {@link CallableStatement}.
	 *
	 * @param stmt the target statement.
	 * @param parameters the collection of Parameters.
	 * @throws SQLException while errors occur.
	 */
	private static void retrieveOutParameters(final CallableStatement stmt, final List<? extends Parameter> parameters) throws SQLException {
		Validators.notNull(stmt, "stmt");
		Validators.notNull(parameters, "parameters");

		for ( int i = 0; i < parameters.size(); i ++ ) {
			Parameter parameter = parameters.get(i);

			if ( parameter.getDirections().contains(ParameterDirection.OUT) == false ) {
				continue;
			}

			switch ( parameter.getParameterType() ) {
				case STRING:
					parameter.setValue(stmt.getString(i + 1));
					break;
				case INTEGER:
					BigDecimal intValue = stmt.getBigDecimal(i + 1);
					parameter.setValue(intValue == null ? null : intValue.longValue());
					break;
				case DECIMAL:
					parameter.setValue(stmt.getBigDecimal(i + 1));
					break;
				case DATETIME:
				case START_DATE:
				case START_MONTH:
				case START_YEAR:
				case END_DATE:
				case END_MONTH:
				case END_YEAR:
					parameter.setValue(stmt.getTimestamp(i + 1));
					break;
				case DOUBLE:
					BigDecimal dv = stmt.getBigDecimal(i + 1);
					parameter.setValue(dv == null ? null : dv.doubleValue());
					break;
				case BOOLEAN:
					BigDecimal boolValue = stmt.getBigDecimal(i + 1);
					parameter.setValue(boolValue == null ? null : boolValue.intValue() != 0);
					break;
				case BINARY:
					Blob blob = stmt.getBlob(i + 1);
					if ( blob != null) {
						try {
							parameter.setValue(blob.getBytes(1, (int)blob.length()));
						}finally {
							blob.free();
						}
					}
					break;
				case RESULT_SET:
					Object result = stmt.getObject(i + 1);
					if ( result instanceof ResultSet ) {
						parameter.setValue(result);
					}else {
						parameter.setValue(null);
					}
					break;
				default:
					throw new IllegalArgumentException("illegal parameter type: " + parameter.getParameterType());
			}
		}
	}

	/**
	 * Maps on line data into an object array, one column one element.
	 *
	 * @param rs the target result set.
	 * @param rsMeta the ResultSetMeta.
	 * @return the object array.
	 * @throws SQLException while {@link Connection} errors occur.
	 */
	private static Object[] mapRow(final ResultSet rs, final ResultSetMetaData rsMeta) throws SQLException {
		Validators.notNull(rs, "rs");
		Validators.notNull(rsMeta, "rsMeta");

		int colCount = rsMeta.getColumnCount();
		Object row[] = new Object[colCount];
		for ( int i = 1; i <= colCount; i ++ ) {
			Object value;
			int colType = rsMeta.getColumnType(i);
			switch ( colType ) {
				case Types.BIT:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.BOOLEAN:
					value = rs.getLong(i);
					break;
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					value = rs.getDouble(i);
					break;
				case Types.DECIMAL:
					value = rs.getBigDecimal(i);
					break;
				case Types.DATE:
				case Types.TIMESTAMP:
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(rs.getTimestamp(i).getTime()));
					value = calendar;
					break;
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BLOB:
				case Types.CLOB:
					value = rs.getBytes(i);
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.NCHAR:
				default:
					value = rs.getString(i);
					break;
			}
			row[i - 1] = rs.wasNull() ? null : value;
		}

		return row;
	}

	/**
	 * Fetch the value of auto generated key column from ResultSet.
	 *
	 * @param stmt the target Statement.
	 * @param autoKey the name of auto generated key column.
	 * @return the returned object.
	 * @throws SQLException while errors occur.
	 */
	private static Object getGeneratedKey(final Statement stmt, final String autoKey) throws SQLException {
		Object ret = null;
		if ( autoKey != null && !autoKey.isEmpty() ) {
			try {
				ResultSet rs = stmt.getGeneratedKeys();

				if ( rs != null ) {
					while ( rs.next() ) {
						ret = rs.getObject(1);
					}
				}
			}catch ( SQLFeatureNotSupportedException ex ) {
				ex.printStackTrace();
			}
		}

		return ret;
	}

	private static void closeQuietly(final AutoCloseable c) {
		if ( c != null ) {
			try {
				c.close();
			}catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	private static String clobToString(final Clob clob) {
		if ( clob == null ) {
			return null;
		}
		try {
			return MiscUtils.readString(clob.getCharacterStream());
		}catch ( SQLException|IOException ex ) {
			throw new DbException(ex);
		}finally {
			try {
				clob.free();
			}catch ( SQLException ex ) {
				ex.printStackTrace();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// fields

	/**
	 * Logger.
	 */
	private final Log log = LogFactory.getLog(BasicSession.class);

	/**
	 * Factory which creates this {@link BasicSession} object.
	 */
	private BasicSessionFactory factory;

	/**
	 * Whether this {@link BasicSession} is alive.
	 */
	private boolean alive;

	// instance of transaction.
	private Transaction transaction;

	/**
	 * Normally, execute <code>ResultSet.getXxx()</code> method will get the field value from database directly, without processing in JVM level.
	 * That means, if we fetch data of DATETIME field, the value of {@link java.sql.Timestamp} represents the relative difference of milliseconds
	 * between the date and January 1, 1970 in GMT timezone. But in default timezone, we may get a wrong date. So <code>ResultSet.getXxx(index,
	 * calendar)</code> method or <code>ResultSet.getXxx(name, calendar)</code> method need to be used. But in reality, the database
	 * always are restricted to run in default timezone. So this situation should be allowed, and be handled. If so, all operations and
	 * manipulations in application should be done in UTC, at same time, operations and manipulations in database (or driver) are done
	 * in default timezone. So every datetime field conversions between driver and database should be under control. In Oracle,
	 * <code>ResultSet</code> will calculate the value in JVM level, and no control methods are provided.
	 *
	 * Generally, we should use GMT timezone as default timezone in JVM, and all conversions between driver and database are done in
	 * default timezone implicitly by ResultSet.getXxx() mothod. And in application, when we get a Calendar object and do not want to change
	 * its timezone, the field value should be converted to GMT before ResultSet.getXxx() method. If not changed, the name of timezone
	 * should be the GMT.
	 */
	private boolean usingGMT;

	private Object lastRowId;

	// instance of current parameters list.
	private List<Parameter> parameters;

	private int startRowIndex = 0;

	private int maximumRows = 0;

	private int fetchSize = 0;

	private String autoKey;

	//-----------------------------------------------------------------------------------------------------------------
	// constructors and initializers

	BasicSession(final BasicSessionFactory factory) {
		Validators.notNull(factory, "factory");

		this.factory = factory;
		this.transaction = factory.findTransaction(this);
		this.usingGMT = factory.isUsingGMT();
		this.alive = true;
		this.autoKey = "";
		this.lastRowId = null;
		this.parameters = new ArrayList<>();
		this.startRowIndex = 0;
		this.maximumRows = 0;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// methods

	private Connection getConnection() throws SQLException {
		return transaction.getConnection();
	}

	/**
	 * Whether this session uses GMT for datetime values.
	 */
	public final boolean isUsingGMT() {
		return this.usingGMT;
	}

	private boolean isAlive() {
		return this.alive;
	}

	protected final Object getLastRowId() {
		return this.lastRowId;
	}

	/**
	 * @see Session#addParameter(org.xx.armory.db.Parameter)
	 */
	@Override
	public Session addParameter(final Parameter parameter) {
		Validators.notNull(parameter, "parameter");

		this.parameters.add(parameter);
		return this;
	}

	/**
	 * @see Session#clearParameters()
	 */
	@Override
	public Session clearParameters() {
		this.parameters.clear();
		return this;
	}

	/**
	 * @see Session#setStartRowIndex(int)
	 */
	@Override
	public Session setStartRowIndex(final int startRowIndex) {
		this.startRowIndex = startRowIndex;
		return this;
	}

	/**
	 * @see Session#setMaximumRows(int)
	 */
	@Override
	public Session setMaximumRows(final int maximumRows) {
		this.maximumRows = maximumRows;
		return this;
	}

	/**
	 * @see Session#setFetchSize(int)
	 */
	@Override
	public Session setFetchSize(final int fetchSize) {
		Validators.greaterThanOrEqual(fetchSize, "fetchSize", 0);

		this.fetchSize = fetchSize;
		return this;
	}

	/**
	 * @see Session#setAutoKey(String)
	 */
	@Override
	public Session setAutoKey(final String autoKey) {
		this.autoKey = StringUtils.trimToEmpty(autoKey);
		return this;
	}

	/**
	 * @see Session#query(String, org.xx.armory.db.Mapper)
	 */
	@Override
	public <T> List<T> query(final String sql, final Mapper<T> mapper) {
		Validators.notBlank(sql, "sql");
		Validators.notNull(mapper, "mapper");

		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive!");
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);

			// log sql.
			logSql(pair.left, pair.right);

			stmt = getConnection().prepareStatement(pair.left);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			if ( fetchSize > 0 ) {
				stmt.setFetchSize(fetchSize);
			}

			prepareStatement(stmt, pair.right);

			rs = stmt.executeQuery();

			return map(rs, mapper);
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}finally {
			closeQuietly(rs);
			closeQuietly(stmt);
			cleanUp();
		}
	}

	/**
	 * @see Session#querySingle(String, org.xx.armory.db.Mapper)
	 */
	@Override
	public <T> Optional<T> querySingle(final String sql, Mapper<T> mapper) {
		Validators.notBlank(sql, "sql");
		Validators.notNull(mapper, "mapper");

		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive!");
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);

			// log sql.
			logSql(pair.left, pair.right);

			stmt = getConnection().prepareStatement(pair.left);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			stmt.setFetchSize(1);

			prepareStatement(stmt, pair.right);

			rs = stmt.executeQuery();
			return mapSingle(rs, mapper);
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}finally {
			closeQuietly(rs);
			closeQuietly(stmt);
			cleanUp();
		}
	}

	/**
	 * @see Session#update(String)
	 */
	@Override
	public int update(final String sql) {
		Validators.notBlank(sql, "sql");

		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive!");
		}

		PreparedStatement stmt = null;

		try {
			ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);

			// log sql.
			logSql(pair.left, pair.right);

			if ( autoKey.isEmpty() ) {
				stmt = getConnection().prepareStatement(pair.left, Statement.NO_GENERATED_KEYS);
			} else if ( "*".equals(autoKey) ) {
				stmt = getConnection().prepareStatement(pair.left, Statement.RETURN_GENERATED_KEYS);
			} else {
				stmt = getConnection().prepareStatement(pair.left, new String[] {autoKey});
			}

			prepareStatement(stmt, pair.right);

			int ret = stmt.executeUpdate();

			lastRowId = autoKey.isEmpty() ? null : getGeneratedKey(stmt, autoKey);

			return ret;
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}finally {
			closeQuietly(stmt);

			parameters.clear();
		}
	}

	/**
	 * @see Session#queryProc(java.lang.String, org.xx.armory.db.Mapper)
	 */
	@Override
	public <T> List<T> queryProc(final String proc, final Mapper<T> mapper) {
		Validators.notBlank(proc, "proc");
		Validators.notNull(mapper, "mapper");

		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive!");
		}

		CallableStatement stmt = null;
		ResultSet rs = null;

		try {
			ImmutablePair<String, List<Parameter>> pair = prepareProc(proc, true);

			// log sql.
			logSql(pair.left, pair.right);

			stmt = getConnection().prepareCall(pair.left);

			prepareStatement(stmt, pair.right);

			stmt.execute();

			// retrieve out parameters.
			retrieveOutParameters(stmt, pair.getRight());

			// get returned value.
			rs = (ResultSet)pair.getRight().get(0).getValue();

			return map(rs, mapper);
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}finally {
			closeQuietly(rs);
			closeQuietly(stmt);

			cleanUp();
		}
	}

	/**
	 * @see org.xx.armory.db.Session#querySingleProc(java.lang.String, org.xx.armory.db.Mapper)
	 */
	@Override
	public <T> Optional<T> querySingleProc(final String proc, final Mapper<T> mapper) {
		Validators.notBlank(proc, "proc");
		Validators.notNull(mapper, "mapper");

		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive!");
		}

		CallableStatement stmt = null;
		ResultSet rs = null;

		try {
			ImmutablePair<String, List<Parameter>> pair = prepareProc(proc, true);

			// log sql.
			logSql(pair.left, pair.right);

			stmt = getConnection().prepareCall(pair.left);

			prepareStatement(stmt, pair.right);

			stmt.execute();

			// retrieve out parameters.
			retrieveOutParameters(stmt, pair.getRight());

			// get returned value.
			rs = (ResultSet)pair.getRight().get(0).getValue();

			return mapSingle(rs, mapper);
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}finally {
			closeQuietly(rs);
			closeQuietly(stmt);

			cleanUp();
		}
	}

	/**
	 * @see Session#updateProc(String)
	 */
	@Override
	public int updateProc(final String proc) {
		Validators.notBlank(proc, "proc");

		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive!");
		}

		CallableStatement stmt = null;

		try {
			ImmutablePair<String, List<Parameter>> pair = prepareProc(proc, false);

			// log sql.
			logSql(pair.left, pair.right);

			stmt = getConnection().prepareCall(pair.left);

			prepareStatement(stmt, pair.right);

			stmt.execute();

			// retrieve out parameters.
			retrieveOutParameters(stmt, pair.getRight());

			return stmt.getUpdateCount();
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}finally {
			closeQuietly(stmt);
			parameters.clear();
		}
	}

	/**
	 * @see org.xx.armory.db.Session#commit()
	 */
	@Override
	public void commit() {
		if ( isAlive() == false ) {
			throw new IllegalStateException("session is not alive");
		}

		alive = false;

		if ( transaction != null ) {
			if ( transaction.owner() == this ) {
				transaction.commit();
			} else {
				transaction.savepoint();
			}
		}
	}

	/**
	 * @see org.xx.armory.db.Session#getLastRowId(java.lang.Class)
	 */
	@Override
	public <T> T getLastRowId(Class<? extends T> clazz) {
		return clazz.cast(getLastRowId());
	}

	/**
	 * Maps on ResultSet data to a list of objects.
	 *
	 * @param rs the target ResultSet.
	 * @param mapper the {@link org.xx.armory.db.Mapper} object.
	 * @param <T> the object type.
	 * @return the list of objects which maps from the ResultSet.
	 */
	private <T> List<T> map(final ResultSet rs, final Mapper<T> mapper) throws SQLException {
		Validators.notNull(mapper, "mapper");

		if ( rs != null ) {
			ResultSetMetaData rsMeta = rs.getMetaData();
			List<T> ret = new ArrayList<>();
			int i = 0;
			while ( i ++ < startRowIndex ) {
				rs.next();
			}
			i = 0;
			DbRow row = new InnerDbRow(rs, rsMeta);
			while ( rs.next() && (maximumRows == 0 || i ++ < maximumRows) ) {
				T ele = mapper.execute(row);
				if ( ele != null ) {
					ret.add(ele);
				}
			}
			return ret;
		}

		return Collections.emptyList();
	}

	private <T> Optional<T> mapSingle(final ResultSet rs, Mapper<T> mapper) throws SQLException {
		Validators.notNull(mapper, "mapper");

		if ( rs != null ) {
			ResultSetMetaData rsMeta = rs.getMetaData();
			// only fetch single one.
			if ( rs.next() ) {
				return Optional.ofNullable(mapper.execute(new InnerDbRow(rs, rsMeta)));
			}
		}
		return Optional.empty();
	}

	private void cleanUp() {
		startRowIndex = 0;
		maximumRows = 0;
		parameters.clear();
	}

	// do some shutdown operation.
	private void shutdown() {
		// rollback transaction. An owned transaction is rolled back by its close below, which
		// releases the connection even when the rollback fails.
		if ( isAlive() ) {
			alive = false;
			if ( transaction != null && transaction.owner() != this ) {
				transaction.rollback();
			}
		}

		// close transaction.
		if ( transaction != null ) {
			if ( transaction.owner() == this ) {
				transaction.close();
			}
		}

		transaction = null;
	}

	/**
	 * @see org.xx.armory.db.Session#close()
	 */
	@Override
	public void close() {
		shutdown();
		factory.remove(this);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// private methods

	/**
	 * Algorithm to add parameters' value to a {@link PreparedStatement}.
	 *
	 * @param stmt the target statement.
	 * @param parameters the collection of parameters.
	 */
	private void prepareStatement(final PreparedStatement stmt, final List<? extends Parameter> parameters) {
		Validators.notNull(stmt, "stmt");

		try {
			stmt.clearParameters();
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}

		parameters.stream()
				.filter(Objects::nonNull)
				.map(StreamMaps.toIndexed(1))
				// statement parameter indexes start with 1.
				.forEach(ele -> addParameter(stmt, ele.getIndex(), ele.getValue()));
	}

	/**
	 * Converts the SQL text, which has parameter placeholder with name of parameter such as "#user_id#" and "$xxx$", into standard form
	 * which uses "?" instead of parameter placeholder, and transfers "$xxx$" to its literal value.
	 *
	 * @param sql the source SQL text.
	 * @return the pair value, which left part is the converted text, and right part is the parameter list which maps to the placeholder in order.
	 */
	private ImmutablePair<String, List<Parameter>> prepareSQL(String sql) {
		Validators.notBlank(sql, "sql");

		StringBuilder sqlBuilder = new StringBuilder();
		Matcher matcher = PARAMETER_PLACEHOLDER.matcher(sql);
		int pos = 0;
		List<Parameter> plist = new ArrayList<>();

		while ( matcher.find() ) {
			if ( pos < matcher.start() ) {
				sqlBuilder.append(sql.substring(pos, matcher.start()));
			}
			pos = matcher.end();

			String hashName = matcher.group(2);
			String dollarName = matcher.group(4);
			if ( hashName != null && !hashName.isEmpty() ) {
				// is #....# pattern.
				sqlBuilder.append("?");
				Parameter parameter = getParameterByName(hashName, parameters);
				if ( parameter != null ) {
					plist.add(parameter);
					continue;
				}

				throw new DbException("unknown parameter \"" + hashName + "\"");
			}

			if ( dollarName != null && !dollarName.isEmpty() ) {
				// is $....$ pattern.
				Parameter parameter = getParameterByName(dollarName, parameters);
				if ( parameter != null ) {
					sqlBuilder.append(parameter.getValue());
					continue;
				}

				throw new DbException("unknown parameter \"" + dollarName + "\"");
			}

			// should not happen.
			assert false : String.format("matcher: \"%s\" <--> \"%s\".", sql, matcher.group());
		}

		if ( pos < sql.length() ) {
			sqlBuilder.append(sql.substring(pos));
		}

		return ImmutablePair.of(sqlBuilder.toString(), plist);
	}

	/**
	 * Builds the call text of a stored procedure, with one "?" for each parameter.
	 *
	 * @param proc the name of the stored procedure.
	 * @param hasResult whether a result set is returned through a leading out parameter.
	 * @return the pair value, which left part is the call text, and right part is the parameter list which maps to the placeholder in order.
	 */
	private ImmutablePair<String, List<Parameter>> prepareProc(final String proc, final boolean hasResult) {
		Validators.notBlank(proc, "proc");

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("{call ");
		sqlBuilder.append(proc.toUpperCase());
		sqlBuilder.append("(");
		List<Parameter> plist = new ArrayList<>();
		if ( hasResult ) {
			// add first parameter as out parameter for the returned result set.
			plist.add(0, new BasicParameter("_",
											ParameterType.RESULT_SET,
											EnumSet.of(ParameterDirection.OUT),
											MatchType.EXACT,
											null));
		}
		plist.addAll(this.parameters);
		sqlBuilder.append(StringUtils.repeat("?", ", ", plist.size()));
		sqlBuilder.append(")}");
		return ImmutablePair.of(sqlBuilder.toString(), plist);
	}

	private void logSql(final String sql, final List<? extends Parameter> parameters) {
		Validators.notNull(parameters, "parameters");

		if ( log != null && log.isDebugEnabled() ) {
			StringBuilder message = new StringBuilder();
			message.append("\n");
			message.append(String.format("text: %s", sql));
			if ( parameters.size() > 0 ) {
				message.append("\n");
			}
			message.append(parameters.stream()
								   .filter(Objects::nonNull)
								   .map(StreamMaps.toIndexed())
								   .map(ele -> String.format("parameter: %d, %s", ele.getIndex(), ele.getValue()))
								   .collect(Collectors.joining("\n")));
			log.debug(String.format("execute sql: %s", message));
		}
	}

	protected void addParameter(final PreparedStatement stmt, final int index, final Parameter parameter) {
		Validators.notNull(stmt, "stmt");
		Validators.greaterThanOrEqual(index, "index", 1);
		Validators.notNull(parameter, "parameter");

		Object value = parameter.getValue();
		ParameterType pType = parameter.getParameterType();
		int sqlType = toSqlType(pType);
		Set<ParameterDirection> pDir = parameter.getDirections();

		try {
			if ( pDir.contains(ParameterDirection.OUT) ) {
				// out or inout.
				if ( stmt instanceof CallableStatement == false ) {
					if ( log.isWarnEnabled() ) {
						log.warn("statement does not support out parameter[" + index + "]");
					}
					return;
				}

				((CallableStatement)stmt).registerOutParameter(index, sqlType);

				if ( pDir.contains(ParameterDirection.IN) == false ) {
					return;
				}
			}

			// now parameter is in or inout.
			if ( value == null ) {
				stmt.setNull(index, sqlType);
				return;
			}

			switch ( pType ) {
				case STRING:
					stmt.setString(index, value.toString());
					break;
				case INTEGER:
					stmt.setLong(index, ((Number)value).longValue());
					break;
				case DECIMAL:
					stmt.setBigDecimal(index, (BigDecimal) value);
					break;
				case DATETIME:
				case START_DATE:
				case START_MONTH:
				case START_YEAR:
				case END_DATE:
				case END_MONTH:
				case END_YEAR:
					// is java.util.Date.
					stmt.setTimestamp(index, new Timestamp(((Date) value).getTime()));
					break;
				case DOUBLE:
					stmt.setDouble(index, ((Number) value).doubleValue());
					break;
				case BOOLEAN:
					stmt.setBigDecimal(index, ((Boolean)value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO);
					break;
				case RESULT_SET:
					break;
				case BINARY:
					stmt.setBlob(index, new ByteArrayInputStream((byte[]) parameter.getValue()));
					break;
				default:
					throw new IllegalArgumentException("illegal parameter type: " + pType);
			}
		}catch ( SQLException ex ) {
			throw new DbException(ex);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// package access methods

	int toSqlType(final ParameterType pType) {
		switch ( pType ) {
			case STRING:
				return Types.VARCHAR;
			case INTEGER:
				return Types.BIGINT;
			case DECIMAL:
				return Types.DECIMAL;
			case DATETIME:
			case START_DATE:
			case START_MONTH:
			case START_YEAR:
			case END_DATE:
			case END_MONTH:
			case END_YEAR:
				return Types.TIMESTAMP;
			case DOUBLE:
				return Types.DOUBLE;
			case BOOLEAN:
				return Types.BIGINT;
			case BINARY:
				return Types.BLOB;
			case RESULT_SET:
				return Types.REF_CURSOR;
		}
		throw new IllegalArgumentException("invalid argument \"pType\": " + pType);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// inner classes

	private static final class InnerDbRow implements DbRow {
		private final ResultSet rs;
		private final ResultSetMetaData rsMeta;
		private final int columnCount;

		InnerDbRow(final ResultSet rs, final ResultSetMetaData rsMeta) {
			Validators.notNull(rs, "rs");
			this.rs = rs;
			this.rsMeta = rsMeta;
			try {
				this.columnCount = this.rsMeta.getColumnCount();
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getString(int)
		 */
		@Override
		public String getString(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				if ( rsMeta.getColumnType(index + 1) == Types.CLOB ) {
					Clob clob = rs.getClob(index + 1);
					return rs.wasNull() ? null : clobToString(clob);
				}else {
					String str = rs.getString(index + 1);
					return rs.wasNull() ? null : str;
				}
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getInteger(int)
		 */
		@Override
		public Integer getInteger(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				int i = rs.getInt(index + 1);
				return rs.wasNull() ? null : Integer.valueOf(i);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getLong(int)
		 */
		@Override
		public Long getLong(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				long l = rs.getLong(index + 1);
				return rs.wasNull() ? null : Long.valueOf(l);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getDecimal(int)
		 */
		@Override
		public BigDecimal getDecimal(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				return rs.getBigDecimal(index + 1);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getDouble(int)
		 */
		@Override
		public Double getDouble(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				double d = rs.getDouble(index + 1);
				return rs.wasNull() ? null : Double.valueOf(d);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getDate(int)
		 */
		@Override
		public Date getDate(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				Date d = rs.getTimestamp(index + 1);
				return rs.wasNull() ? null : d;
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getBoolean(int)
		 */
		@Override
		public Boolean getBoolean(int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				boolean b = rs.getBoolean(index + 1);
				return rs.wasNull() ? null : Boolean.valueOf(b);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getBinary(int)
		 */
		@Override
		public byte[] getBinary(int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				return rs.getBytes(index + 1);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		/**
		 * @see DbRow#getObject(int)
		 */
		@Override
		public Object getObject(final int index) {
			Validators.validIndex(index, "index");

			if ( index >= columnCount ) {
				return null;
			}
			try {
				return rs.getObject(index + 1);
			}catch ( SQLException ex ) {
				throw new DbException(ex);
			}
		}

		@Override
		public int length() {
			return columnCount;
		}
	}
}
