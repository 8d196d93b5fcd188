package org.xx.armory.commons;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class MiscUtils {

	private MiscUtils()
	{
		// This only trips with assertions enabled. The private constructor is what blocks outside
		// instantiation.
		assert false;
	}

	@SafeVarargs
	public static String concat(String first, String... others)
	{
		// Null parts are skipped, so concat(null, (String[]) null) gives "".
		if (others == null) {
			return first != null ? first : "";
		}

		// Presizes the builder to the exact total length so it never has to grow.
		int l = (first != null ? first.length() : 0);
		for (String s : others) {
			l += (s != null ? s.length() : 0);
		}

		StringBuilder sb = new StringBuilder(l);
		if (first != null) {
			sb.append(first);
		}
		for (String s : others) {
			if (s != null) {
				sb.append(s);
			}
		}

		return sb.toString();
	}

	static final Pattern SPLIT_PATTERN = Pattern.compile(",", Pattern.LITERAL);

	public static Collection<String> split(String s)
	{
		if (s == null) {
			return Collections.emptyList();
		}

		// " a, ,b," yields [a, b], because parts are trimmed and empty ones dropped.
		String[] ss = SPLIT_PATTERN.split(s);
		ArrayList<String> ret = new ArrayList<>(ss.length);
		for (String part : ss) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				ret.add(trimmed);
			}
		}

		return ret;
	}

	/**
	 * Closes the given {@link AutoCloseable} quietly. No exception will be thrown even if
	 * an {@link Exception} occurs.
	 *
	 * @param closable The {@link AutoCloseable} object.
	 */
	public static void closeQuietly(AutoCloseable closable)
	{
		if (closable == null) {
			return;
		}
		// Catches every Exception, including unchecked ones.
		try {
			closable.close();
		}
		catch (Exception ex) {
			/* ignore */
		}
	}

	/**
	 * Closes the given {@link Connection} quietly. No exception will be thrown even if
	 * an {@link SQLException} occurs.
	 *
	 * @param connection The {@link AutoCloseable} object.
	 */
	public static void closeQuietly(Connection connection)
	{
		// Java picks this overload over the AutoCloseable one for Connection arguments. Only
		// SQLException is swallowed; runtime exceptions still propagate.
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		}
		catch (SQLException ex) {
			/* ignore */
		}
	}

	/**
	 * Closes the given {@link Statement} quietly. No exception will be thrown even if an
	 * {@link SQLException} occurs.
	 *
	 * @param statement The {@link AutoCloseable} object.
	 */
	public static void closeQuietly(Statement statement)
	{
		// Like the Connection overload, this swallows only SQLException.
		if (statement == null) {
			return;
		}
		try {
			statement.close();
		}
		catch (SQLException ex) {
			/* ignore */
		}
	}

	/**
	 * Closes the given {@link ResultSet} quietly. No exception will be thrown even if an
	 * {@link SQLException} occurs.
	 *
	 * @param rs The {@link AutoCloseable} object.
	 */
	public static void closeQuietly(ResultSet rs)
	{
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		}
		catch (SQLException ex) {
			/* ignore */
		}
	}

	/**
	 * Reads the bytes from the input stream.
	 *
	 * @param stream The input stream.
	 * @param maxSize The maximum size; not checked.
	 * @return The bytes read from the stream.
	 * @throws IOException
	 */
	public static byte[] read(InputStream stream, long maxSize) throws IOException
	{
		// The input stream is never closed here, so the caller keeps ownership of it.
		if (stream == null) {
			return (new byte[0]);
		}

		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		int BUFFER_SIZE = 1024; // buffer for 1K data at each time
		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			// Copies chunks of up to 1K until read returns -1. A read may return fewer bytes than
			// the buffer holds.
			for (int rl = stream.read(buffer); rl != -1; rl =
				stream.read(buffer)) {
				ostream.write(buffer, 0, rl);
			}
		}
		finally {
			try {
				ostream.close();
			}
			catch (IOException ex) {
				/* ignore */
			}
		}

		return ostream.toByteArray();
	}

	/**
	 * Reads the bytes from the input stream.
	 *
	 * @param stream The input stream.
	 * @return The bytes read from the stream.
	 * @throws IOException
	 */
	public static byte[] read(InputStream stream) throws IOException
	{
		return read(stream, -1);
	}

	/**
	 * Reads all characters from the input stream and returns them as {@link String}.
	 *
	 * @param stream The input stream. Maybe <code>null</code>.
	 * @return The result characters.
	 * @throws IOException
	 */
	public static String readString(InputStream stream) throws IOException
	{
		return readString(stream, "UTF-8");
	}

	/**
	 * Reads all characters from the input stream and returns them as {@link String}.
	 *
	 * @param stream The input stream. Maybe <code>null</code>.
	 * @param charsetName The charset name used to read the stream.
	 * @return The result characters.
	 * @throws IOException
	 */
	public static String readString(InputStream stream, String charsetName)
		throws IOException
	{
		if (stream == null) {
			return "";
		}

		int BUFFER_SIZE = 1024; 
		char[] buffer = new char[BUFFER_SIZE];
		StringBuilder sb = new StringBuilder();

		// The reader wraps the caller's stream but is not closed, which leaves the stream open.
		Reader r = new BufferedReader(new InputStreamReader(stream, charsetName));
		for (int rl = r.read(buffer); rl != -1; rl = r.read(buffer)) {
			sb.append(buffer, 0, rl);
		}

		return sb.toString();
	}

	/**
	 * Reads all characters from the reader and returns them as {@link String}.
	 *
	 * @param r The reader. Maybe <code>null</code>.
	 * @return The result characters.
	 * @throws IOException
	 */
	public static String readString(Reader r) throws IOException
	{
		if (r == null) {
			return "";
		}

		int BUFFER_SIZE = 1024; // buffer for 1K chars at each time
		char[] buffer = new char[BUFFER_SIZE];
		StringBuilder sb = new StringBuilder();

		for (int rl = r.read(buffer); rl != -1; rl = r.read(buffer)) {
			sb.append(buffer, 0, rl);
		}

		return sb.toString();
	}

	/**
	 * Create new set containing all entries of the two collections.
	 *
	 * @param <V> The entry type.
	 * @param c1 The collection 1.
	 * @param c2 The collection 2.
	 * @return The result set.
	 */
	public static final <V> Set<? super V> merge(Collection<? extends V> c1,
		Collection<? extends V> c2)
	{
		// The LinkedHashSet keeps c1's order followed by new elements from c2. A duplicate appears
		// once, at its first position.
		Set<V> ret = new LinkedHashSet<>();
		if (c1 != null) {
			ret.addAll(c1);
		}
		if (c2 != null) {
			ret.addAll(c2);
		}

		return ret;
	}

	/**
	 * Merges the get/is methods' return values of the passed objects into a map. The key
	 * is the camel case form of the method name.
	 *
	 * @param entities The objects that would be examined.
	 * @return The result properties map.
	 */
	public static Map<String, Object> merge(Object... entities)
	{
		Map<String, Object> ret = new HashMap<>();
		if (entities == null) {
			return Collections.unmodifiableMap(ret);
		}

		for (Object entity : entities) {
			if (entity == null) {
				continue;
			}

			// getMethods returns only public methods, including inherited ones.
			Class<?> bclass = entity.getClass();
			Method[] methods = bclass.getMethods();

			for (Method m : methods) {
				// Skip static methods.
				if ((m.getModifiers() & Modifier.STATIC) != 0) {
					continue;
				}

				// Check the parameter count to find 0 parameter method.
				if (m.getParameterTypes().length != 0) {
					continue;
				}

				String mname = m.getName();
				// Skip dumb 'get' and 'is'
				if ("get".equals(mname) || "is".equals(mname)
					|| "getClass".equals(mname)) {
					continue;
				}

				// Interpolates the property key string.
				String pname = null;
				// Only the first letter after the prefix is lowercased: "getFooBar" -> "fooBar",
				// "isOpen" -> "open", "getURL" -> "uRL".
				if (mname.startsWith("get")) {
					if (mname.length() > 4) {
						pname = mname.substring(3, 4).toLowerCase()
							+ mname.substring(4);
					}
					else {
						pname = mname.substring(3, 4).toLowerCase();
					}
				}
				else if (mname.startsWith("is")) {
					if (mname.length() > 3) {
						pname = mname.substring(2, 3).toLowerCase()
							+ mname.substring(3);
					}
					else {
						pname = mname.substring(2, 3).toLowerCase();
					}
				}
				else {
					continue;
				}

				m.setAccessible(true);
				try {
					// A property found on a later entity overwrites the same key from an earlier
					// one.
					ret.put(pname, m.invoke(entity));
				}
				catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException ex) {
					/* Properties that cannot be read are skipped. */
				}
			}
		}

		return Collections.unmodifiableMap(ret);
	}

	/**
	 * Copies all fields with {@link Field#setAccessible(boolean)} enabled.
	 *
	 * @param <T> The object type.
	 * @param clazz The class type.
	 * @param src The source object.
	 * @param dst The destination object that would be copied to.
	 * @throws ClassOperationException
	 */
	public static final <T> void copyTo(Class<? super T> clazz, T src, T dst)
	{
		Validators.notNull(clazz, "clazz");
		Validators.notNull(src, "src");
		Validators.notNull(dst, "dst");

		// Only instance fields declared by clazz itself are copied; superclass and static fields are
		// not.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if ((field.getModifiers() & Modifier.STATIC) != 0) {
				continue;
			}
			field.setAccessible(true);

			Class<?> ftype = field.getType();

			try {
				if (ftype.equals(char.class)) {
					field.setChar(dst, field.getChar(src));
				}
				else if (ftype.equals(byte.class)) {
					field.setByte(dst, field.getByte(src));
				}
				else if (ftype.equals(short.class)) {
					field.setShort(dst, field.getShort(src));
				}
				else if (ftype.equals(int.class)) {
					field.setInt(dst, field.getInt(src));
				}
				else if (ftype.equals(long.class)) {
					field.setLong(dst, field.getLong(src));
				}
				else if (ftype.equals(float.class)) {
					field.setFloat(dst, field.getFloat(src));
				}
				else if (ftype.equals(double.class)) {
					field.setDouble(dst, field.getDouble(src));
				}
				else if (ftype.equals(boolean.class)) {
					field.setBoolean(dst, field.getBoolean(src));
				}
				else {
					Object svalue = field.get(src);
					Object value;
					// Primitive arrays are copied into new arrays, so dst does not share them with
					// src. Object arrays are still shared.
					if (svalue instanceof char[]) {
						value =
							Arrays.copyOf(
								(char[]) svalue,
								((char[]) svalue).length);
					}
					else if (svalue instanceof byte[]) {
						value =
							Arrays.copyOf(
								(byte[]) svalue,
								((byte[]) svalue).length);
					}
					else if (svalue instanceof short[]) {
						value =
							Arrays.copyOf(
								(short[]) svalue,
								((short[]) svalue).length);
					}
					else if (svalue instanceof int[]) {
						value =
							Arrays.copyOf(
								(int[]) svalue,
								((int[]) svalue).length);
					}
					else if (svalue instanceof long[]) {
						value =
							Arrays.copyOf(
								(long[]) svalue,
								((long[]) svalue).length);
					}
					else if (svalue instanceof float[]) {
						value =
							Arrays.copyOf(
								(float[]) svalue,
								((float[]) svalue).length);
					}
					else if (svalue instanceof double[]) {
						value =
							Arrays.copyOf(
								(double[]) svalue,
								((double[]) svalue).length);
					}
					else if (svalue instanceof boolean[]) {
						value =
							Arrays.copyOf(
								(boolean[]) svalue,
								((boolean[]) svalue).length);
					}
					else {
						/*
						 * Other values are copied by reference.
						 */
						value = svalue;
					}

					field.set(dst, value);
				}
			}
			catch (IllegalArgumentException | IllegalAccessException ex) {
				// Fields copied before the failure stay written to dst.
				throw new ClassOperationException("Cannot copy fields", clazz, ex);
			}
		}
	}

	private static final Pattern HASH_NORM_FILTER =
		Pattern.compile("[/*%=+-]");

	/**
	 * Gains a unique hash value of the array.
	 * <p>
	 * The hash byte value depends on how many elements in the array and the order of
	 * elements.
	 */
	public static byte[] uniqueHashBytes(Object... srcs)
	{
		Validators.notNull(srcs, "srcs");

		int r = 17;
		for (Object src : srcs) {
			// This is an order-sensitive polynomial, and int overflow wraps. [] gives 17 and
			// [null] gives 17*31 = 527. [a, b] differs from [b, a] unless the hashes collide.
			r = r * 31 + (src == null ? 0 : src.hashCode());
		}
		return CryptographicUtils.hash(r);
	}

	/**
	 * Gains a unique hash string of the array.
	 * <p>
	 * The hash value would be different if the count of the array elements of the
	 * parameters or the element sequence are different.
	 * <p>
	 * The hash value string would be the 6 characters starting at index 2 of the base64
	 * encoding result, and would be further normalized: <code>"/*%=+-"</code> would be
	 * replaced with "_".
	 */
	public static String uniqueHash(Object... srcs)
	{
		// The encoded hash must have at least 8 characters. Base64 output can contain '+', '/' and
		// '=', and these become '_'.
		return HASH_NORM_FILTER
			.matcher(Base64.getEncoder().encodeToString(uniqueHashBytes(srcs)).substring(
				2,
				8))
			.replaceAll("_");
	}

	/**
	 * Clones a string array.
	 *
	 * @param src The source array.
	 * @return The result.
	 */
	public static String[] clone(String[] src)
	{
		if (src == null) {
			return new String[0];
		}

		// This is a shallow copy. A null source gives an empty array, not null.
		String[] ret = new String[src.length];
		for (int i = 0; i < src.length; i++) {
			ret[i] = src[i];
		}

		return ret;
	}

	@FunctionalInterface
	public interface PredicateThrowsException<T> {

		boolean test(T t) throws Exception;
	}

	@FunctionalInterface
	public interface FunctionThrowsException<T, R> {

		R apply(T t) throws Exception;
	}

	@FunctionalInterface
	public interface UnaryOperatorThrowsException<T> {

		T apply(T t) throws Exception;
	}

	@FunctionalInterface
	public interface SupplierThrowsException<T> {

		T get() throws Exception;
	}

	@FunctionalInterface
	public interface ConsumerThrowsException<T> {

		void accept(T t) throws Exception;
	}

	@FunctionalInterface
	public interface RunnableThrowsException {

		void run() throws Exception;
	}

	/**
	 * This class is private, so callers cannot catch it by type. Catch RuntimeException and read
	 * getCause() to get the original exception.
	 */
	private static class SuppressedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SuppressedException(Throwable ex)
		{
			super(ex);
		}
	}

	/**
	 * Wraps a {@link RunnableThrowsException} to {@link Runnable} that all exceptions
	 * thrown would be suppressed as {@link SuppressedException} and further be thrown.
	 */
	public static Runnable noThrow(RunnableThrowsException r)
	{
		Validators.notNull(r, "r");
		return () -> {
			try {
				r.run();
			}
			catch (Exception ex) {
				// Unchecked exceptions are wrapped as well, since the catch takes every Exception.
				throw new SuppressedException(ex);
			}
		};
	}

	/**
	 * Wraps a {@link ConsumerThrowsException} to {@link Consumer} that all exceptions
	 * thrown would be suppressed as {@link SuppressedException} and further be thrown.
	 */
	public static <T> Consumer<T> noThrow(ConsumerThrowsException<T> c)
	{
		return p -> {
			try {
				c.accept(p);
			}
			catch (Exception ex) {
				throw new SuppressedException(ex);
			}
		};
	}

	/**
	 * Wraps a {@link SupplierThrowsException} to {@link Supplier} that all exceptions
	 * thrown would be suppressed as {@link SuppressedException} and further be thrown.
	 */
	public static <T> Supplier<T> noThrow(SupplierThrowsException<T> s)
	{
		return () -> {
			try {
				return s.get();
			}
			catch (Exception ex) {
				throw new SuppressedException(ex);
			}
		};
	}

	/**
	 * Wraps a {@link UnaryOperatorThrowsException} to {@link UnaryOperator} that all
	 * exceptions thrown would be suppressed as {@link SuppressedException} and further be
	 * thrown.
	 */
	public static <T> UnaryOperator<T> noThrow(UnaryOperatorThrowsException<T> u)
	{
		return p -> {
			try {
				return u.apply(p);
			}
			catch (Exception ex) {
				throw new SuppressedException(ex);
			}
		};
	}

	/**
	 * Wraps a {@link FunctionThrowsException} to {@link Function} that all exceptions
	 * thrown would be suppressed as {@link SuppressedException} and further be thrown.
	 */
	public static <T, R> Function<T, R> noThrow(FunctionThrowsException<T, R> f)
	{
		return p -> {
			try {
				return f.apply(p);
			}
			catch (Exception ex) {
				throw new SuppressedException(ex);
			}
		};
	}

	/**
	 * Wraps a {@link PredicateThrowsException} to {@link Predicate} that all exceptions
	 * thrown would be suppressed as {@link SuppressedException} and further be thrown.
	 */
	public static <T> Predicate<T> noThrow(PredicateThrowsException<T> d)
	{
		return p -> {
			try {
				return d.test(p);
			}
			catch (Exception ex) {
				throw new SuppressedException(ex);
			}
		};
	}

	/**
	 * Compare whether 2 strings are equal (including both null).
	 */
	public static boolean stringEquals(String s1, String s2)
	{
		return s1 != null ? s1.equals(s2) : s2 == null;
	}

	/**
	 * Compare whether 2 strings are equal (including both null) without case
	 * sensitivity.
	 */
	public static boolean stringEqualsIgnoreCase(String s1, String s2)
	{
		return s1 != null ? s1.equalsIgnoreCase(s2) : s2 == null;
	}

	/**
	 * Removes all characters that are not digital characters (0-9, +, ',', -, .).
	 */
	public static String removeNonDigit(String s)
	{
		// Inside the character class, "+-." is the range '+' to '.'. That range keeps '+', ',',
		// '-' and '.' along with the digits: "$1,234.5" -> "1,234.5".
		return (s == null ? "" : StringUtils.removePattern(s, "[^\\d+-.]"));
	}

	/**
	 * Tests whether the given big decimal value is zero.
	 */
	public static boolean isZero(BigDecimal d)
	{
		Validators.notNull(d, "d");

		// compareTo ignores scale, so 0.00 counts as zero; equals would not treat it as zero.
		return d.compareTo(BigDecimal.ZERO) == 0;
	}

	@SafeVarargs
	public static <T extends Enum<T>> Set<T> extendEnumSet(
		Class<T> clazz, Set<T> src, T... newElements)
	{
		Validators.notNull(clazz, "clazz");

		// EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence noneOf for
		// empty input. The result is always a new set, and src is not changed.
		Set<T> ret =
			(src != null && !src.isEmpty()) ? EnumSet.copyOf(src)
				: EnumSet.noneOf(clazz);
		if (newElements != null) {
			for (T newElement : newElements) {
				if (newElement != null) {
					ret.add(newElement);
				}
			}
		}

		return ret;
	}

	/**
	 * Tries to cast the object to certain subtype. If the object cannot be cast into the
	 * type, then <code>null</code> would be returned.
	 *
	 * @param <T> The subtype.
	 * @param t The object that would be tested and cast.
	 * @param clazz The expected subtype class.
	 * @return The object cast as expected subtype or null if cannot.
	 * @throws NullPointerException If <code>clazz</code> is <code>null</code>.
	 */
	public static <T> T tryCast(Object t, Class<T> clazz)
	{
		Validators.notNull(clazz, "clazz");

		if (t != null) {
			// A null t and an incompatible type both yield null.
			if (clazz.isAssignableFrom(t.getClass())) {
				return clazz.cast(t);
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the root cause's message of the throwable if the actual throwable exists,
	 * or <code>""</code> if <code>null</code> passed in.
	 *
	 * @param t The throwable causing the return. Maybe <code>null</code>.
	 * @return The message result.
	 */
	public static String getRootCauseMessage(Throwable t)
	{
		if (t != null) {
			// Finds the root cause exception of the received exception.
			while (t.getCause() != null) {
				t = t.getCause();
			}

			String ret = t.getLocalizedMessage();
			// Falls back to toString when the root cause has no message.
			return (ret != null ? ret.trim() : t.toString());
		}
		else {
			return "";
		}
	}
}
