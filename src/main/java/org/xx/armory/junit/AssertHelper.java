/*
 * Compares objects field by field through reflection for JUnit tests, without calling their equals
 * methods at the top level. assertObjectEquals walks the fields declared by the expected object's
 * class and checks each one with a JUnit assertion suited to its type. assertObjectArrayEquals
 * sends each pair of array elements into the same routine through a ComparisonCriteria subclass.
 * Failures surface as AssertionError.
 */
package org.xx.armory.junit;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.internal.ComparisonCriteria;
import org.xx.armory.commons.Validators;

/**
 * 测试断言工具类。
 */
public final class AssertHelper {

	/** 对象比较标准。 */
	private static class ObjectComparisonCriteria extends ComparisonCriteria {
		/** 创建实例。 */
		public ObjectComparisonCriteria() {

		}

		/**
		 * JUnit's array walk calls this for each element pair, so elements are compared by their
		 * fields rather than by equals.
		 */
		@Override
		protected void assertElementsEqual(Object expected, Object actual) {
			assertObjectEquals(expected, actual);
		}
	}

	/** 构造函数。 */
	private AssertHelper() {

	}

	/**
	 * 判断数值是否相等。
	 *
	 * @param expected   期望的数值
	 * @param actual     实际数值
	 */
	public static void assertNumberEquals(long expected, Number actual) {
		// A null actual gets its own message because longValue cannot be called on it. Otherwise
		// both sides become long, so a Double of 3.9 compares as 3.
		if (actual == null)
			throw new AssertionError("expected " + expected + ", but null found");

		Assert.assertEquals(expected, actual.longValue());
	}

	/**
	 * 断言比较两个对象的值是否相等。
	 *
	 * @param expected   期望的对象
	 * @param actual     实际对象
	 */
	public static void assertObjectEquals(Object expected, Object actual) {
		assertObjectEquals("", expected, actual);
	}

	/**
	 * 断言比较两个对象的值是否相等。
	 *
	 * @param message    失败时的提示信息
	 * @param expected   期望的对象
	 * @param actual     实际对象
	 */
	public static void assertObjectEquals(String message, Object expected, Object actual) {
		// Two nulls pass. A null expected with a non-null actual fails, and so does the reverse,
		// before any field is read.
		if (expected == null) {
			Assert.assertNull(actual);
			return;
		}
		else
			Assert.assertNotNull(actual);

		// Only fields declared by expected's own class are checked, not inherited ones. actual
		// must be an instance of that class, or the Field getters throw IllegalArgumentException.
		for (Field field : expected.getClass().getDeclaredFields())
			assertFieldEquals(message, field, expected, actual);
	}

	/** 断言比较字段值是否相等。 */
	private static void assertFieldEquals(String message, Field field, Object expected, Object actual) {
		Validators.notNull(field, "field");
		// This is needed to read private fields. Without it the read raises
		// IllegalAccessException, which the catch below turns into an AssertionError.
		field.setAccessible(true);

		// With message "case" and field f2 this yields case mismatched field "f2". An empty
		// message still leaves a leading space.
		String pmessage = StringUtils.trimToEmpty(message) + " ";
		pmessage += "mismatched field \"" + field.getName() + "\"";

		Class<?> ftype = field.getType();

		try {
			// Primitive fields are read with their typed getters. char, byte, short and int values
			// widen to long for assertEquals.
			if (ftype.equals(char.class)) {
				Assert.assertEquals(pmessage, field.getChar(expected), field.getChar(actual));
			}
			else if (ftype.equals(byte.class)) {
				Assert.assertEquals(pmessage, field.getByte(expected), field.getByte(actual));
			}
			else if (ftype.equals(short.class)) {
				Assert.assertEquals(pmessage, field.getShort(expected), field.getShort(actual));
			}
			else if (ftype.equals(int.class)) {
				Assert.assertEquals(pmessage, field.getInt(expected), field.getInt(actual));
			}
			else if (ftype.equals(long.class)) {
				Assert.assertEquals(pmessage, field.getLong(expected), field.getLong(actual));
			}
			else if (ftype.equals(float.class)) {
				// Floats pass within 0.0001 of each other, so 0.10005f against 0.1f passes.
				// Doubles use the tighter 1e-07.
				Assert.assertEquals(pmessage, field.getFloat(expected), field.getFloat(actual), 0.0001f);
			}
			else if (ftype.equals(double.class)) {
				Assert.assertEquals(pmessage, field.getDouble(expected), field.getDouble(actual), 1e-07);
			}
			else if (ftype.equals(boolean.class)) {
				boolean bv = field.getBoolean(expected);

				if (bv)
					Assert.assertTrue(pmessage, field.getBoolean(actual));
				else
					Assert.assertFalse(pmessage, field.getBoolean(actual));
			}
			else if (ftype.isArray()) {
				// Primitive arrays need their own casts because a char[] or int[] is not an
				// Object[]. Every other component type is cast to Object[] and compared element by
				// element with equals.
				Class<?> etype = ftype.getComponentType();

				if (etype.equals(char.class)) {
					Assert.assertArrayEquals(pmessage, (char[]) field.get(expected), (char[]) field.get(actual));
				}
				else if (etype.equals(byte.class)) {
					Assert.assertArrayEquals(pmessage, (byte[]) field.get(expected), (byte[]) field.get(actual));
				}
				else if (etype.equals(short.class)) {
					Assert.assertArrayEquals(pmessage, (short[]) field.get(expected), (short[]) field.get(actual));
				}
				else if (etype.equals(int.class)) {
					Assert.assertArrayEquals(pmessage, (int[]) field.get(expected), (int[]) field.get(actual));
				}
				else if (etype.equals(long.class)) {
					Assert.assertArrayEquals(pmessage, (long[]) field.get(expected), (long[]) field.get(actual));
				}
				else if (etype.equals(float.class)) {
					Assert.assertArrayEquals(pmessage, (float[]) field.get(expected), (float[]) field.get(actual), 0.0001f);
				}
				else if (etype.equals(double.class)) {
					Assert.assertArrayEquals(pmessage, (double[]) field.get(expected), (double[]) field.get(actual), 1e-07);
				}
				else if (etype.equals(boolean.class)) {
					// 不支持布尔数组比较
				}
				else {
					Assert.assertArrayEquals(pmessage, (Object[]) field.get(expected), (Object[]) field.get(actual));
				}
			}
			else {
				// Reference fields, nested objects included, are compared with equals and are not
				// walked field by field.
				Assert.assertEquals(pmessage, field.get(expected), field.get(actual));
			}
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError("cannot get field \"" + field.getName() + "\"", ex);
		}
	}

	/**
	 * 断言两个对象数组比较是否相等。
	 *
	 * @param expecteds   期望的对象数组
	 * @param actuals     实际对象数组
	 */
	public static void assertObjectArrayEquals(Object[] expecteds, Object[] actuals) {
		assertObjectArrayEquals("", expecteds, actuals);
	}

	/**
	 * 断言两个对象数组比较是否相等。
	 *
	 * @param message     失败时的提示信息
	 * @param expecteds   期望的对象数组
	 * @param actuals     实际对象数组
	 */
	public static void assertObjectArrayEquals(String message, Object[] expecteds, Object[] actuals) {
		// JUnit's ComparisonCriteria reports a null array or a length mismatch itself. It passes
		// each element pair to assertElementsEqual above.
		new ObjectComparisonCriteria().arrayEquals(message, expecteds, actuals);
	}
}
