/*
 * Holds one named, typed SQL parameter and converts every value it receives, at construction or
 * through setValue, into the Java form its ParameterType calls for. normalizeValue does all the
 * conversion. Date types become a Date, and truncDate moves that date to a period boundary.
 * Strings get LIKE wildcards from addWildChars unless the match is EXACT. Numbers and booleans are
 * parsed, and binary and result-set values are kept or dropped to null.
 */
package org.xx.armory.db.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;

/** Basic implementation of the {@link Parameter} interface.
 *
 * @see BasicParameterBuilder
 */
final class BasicParameter implements Parameter {
    private final static String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss Z";
    /**
     * Matches each literal percent sign so addWildChars can double it before adding its own
     * wildcards.
     */
    private final static Pattern PERCENT_SYMBOL = Pattern.compile("%");

    private String name;
    private ParameterType type;
    private Set<ParameterDirection> directions;
    private MatchType match;
    private Object value;

    /**
     * Validators rejects a null type or match and a blank name, and the stored name is trimmed.
     * EnumSet.copyOf rejects an empty directions collection unless it is itself an EnumSet.
     */
    BasicParameter(String name, ParameterType type, Set<ParameterDirection> directions, MatchType match, Object value) {
        Validators.notNull(type, "type");
        Validators.notNull(match, "match");

        this.name = Validators.notBlank(name, "name").trim();
        this.type = type;
        this.match = match;
        this.directions = EnumSet.copyOf(directions);
        // Must stay after the type and match assignments, because normalizeValue reads both
        // fields.
        this.value = normalizeValue(value);
    }

    /**
     * Null becomes the empty string, and anything else becomes its toString without surrounding
     * whitespace, so parsing never sees padding.
     */
    private static String trimValue(Object v) {
        return null != v ? StringUtils.trimToEmpty(v.toString()) : "";
    }

    /**
     * Doubles each existing percent sign, then adds wildcards by match type: 'ab%c' with
     * STARTS_WITH gives 'ab%%c%', and 'x' with ENDS_WITH gives '%x'. EXACT falls to the default
     * branch and throws, so normalizeValue never sends it here.
     */
    private static String addWildChars(String s, MatchType type) {
        if (s == null) {
            s = "";
        }
        StringBuilder buf = new StringBuilder(PERCENT_SYMBOL.matcher(s).replaceAll("%%"));
        switch (type) {
            case STARTS_WITH:
                buf.append("%");
                break;
            case ENDS_WITH:
                buf.insert(0, "%");
                break;
            case CONTAINS:
                // An empty string gets a single '%' rather than '%%', which is the form this
                // method gives a literal percent sign.
                if (buf.length() != 0) {
                    buf.insert(0, "%");
                }
                buf.append("%");
                break;
            default:
                throw new IllegalArgumentException("illegal match type: " + type);
        }

        return buf.toString();
    }

    /**
     * DATETIME values pass through unchanged. Every other date type is moved to a boundary of its
     * year, month or day in the default time zone. A null d gets DateTimeUtils.minValue() for
     * start types and maxValue() for end types.
     */
    private static Date truncDate(Date d, ParameterType type) {
        if (type == ParameterType.DATETIME) {
            return d;
        }
        if (d == null) {
            switch (type) {
                case START_YEAR:
                case START_MONTH:
                case START_DATE:
                    return DateTimeUtils.minValue();
                case END_YEAR:
                case END_MONTH:
                case END_DATE:
                    return DateTimeUtils.maxValue();
                default:
                    throw new IllegalArgumentException("illegal type: " + type);
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Converts to the JVM default zone first, so the boundaries are those of local time.
        if (!c.getTimeZone().equals(TimeZone.getDefault())) {
            c = DateTimeUtils.toLocal(c);
        }

        // Calendar.MONTH is zero-based, so END_YEAR passes 11 with day 31, and END_MONTH takes its
        // last day from daysOfMonth of the converted year and month.
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH);
        switch (type) {
            case START_YEAR:
                return DateTimeUtils.copy(c, -1, 0, 1, 0, 0, 0).getTime();
            case START_MONTH:
                return DateTimeUtils.copy(c, -1, -1, 1, 0, 0, 0).getTime();
            case START_DATE:
                return DateTimeUtils.copy(c, -1, -1, -1, 0, 0, 0).getTime();
            case END_YEAR:
                return DateTimeUtils.copy(c, -1, 11, 31, 23, 59, 59, 999).getTime();
            case END_MONTH:
                return DateTimeUtils.copy(c, -1, -1, DateTimeUtils.daysOfMonth(year, month), 23, 59, 59, 999).getTime();
            case END_DATE:
                return DateTimeUtils.copy(c, -1, -1, -1, 23, 59, 59, 999).getTime();
            default:
                throw new IllegalArgumentException("illegal type: " + type);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ParameterType getParameterType() {
        return type;
    }

    @Override
    public Set<ParameterDirection> getDirections() {
        return Collections.unmodifiableSet(directions);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    /**
     * True only for a non-null value whose string form is empty, such as an EXACT STRING parameter
     * given null, which normalizeValue turns into ''.
     */
    @Override
    public boolean isEmpty() {
        return value != null && String.valueOf(value).isEmpty();
    }

    @Override
    public void setValue(Object value) {
        this.value = normalizeValue(value);
    }

    /**
     * Null stays null for every type except STRING, where it becomes '' and still gets wildcards,
     * so CONTAINS with null yields '%'.
     */
    private Object normalizeValue(Object value) {
        Date d;

        if (value == null) {
            if (type != ParameterType.STRING) {
                // allow to null.
                return null;
            }
            value = "";
        }

        switch (type) {
            case START_YEAR:
            case START_MONTH:
            case START_DATE:
            case END_YEAR:
            case END_MONTH:
            case END_DATE:
            case DATETIME:
                // Accepts a Date, a Calendar, a Number through Converter.toDate, or trimmed text
                // through Converter.parseDate. Any other object, or a conversion that gives null,
                // leaves the value null rather than an open bound.
                if (value instanceof Date) {
                    d = (Date) value;
                } else if (value instanceof Calendar) {
                    d = ((Calendar) value).getTime();
                } else if (value instanceof Number) {
                    d = Converter.toDate((Number) value);
                } else if (value instanceof String) {
                    d = Converter.parseDate(trimValue(value));
                } else {
                    d = null;
                }
                return d != null ? truncDate(d, type) : null;
            case STRING:
                String s = value.toString();
                return match == MatchType.EXACT ? s : addWildChars(s, match);
            // Numbers are truncated by longValue, so 12.9 becomes 12. Text goes through
            // NumberUtils.toLong, which gives 0 for text it cannot parse, such as 'abc' or '12.5'.
            case INTEGER:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                } else {
                    return NumberUtils.toLong(trimValue(value));
                }
            // Unlike INTEGER, text that NumberUtils.isNumber rejects becomes null instead of zero.
            case DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                } else if (value instanceof BigInteger) {
                    return new BigDecimal((BigInteger) value);
                } else {
                    s = trimValue(value);
                    return NumberUtils.isNumber(s) ? new BigDecimal(s) : null;
                }
            case DOUBLE:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                } else {
                    return NumberUtils.toDouble(value.toString());
                }
            // Any non-zero number is true. Text goes to BooleanUtils.toBoolean, which reads words
            // such as 'true', 'yes' and 'on' as true and anything else as false.
            case BOOLEAN:
                if (value instanceof Number) {
                    return ((Number) value).longValue() != 0;
                } else if (value instanceof Boolean) {
                    return value;
                } else {
                    return BooleanUtils.toBoolean(trimValue(value));
                }
            case BINARY:
                return value instanceof byte[] ? value : null;
            case RESULT_SET:
                return value instanceof ResultSet ? value : null;
            default:
                assert false : "unknown type: " + type;
                return null;
        }
    }

    /**
     * Gives '[name] TYPE, directions, value' for an input parameter and leaves out the value
     * otherwise. Dates use ISO8601_FORMAT, strings are quoted, and byte arrays show their length
     * and up to their first four bytes in hex.
     */
    @Override
    public String toString() {
        String sv; // string represent of value object.

        Object v = getValue();
        if (v == null) {
            sv = "<null>";
        } else if (v instanceof Date) {
            sv = DateFormatUtils.format((Date) v, ISO8601_FORMAT);
        } else if (v instanceof Calendar) {
            sv = DateFormatUtils.format((Calendar) v, ISO8601_FORMAT);
        } else if (v instanceof byte[]) {
            byte[] bv = (byte[]) getValue();
            if (bv.length > 0) {
                sv = String.format("bytes[%d]{0x%s}", bv.length, Converter.formatHexString(ArrayUtils.subarray(bv, 0, 4)));
            } else {
                sv = "bytes[0]";
            }
        } else if (v instanceof CharSequence) {
            sv = '"' + v.toString() + '"';
        } else {
            sv = v.toString();
        }

        Set<ParameterDirection> dirs = getDirections();
        if (dirs.contains(ParameterDirection.IN)) {
            return String.format("[%s] %s, %s, %s", getName(), getParameterType(), getDirections(), sv);
        } else {
            return String.format("[%s] %s, %s", getName(), getParameterType(), getDirections());
        }
    }
}
