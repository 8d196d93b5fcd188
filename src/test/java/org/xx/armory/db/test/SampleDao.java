package org.xx.armory.db.test;

import java.math.BigDecimal;
import java.util.List;

import org.xx.armory.db.AbstractDao;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.Session;

/**
 * Each query opens its own session and closes it in a finally block, so the session is released
 * even when the query throws.
 */
public final class SampleDao extends AbstractDao {

	/**
	 * Query all sample items.
	 *
	 * @return Sample items.
	 */
	public List<Sample> queryAll() {
		Parameter paramName = getSessionFactory().newParameter("name").setValue("aa").build();
		StringBuilder sql = new StringBuilder();
		// The #name# placeholder is filled from the parameter registered under the same name on
		// the session.
		sql.append("SELECT * FROM SAMPLES WHERE NAME = #name#");
		Session session = getSessionFactory().newSession();
		try {
			return session.addParameter(paramName).query(sql.toString(), new SampleMapper());
		} finally {
			closeQuietly(session);
		}
	}

	/**
	 * Query sample item by id.
	 *
	 * @param id Sample id.
	 * @return Sample item, or {@code null} if not found.
	 */
	public Sample queryById(int id) {
		Parameter paramId = getSessionFactory().newParameter("id").setValue(id).build();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM SAMPLES WHERE ID = #id#");
		Session session = getSessionFactory().newSession();
		try {
			// An empty result becomes null. Callers must check for null, not catch an exception.
			return session.addParameter(paramId).querySingle(sql.toString(), new SampleMapper()).orElse(null);
		} finally {
			closeQuietly(session);
		}
	}

	/**
	 * Query the count of items by id.
	 *
	 * @param id Sample id.
	 * @return Count of sample items, or 0 if none.
	 */
	public int queryCount(int id) {
		Parameter paramId = getSessionFactory().newParameter("id").setValue(id).build();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM SAMPLES WHERE ID = #id#");
		Session session = getSessionFactory().newSession();
		try {
			// orElse supplies 0 when querySingle yields an empty result, so this method never
			// returns null.
			return session.addParameter(paramId).querySingle(sql.toString(), Mapper.INT).orElse(0);
		} finally {
			closeQuietly(session);
		}
	}

	/**
	 * Query the sum of prices of items by id.
	 *
	 * @param id Sample id.
	 * @return Sum of prices, or zero if none.
	 */
	public BigDecimal querySum(int id) {
		Parameter paramId = getSessionFactory().newParameter("id").setValue(id).build();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT SUM(PRICE) FROM SAMPLES WHERE ID = #id#");
		Session session = getSessionFactory().newSession();
		try {
			// orElse supplies BigDecimal.ZERO when querySingle yields nothing, so callers get no
			// null back.
			return session.addParameter(paramId).querySingle(sql.toString(), Mapper.DECIMAL).orElse(BigDecimal.ZERO);
		} finally {
			closeQuietly(session);
		}
	}

}
