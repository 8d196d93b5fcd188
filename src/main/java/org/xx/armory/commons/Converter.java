package org.xx.armory.commons;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 该类包含一系列执行类型转换、格式转换的静态方法。
 */
public final class Converter {

	/**
	 * 不可构造此对象。
	 */
	private Converter() {
		// Fires only with assertions enabled; private access alone already blocks outside
		// construction.
		assert false;
	}
	
	/**
	 * 格式化字符串格式，符合RFC822标准。
	 */
	private static final String RFC822_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	
	/**
	 * 格式化字符串格式，符合ISO8601标准。
	 */
	private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";
	
	/**
	 * 以斜杠分隔的日期格式。
	 */
	private static final String S_DATE_FORMAT = "yyyy/M/d";
	
	/**
	 * 以连字符分隔的日期格式。
	 */
	private static final String G_DATE_FORMAT = "yyyy-M-d";
	
	/**
	 * 支持的日期格式。
	 */
	private static final String[] DATE_FORMATS =
	    { RFC822_FORMAT, ISO8601_FORMAT, S_DATE_FORMAT, G_DATE_FORMAT };

	/**
	 * 遍历所有已知格式转换数据到{@link Date}对象。
	 * 
	 * @param s
	 *          字符串时间，支持两种格式，毫秒时间或相应格式时间。
	 * @return
	 *          在指定字串{@code s}表示的已知时间；如果字串为{@code null}、空串或无法转换，则返回{@code null}。
	 *          目前支持的格式有：
	 *          <ul>
	 *            <li>毫秒时间字串表示</li>
	 *            <li>RFC822标准的时间和日期</li>
	 *            <li>ISO8601标准的时间和日期</li>
	 *            <li>{@code yyyy/M/d}和{@code yyyy-M-d}格式的日期</li>
	 *          </ul>
	 */
	public static Date parseDate(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		// Long.MIN_VALUE marks "not a number", so that exact value written as text is never read
		// as milliseconds and goes on to the formats.
		long ts = NumberUtils.toLong(s, Long.MIN_VALUE);
		if (ts != Long.MIN_VALUE) {
			return new Date(ts);
		}
		// Formats are tried in order and the first successful parse wins; parsing uses English
		// names (RFC822 days and months) and the default time zone and may stop before the end of s.
		for (String fmt : DATE_FORMATS) {
			// A new formatter for each attempt, since SimpleDateFormat keeps mutable state.
			DateFormat sdf = new SimpleDateFormat(fmt, Locale.ENGLISH);
			try {
				return sdf.parse(s);
			} catch (ParseException ex) {
				continue;
			}
		}
		return null;
	}

	/**
	 * 将UNIX时间戳转换成 Java 对象。
	 * 
	 * @param n
	 *          转换来源，可能为{@code null}。
	 * @return
	 *          转换后的对象，如果参数为{@code null}则为{@code null}。
	 */
	public static Date toDate(Number n) {
		if (n == null) {
			return null;
		}
		return new Date(n.longValue());
	}
	
	/**
	 * 格式化字节数组为HEX字串。
	 * 
	 * @param b 
	 *          待转换的字节数组。
	 * @return 
	 *          生成的字串，逐个字节顺序输出小写形式16进制，不会有任何空白字符。
	 */
	public static String formatHexString(byte[] b) {
	    if (b == null || b.length == 0) return "";
	    StringBuilder sb = new StringBuilder();
	    for (byte bb : b) {
	      // Negative bytes format as unsigned, e.g. {0x0A, -1} gives "0aff".
	      sb.append(String.format("%02x", bb));
	    }
	    return sb.toString();
	}
	
	/**
	 * 将长整形数值转换为4字节整形。
	 * 
	 * <p>
	 * 这个方法不会原样返回也不会抛出异常，它会通过
	 * {@link Integer#MAX_VALUE}和{@link Integer#MIN_VALUE}
	 * 表示溢出和负溢出。
	 * 
	 * @param l
	 *          转换来源。
	 * @return
	 *          转换得到的整数。
	 */
	public static int truncToInt(long l) {
		// Out-of-range values clamp, e.g. 3_000_000_000L gives Integer.MAX_VALUE.
		if (l > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		if (l < Integer.MIN_VALUE)
			return Integer.MIN_VALUE;
		// Within range the mask gives the same value as a plain cast.
		return (int) (l & 0xffffffffL);
	}

	/**
	 * 将长整形转换成1字节整数，与{@link #truncToInt}类似。
	 * 
	 * @param l
	 *          转换来源。
	 * @return
	 *          转换得到的1字节整数。
	 */
	public static int truncToByte(long l) {
		if (l > Byte.MAX_VALUE)
			return Byte.MAX_VALUE;
		if (l < Byte.MIN_VALUE)
			return Byte.MIN_VALUE;
		// Returns an int in -128..127; e.g. 200 gives 127, and -5 stays -5.
		return (byte) (l & 0xffL);
	}

	/**
	 * 通过16进制表示来初始化字节数组。支持大写、小写两种输入。
	 * 例如，DA FF D8 10 编码成16进制串 "daffd810"，转换回时，将同样为4个字节的字节数组。
	 * 
	 * @param hex 
	 *          十六进制字串，可能为空串或{@code null}。
	 * @return 
	 *          转换生成的字节数组
	 */
	public static byte[] toBytes(String hex) {
	    if (hex == null) return new byte[0];
	    // Non-hex characters are dropped, so "DA FF" and "daff" both give the bytes DA FF.
	    StringBuilder sb = new StringBuilder(hex.length());
	    for (int i = 0; i < hex.length(); i++) {
  	    char ch = Character.toLowerCase(hex.charAt(i));
  	    if ((ch >= '0' && ch <= '9')) {
  	      sb.append(ch);
  	    } else if ((ch >= 'a' && ch <= 'f')) {
  	      sb.append(ch);
  	    }
	    }
	    // An odd digit count leaves the last digit unused, e.g. "abc" gives the single byte AB.
	    byte[] ret = new byte[sb.length() / 2];
	    for (int i = 0, j = 0; i < sb.length() - 1; i+=2) {
        char ch1 = sb.charAt(i);
        char ch2 = sb.charAt(i + 1);
        int b = ch1 >= '0' && ch1 <= '9' ? ch1 - '0' : ch1 - 'a' + 10;
        b = b << 4;
        b += ch2 >= '0' && ch2 <= '9' ? + ch2 - '0' : ch2 - 'a' + 10;
        ret[j++] = (byte) b;
	    }
	    return ret;
	}

	/**
	 * 将数组转换为一个只读列表。
	 * 
	 * @param <T>
	 *          数组元素类型。
	 * @param items
	 *          待转换的数组。
	 * @return
	 *          包含同样数组元素的只读列表。
	 */
	public static final <T> List<T> toList(final T[] items) {
		if (items == null) {
			return Collections.unmodifiableList(new ArrayList<T>(0));
		} else {
			// The list is a fixed-size view of items, so later writes to the array show through
			// it.
			return Collections.unmodifiableList(Arrays.asList(items));
		}
	}
	
	/**
	 * 将IN参数转换为可重用列表(clone)。
	 * 
	 * @param <T> 
	 *          集合元素类型。
	 * @param items 
	 *          IN参数
	 * @return 
	 *          返回一个非{@code null}列表。
	 */
	public static final <T> List<T> toList(final Iterable<? extends T> items) {
    // Builds an independent, modifiable copy; null gives an empty list.
    List<T> lst = new ArrayList<>(0);
    if (items != null) {
      for (T item : items) {
        lst.add(item);
      }
    }
    return lst;
	}
	
	/**
	 * 将数值集合转换成字节数组。
	 * 
	 * @param c 
	 *          转换源集合，可能为{@code null}或空集合({@code empty collection})。
	 * @return 
	 *          永远返回非{@code null}字节数组。
	 */
	public static byte[] toByteArray(Collection<? extends Number> c) {
	  if (c == null || c.size() == 0) {
	    return new byte[0];
	  }
	  byte ret[] = new byte[c.size()];
	  int i = 0;
	  for (Number n : c) {
	    // Null elements become 0; byteValue narrows, e.g. 300 becomes 44.
	    ret[i++] = (n == null ? 0 : n.byteValue());
	  }
	  return ret;
	}
	
	/**
	 * 将数值集合转换内整数数组。
	 * 
	 * @param c 
	 *          转换源集合，可能为{@code null}或空集合({@code empty collection})。
	 * @return 
	 *          永远返回非{@code null}整数数组。
	 */
	public static int[] toIntegerArray(Collection<? extends Number> c) {
	  if (c == null || c.size() == 0) {
	    return new int[0];
	  }
	  int ret[] = new int[c.size()];
	  int i = 0;
	  for (Number n : c) {
	    // Null elements become 0; intValue narrows, e.g. 3_000_000_000L becomes -1294967296.
	    ret[i++] = (n == null ? 0 : n.intValue());
	  }
	  return ret;
	}
	
	/**
	 * 将数值集合转换成长整数数组。
	 * 
	 * @param c 
	 *          转换源集合，可能为{@code null}或空集合({@code empty collection})。
	 * @return 
	 *          永远返回非{@code null}长整数数组。
	 */
	public static long[] toLongArray(Collection<? extends Number> c) {
	  if (c == null || c.size() == 0) {
	    return new long[0];
	  }
	  long ret[] = new long[c.size()];
	  int i = 0;
	  for (Number n : c) {
	    // Null elements become 0.
	    ret[i++] = (n == null ? 0 : n.longValue());
	  }
	  return ret;
	}
	
	/**
	 * 将数值集合转换成浮点数组。
	 * 
	 * @param c 
	 *          转换源集合，可能为{@code null}或空集合({@code empty collection})。
	 * @return 
	 *          永远返回非{@code null}浮点数组。
	 */
	public static double[] toDoubleArray(Collection<? extends Number> c) {
	  if (c == null || c.size() == 0) {
	    return new double[0];
	  }
	  double ret[] = new double[c.size()];
	  int i = 0;
	  for (Number n : c) {
	    // Null elements become 0.0.
	    ret[i++] = (n == null ? 0 : n.doubleValue());
	  }
	  return ret;
	}
	
	/**
	 * 将字符串数组转换为整数数组。
	 * 转换过程中将忽略对象之外的空白字符，其它非数字字符将抛出异常。
	 * 
	 * @param s 
	 *          转换来源。
	 * @return 
	 *          转换后的整数数组。
	 */
	public static int[] toIntArray(String[] s) {
	  if (s == null || s.length == 0) {
	    return new int[0];
	  }
	  int[] ret = new int[s.length];
	  for (int i = 0; i < s.length; i++) {
	    // A null element throws NullPointerException and non-numeric text throws
	    // NumberFormatException; " 12 " parses as 12.
	    ret[i] = Integer.parseInt(s[i].trim());
	  }
	  return ret;
	}
	
	/**
	 * 将一个整数型的常数转换成枚举。
	 * 
	 * <p>
	 * 枚举必须带有枚举值（{@link ValueEnum#value()}），一般无枚举值的枚举不建议使用。
	 * 
	 * @param vtclass 
	 *          待转换成的枚举类型。
	 * @param evi 
	 *          待转换的枚举值，一般为数据库中的常量表示。
	 * @return 
	 *          返回所期望的枚举常量。
	 *          如果找不到指定的枚举值则返回 {@code null}。。
	 * @throws ClassCastException 
	 *          如果不是指定类的常量。
	 */
	public static <VT extends Enum<?> & ValueEnum> 
	VT toValueEnum(Class<VT> vtclass, int evi) {
	  // Returns null when no constant has the value evi; the cast passes null through.
	  return vtclass.cast(toValueEnum(vtclass.getEnumConstants(), evi));
	}
	
	/**
	 * 将一个数值常数常数转换成枚举值。
	 * 
	 * @see #toValueEnum(Class, int)
	 */
	public static <VT extends Enum<?> & ValueEnum> 
	VT toValueEnum(Class<VT> vtclass, Number n) {
	  return n == null ? null : 
	    vtclass.cast(toValueEnum(vtclass.getEnumConstants(), n.intValue()));
	}
	
	/**
	 * 将一个数值和枚举常量集合转换成枚举值。
	 * 
	 * @param constants 
	 *          枚举常量。
	 * @param evi 
	 *          枚举值。
	 * @return 
	 *          枚举值对应的常量，如果不能找到枚举值，则返回 {@code null}。
	 * @throws NullPointerException
	 *          永远不会抛出此异常。
	 */
	public static Object toValueEnum(Object[] constants, int evi) {
	  if (constants == null) {
	    return null;
	  }
	  for(Object v : constants) {
	    // Entries that are not ValueEnum are skipped; the first constant with a matching value
	    // wins.
	    if (v instanceof ValueEnum && ((ValueEnum) v).value() == evi) {
	      return v;
	    }
	  }
	  return null;
	}
	
	/**
	 * 拼接枚举常量中的数值。多个数值是由逗号隔开，如果只有一个参数，则不加逗号。
	 * 如下：
	 * 
	 * <pre>
	 * joinEnums(new T[0]); // 抛出异常
	 * joinEnums(null);     // 抛出异常
	 * joinEnums(a, b)      // a.value() + "," + b.value()
	 * </pre>
	 * 
	 * @param enums 
	 *          枚举数组，不可为空。
	 * @return 
	 *          返回将所有指定枚举的值按逗号拼接成{@link String}字串。
	 * @throws NullPointerException
	 *          当参数为{@code null}时。
	 * @throws IllegalArgumentException
	 *          当枚举数组的大小为0时。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Enum<T> & ValueEnum> String 
	joinEnums(final T[] enums) {
	  if (enums == null) {
	    throw new NullPointerException();
	  }
	  if (enums.length == 0) {
	    throw new IllegalArgumentException("enums");
	  }
	  StringBuilder sb = new StringBuilder();
	  boolean first = true;
	  // E.g. constants with values 1 and 3 give "1,3".
	  for (T t : enums) {
	    if (!first) {
	      sb.append(",");
	    }
	    sb.append(t.value());
	    first = false;
	  }
	  return sb.toString();
	}
	
	/**
	 * 拼接枚举常量中的数值。多个数值是由逗号隔开，如果只有一个参数，则不加逗号。
	 * 
	 * @see #joinEnums(Enum[])
	 */
	@SafeVarargs
	public static <T extends Enum<T> & ValueEnum> String 
	joinEnums(T first, T... others) {
	  return joinEnums(",", first, others);
	}
	
	/**
	 * 拼接枚举常量中的数值。多个数值是由参数{@code sep}拼接。
	 * 
	 * @see #joinEnums(Enum[])
	 */
	@SafeVarargs
	public static <T extends Enum<T> & ValueEnum> String 
	joinEnums(String sep, T first, T... others) {
	  StringBuilder sb = new StringBuilder();
	  // A null first throws NullPointerException; a null others array adds nothing.
	  sb.append(first.value());
	  if (others != null) {
  	  for (T t : others) {
  	    sb.append(sep);
  	    sb.append(t.value());
  	  }
	  }
	  return sb.toString();
	}
	
	/**
	 * Java Bean简单属性的单例容器。
	 */
	private static class BeanInfoHolder {
		/**
		 * 类的属性读取方法缓存，key为类的全名字符串，
		 * 值为属性读取方法字串集合。
		 */
		private static Map<String, Collection<String>> INSTANCE = new ConcurrentHashMap<>();
	}

	/**
	 * 从指定的类中提取属性访问方法，如果该类使用了继承，则还会从基类和实现接口中提取属性访问方法。
	 * 提取到的内容已经被自动缓存。
	 * 
	 * @param clazz 
	 *          属性方法访问的对象类。
	 * @return 
	 *          返回属性访问方法名称集合。
	 */
	private static Collection<String> getAllPropertyReaders(Class<?> clazz) {
	  if (clazz == null) {
	    throw new NullPointerException("clazz");
	  }
		final String className = clazz.getName();
		// Results are cached by class name, so the method scan runs once per name.
		Collection<String> methods = BeanInfoHolder.INSTANCE.get(className);
		if (methods == null) {
			methods = new HashSet<>();
			// getMethods returns public methods only, including inherited and interface ones.
			final Method[] allMethods = clazz.getMethods();
			for (Method m : allMethods) {
				// 跳过有参数的方法。
				final Class<?> paramTypes[] = m.getParameterTypes();
				if (paramTypes != null && paramTypes.length != 0) {
					continue;
				}
				// 跳过Object的getClass方法。
				if ("getClass".equals(m.getName())) {
					continue;
				}
				final String mName = m.getName();
				// Requires an uppercase letter after the prefix: "getName" qualifies, while "get"
				// and "getter" do not.
				if (mName.startsWith("get") &&
				    mName.length() > 3 && Character.isUpperCase(mName.charAt(3))) {
					methods.add(mName);
				}
				// Methods prefixed with "is" count only when they return boolean or Boolean.
				if (mName.startsWith("is") &&
				    mName.length() > 2 && Character.isUpperCase(mName.charAt(2)) &&
				    (boolean.class.equals(m.getReturnType()) || Boolean.class.equals(m.getReturnType()))) {
					methods.add(mName);
				}
			}
			BeanInfoHolder.INSTANCE.put(className, methods);
		}
		return methods;
	}

	/**
	 * 将给定的对象进行基础类型属性转换成 Map。支持基本类型转换。
	 * 
	 * @param obj 
	 *          要转换的基础对象。
	 * @return 
	 *          返回 Map 集合。
	 */
	public static Map<String, Object> toMap(Object obj) {
		final MapBuilder<String, Object> mb = new MapBuilder<>();
		if (obj != null) {
			final Class<?> clazz = obj.getClass();
			final Collection<String> methodNames 
			  = getAllPropertyReaders(clazz);
			for (String methodName : methodNames) {
				Method m;
				try {
					m = clazz.getMethod(methodName);
					String pname;
					if (methodName.startsWith("get")) {
						// Lowercases only the first letter after the prefix: getUserName gives
						// userName, and getURL gives uRL.
						pname = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
					} else if (methodName.startsWith("is")) {
						pname = Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
					} else {
						assert false;/* should not be here */
						continue;
					}
					// Needed to invoke a public method declared in a non-public class.
					m.setAccessible(true);
					mb.put(pname, m.invoke(obj));
				} catch (ReflectiveOperationException ex) {
					// 因为是查找该方法并调用方法，所以可能执行失败。
					ex.printStackTrace();
				}
			}
		}
		return mb.buildTreeMap();
	}
	
	/**
	 * 给字串两端添加默认引号({@code ", U+0022 quotation mark}，码位为{@code 34})，
	 * 这里也不会检测参数{@code s}的两端是否已经有引号。
	 *
	 * @param s 
	 *          待操作的字串。
	 * @return 
	 *          将结果输出。
	 */
	public static String quote(String s) {
		return quote(s, '"');
	}
	
	/**
	 * 给字串两端添加引号，这里仅仅只是添加，并不会检测
	 * 是否有相应的匹配。
	 * 
	 * @param s 
	 *          待操作的字串，可以为{@code null}。
	 * @param q 
	 *          要为该字串添加的引号。
	 * @return 
	 *          输出字符串。
	 */
	public static String quote(String s, char q) {
		final StringBuilder sb 
		  = new StringBuilder(s == null ? 2 : s.length() + 2);
		sb.append(q);
		// Null and empty s both yield just the two quote characters.
		if (s != null && s.length() > 0) {
			sb.append(s);
		}
		sb.append(q);
		return sb.toString();
	}
	
	/**
	 * 取得一个给定长整型数据。
	 * 
	 * <p>
	 * 若原始数值转换失败，则会返回默认值({@code defaultValue})。
	 * 
	 * @param obj 
	 *          待转换的对象。
	 * @return 
	 *          转换结果。
	 */
	public static long toLong(Object obj, long defaultValue) {
		if (obj == null)
			return defaultValue;
		// Numbers narrow via longValue, e.g. 3.9 gives 3; a Date gives epoch milliseconds.
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		if (obj instanceof Date) {
			return ((Date) obj).getTime();
		}
		try {
			// Any other object is parsed from its trimmed toString; failure returns defaultValue.
			return Long.valueOf(obj.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
	
	/**
	 * 取得一个给定的整形数据。
	 * 
	 * <p>
	 * 若原始数值转换失败，则会返回默认值({@code defaultValue})。
	 * 
	 * @param obj 
	 *          待转换的对象。
	 * @return 
	 *          转换结果。
	 */
	public static int toInt(Object obj, int defaultValue) {
		if (obj == null)
			return defaultValue;
		// Numbers narrow via intValue; a Date falls through to string parsing and yields
		// defaultValue.
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		try {
			return Integer.valueOf(obj.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
	
	/**
	 * 给定一个名称，返回该名称的驼峰样风格。
	 * 
	 * <p>
	 * 下划线和连字符将被移除，其后的字符转换为大写，其它字符保持不变。
	 * 
	 * <p>
	 * 例如，"some_name-with-hyphen-"将会被转换成"someNameWithHyphen"。
	 * @param name 
	 *          输入字符串。
	 * @return 
	 *          返回输入字符串的驼峰样风格。如果参数为空白，则输出为空串。
	 */
	public static String camel(String name) {
		if (StringUtils.isBlank(name))
			return "";
		StringBuilder buf = new StringBuilder();
		boolean u = false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Runs of separators collapse into one uppercase switch, e.g. "a__b" gives "aB"; a
			// leading "_id" gives "Id", and trailing separators vanish.
			if (ch == '-' || ch == '_') {
				u = true;
			} else {
				if (u)
					ch = Character.toUpperCase(ch);
				buf.append(ch);
				u = false;
			}
		}
		return buf.toString();
	}
	
}
