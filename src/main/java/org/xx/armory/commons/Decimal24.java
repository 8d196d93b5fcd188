/*
 * A mutable Number that wraps a BigDecimal. The of factories build instances, and add, subtract,
 * multiply and divide replace the held value in place and return this, so calls chain and every
 * holder of the same instance sees each change. Rounding, to 24 significant digits with HALF_EVEN,
 * happens only in divide(BigDecimal); the other operations keep full precision. The int and long
 * multiply and divide overloads turn 10, 100, 1000 and 10000 into decimal-point shifts instead of
 * arithmetic.
 */
package org.xx.armory.commons;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * 提供{@code decimal}类型的支持。
 */
@SuppressWarnings("unused")
public final class Decimal24 extends Number
{

    private static final long        serialVersionUID = 1L;

    /**
     * Applied only in divide(BigDecimal): 1 divided by 3 gives 0.333333333333333333333333, with 24
     * threes.
     */
    private final static MathContext CONTEXT          = new MathContext(24, RoundingMode.HALF_EVEN);

    /**
     * Never null after construction, because the constructor maps null to zero; reassigned by
     * every arithmetic method.
     */
    private BigDecimal               value;

    private Decimal24(BigDecimal value)
    {

        // of((BigDecimal)null) therefore yields zero rather than failing.
        this.value = (value != null) ? value : BigDecimal.ZERO;
    }

    @Override
    public double doubleValue()
    {

        return value.doubleValue();
    }

    @Override
    public float floatValue()
    {

        return value.floatValue();
    }

    @Override
    public int intValue()
    {

        // BigDecimal narrowing truncates the fraction, and on overflow it keeps only the low-order
        // bits.
        return value.intValue();
    }

    @Override
    public long longValue()
    {

        return value.longValue();
    }

    public final BigDecimal decimalValue()
    {
        
        // Returns the held BigDecimal itself. BigDecimal is immutable, so later arithmetic on this
        // object swaps the reference and does not alter what was returned.
        return value;
    }

    // 创建一个decimal对象。
    public static Decimal24 of(BigDecimal value)
    {

        return new Decimal24(value);
    }

    // 创建一个decimal对象。
    public static Decimal24 of(String value)
    {

        // Blank input is rejected by Validators.notBlank, and surrounding spaces are trimmed
        // before parsing, so " 1.5 " parses while "1,5" throws NumberFormatException.
        return new Decimal24(new BigDecimal(Validators.notBlank(value, "value").trim()));
    }

    // 创建一个decimal对象。
    public static Decimal24 of(int value)
    {

        return new Decimal24(BigDecimal.valueOf(value));
    }

    // 创建一个decimal对象。
    public static Decimal24 of(long value)
    {

        return new Decimal24(BigDecimal.valueOf(value));
    }

    // 创建一个decimal对象。
    public static Decimal24 of(double value)
    {

        // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes exactly 0.1, and
        // 1e10 keeps scale -9 and prints as 1.0E+10.
        return new Decimal24(BigDecimal.valueOf(value));
    }

    // 创建一个decimal对象。
    public static Decimal24 of(float value)
    {

        // The float is widened to double first, so 0.1f becomes 0.10000000149011612.
        return new Decimal24(BigDecimal.valueOf(value));
    }

    // 加
    public final Decimal24 add(BigDecimal value)
    {

        if (value != null) {
            // A null argument leaves the value unchanged instead of throwing.
            this.value = this.value.add(value);
        }
        return this;
    }

    // 加
    public final Decimal24 add(Decimal24 value)
    {

        if (value != null) {
            this.value = this.value.add(value.value);
        }
        return this;
    }

    // 加
    public final Decimal24 add(int value)
    {

        this.value = this.value.add(BigDecimal.valueOf(value));
        return this;
    }

    // 加
    public final Decimal24 add(long value)
    {

        this.value = this.value.add(BigDecimal.valueOf(value));
        return this;
    }

    // 加
    public final Decimal24 add(float value)
    {

        this.value = this.value.add(BigDecimal.valueOf(value));
        return this;
    }

    // 加
    public final Decimal24 add(double value)
    {

        this.value = this.value.add(BigDecimal.valueOf(value));
        return this;
    }

    // 减
    public final Decimal24 subtract(BigDecimal value)
    {

        if (value != null) {
            this.value = this.value.subtract(value);
        }
        return this;
    }

    // 减
    public final Decimal24 subtract(Decimal24 value)
    {

        if (value != null) {
            this.value = this.value.subtract(value.value);
        }
        return this;
    }

    // 减
    public final Decimal24 subtract(int value)
    {

        this.value = this.value.subtract(BigDecimal.valueOf(value));
        return this;
    }

    // 减
    public final Decimal24 subtract(long value)
    {

        this.value = this.value.subtract(BigDecimal.valueOf(value));
        return this;
    }

    // 减
    public final Decimal24 subtract(float value)
    {

        this.value = this.value.subtract(BigDecimal.valueOf(value));
        return this;
    }

    // 减
    public final Decimal24 subtract(double value)
    {

        this.value = this.value.subtract(BigDecimal.valueOf(value));
        return this;
    }

    // 乘
    public final Decimal24 multiply(BigDecimal value)
    {

        if (value != null) {
            this.value = this.value.multiply(value);
        }
        return this;
    }

    // 乘
    public final Decimal24 multiply(Decimal24 value)
    {

        // A null Decimal24 throws NullPointerException here, while a null BigDecimal passed to
        // multiply(BigDecimal) is ignored.
        return multiply(value.value);
    }

    // 乘
    public final Decimal24 multiply(int value)
    {

        // 1 leaves the value as it is, the four powers of ten shift the point exactly, and any
        // other factor goes through BigDecimal multiplication. Example: 1.5 times 100 gives 150
        // with scale max(1 - 2, 0) = 0.
        if (value != 1) {
            if (value == 10) {
                this.value = this.value.movePointRight(1);
            } else if (value == 100) {
                this.value = this.value.movePointRight(2);
            } else if (value == 1000) {
                this.value = this.value.movePointRight(3);
            } else if (value == 10000) {
                this.value = this.value.movePointRight(4);
            } else {
                return multiply(BigDecimal.valueOf(value));
            }
        }
        return this;
    }

    // 乘
    public final Decimal24 multiply(long value)
    {

        // The same shortcuts as the int overload.
        if (value != 1) {
            if (value == 10) {
                this.value = this.value.movePointRight(1);
            } else if (value == 100) {
                this.value = this.value.movePointRight(2);
            } else if (value == 1000) {
                this.value = this.value.movePointRight(3);
            } else if (value == 10000) {
                this.value = this.value.movePointRight(4);
            } else {
                return multiply(BigDecimal.valueOf(value));
            }
        }
        return this;
    }

    // 乘
    public final Decimal24 multiply(float value)
    {

        return multiply(BigDecimal.valueOf(value));
    }

    // 乘
    public final Decimal24 multiply(double value)
    {

        return multiply(BigDecimal.valueOf(value));
    }

    // 除
    public final Decimal24 divide(BigDecimal value)
    {

        if (value != null) {
            // Rounded to 24 significant digits; a zero divisor throws ArithmeticException and a
            // null divisor is ignored.
            this.value = this.value.divide(value, CONTEXT);
        }
        return this;
    }

    // 除
    public final Decimal24 divide(Decimal24 value)
    {

        // A null Decimal24 throws NullPointerException when value.value is read.
        return divide(value.value);
    }

    // 除
    public final Decimal24 divide(int value)
    {

        if (value != 1) {
            if (value == 10) {
                // Shifting left is exact and never rounds: 150 divided by 100 gives 1.50 with
                // scale 2, keeping the trailing zero.
                this.value = this.value.movePointLeft(1);
            } else if (value == 100) {
                this.value = this.value.movePointLeft(2);
            } else if (value == 1000) {
                this.value = this.value.movePointLeft(3);
            } else if (value == 10000) {
                this.value = this.value.movePointLeft(4);
            } else {
                // A divisor of 0 arrives here and throws ArithmeticException.
                return divide(BigDecimal.valueOf(value));
            }
        }
        return this;
    }

    // 除
    public final Decimal24 divide(long value)
    {

        if (value != 1) {
            if (value == 10) {
                this.value = this.value.movePointLeft(1);
            } else if (value == 100) {
                this.value = this.value.movePointLeft(2);
            } else if (value == 1000) {
                this.value = this.value.movePointLeft(3);
            } else if (value == 10000) {
                this.value = this.value.movePointLeft(4);
            } else {
                return divide(BigDecimal.valueOf(value));
            }
        }
        return this;
    }

    // 除
    public final Decimal24 divide(float value)
    {

        return divide(BigDecimal.valueOf(value));
    }

    // 除
    public final Decimal24 divide(double value)
    {

        return divide(BigDecimal.valueOf(value));
    }

    @Override
    public int hashCode()
    {

        // value is never null, so this is value.hashCode(), which depends on the scale as well as
        // the numeric value.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Decimal24)) {
            return false;
        }
        Decimal24 other = (Decimal24)obj;
        // BigDecimal.equals also compares scale, so 1.5 and 1.50 are not equal;
        // decimalValue().compareTo tests numeric equality.
        return Objects.equals(value, other.value);
    }
    
    @Override
    public String toString()
    {
        
        // May use exponent notation, as with of(1e10), which prints 1.0E+10.
        return (value != null) ? value.toString() : "";
    }
}
