/*
 * Turns one DbRow into a value, and Session query methods take one Mapper per call. The static
 * helpers read column 0 with the matching typed getter. The constants wrap those helpers as
 * ready-made mappers for single-column results. OBJECTS copies every column into an array.
 */
package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 将通过一条SQL返回的一行数据映射成JavaBean的抽象接口。
 *
 * @see ManyToOneMapper
 */
@SuppressWarnings("NullableProblems")
@FunctionalInterface
public interface Mapper<T>
{
	static String toStr(DbRow row)
	{
		return row.getString(0);
	}

	static Long toLong(DbRow row)
	{
		return row.getLong(0);
	}

	static Integer toInt(DbRow row)
	{
		return row.getInteger(0);
	}

	static Double toDouble(DbRow row)
	{
		return row.getDouble(0);
	}

	static BigDecimal toDecimal(DbRow row)
	{
		return row.getDecimal(0);
	}

	static Date toDate(DbRow row)
	{
		return row.getDate(0);
	}

	static Boolean toBool(DbRow row)
	{
		return row.getBoolean(0);
	}

	static byte[] toBinary(DbRow row)
	{
		return row.getBinary(0);
	}

	static Object[] toObjects(DbRow row)
	{
		// The array is sized from length(), so column i lands at index i; a row with zero columns
		// gives an empty array.
		Object[] ret = new Object[row.length()];
		for (int i = 0; i < ret.length; ++i)
		{
			ret[i] = row.getObject(i);
		}
		return ret;
	}

	/**
	 * This is the single abstract method, so a lambda or a method reference such as Mapper::toLong
	 * can be passed wherever a Mapper is expected.
	 */
	T execute(DbRow row);

	/**
	 * These constants hold no fields, so unlike a ManyToOneMapper they can be reused across
	 * queries.
	 */
	Mapper<Integer> INT = new Mapper<Integer>()
	{
		@Override
		public Integer execute(DbRow row)
		{
			return toInt(row);
		}
	};

	Mapper<String> STRING = new Mapper<String>()
	{
		@Override
		public String execute(DbRow row)
		{
			return toStr(row);
		}
	};

	Mapper<Long> LONG = new Mapper<Long>()
	{
		@Override
		public Long execute(DbRow row)
		{
			return toLong(row);
		}
	};

	Mapper<Double> DOUBLE = new Mapper<Double>()
	{
		@Override
		public Double execute(DbRow row)
		{
			return toDouble(row);
		}
	};

	Mapper<BigDecimal> DECIMAL = new Mapper<BigDecimal>()
	{
		@Override
		public BigDecimal execute(DbRow row)
		{
			return toDecimal(row);
		}
	};

	Mapper<Date> DATE = new Mapper<Date>()
	{
		@Override
		public Date execute(DbRow row)
		{
			return toDate(row);
		}
	};

	Mapper<Boolean> BOOL = new Mapper<Boolean>()
	{
		@Override
		public Boolean execute(DbRow row)
		{
			return toBool(row);
		}
	};

	Mapper<byte[]> BINARY = new Mapper<byte[]>()
	{
		@Override
		public byte[] execute(DbRow row)
		{
			return toBinary(row);
		}
	};

	Mapper<Object[]> OBJECTS = new Mapper<Object[]>()
	{
		@Override
		public Object[] execute(DbRow row)
		{
			return toObjects(row);
		}
	};
}
