/*
 * Renders a BigDecimal amount in uppercase Chinese financial numerals, down to fen (hundredths).
 * The integer digits go into a buffer lowest first and are then read back from the highest, and
 * each digit's position selects its unit from a 16-entry table. The fraction comes from the
 * difference between the amount at scale two and its whole part times 100, and 整 closes amounts
 * that have no jiao or fen.
 */
package org.xx.armory.commons;

import java.math.BigDecimal;

/**
 * 提供了关于货币显示需求的功能。
 */
@SuppressWarnings("unused")
public final class CurrencyFormatter
{

    /**
     * Indexed by digit value 0 to 9.
     */
    private static final String[] CURRENCY_DIGIT_HZ      = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

    private static final String   CURRENCY_HZ_YI         = "亿";

    private static final String   CURRENCY_HZ_WAN        = "万";

    private static final String   CURRENCY_HZ_QIAN       = "仟";

    private static final String   CURRENCY_HZ_BAI        = "佰";

    private static final String   CURRENCY_HZ_SHI        = "拾";

    private static final String   CURRENCY_HZ_YUAN       = "元";

    private static final String   CURRENCY_HZ_WHOLE      = "整";

    private static final String   CURRENCY_HZ_JIAO       = "角";

    private static final String   CURRENCY_HZ_FEN        = "分";

    // @formatter:off
    private static final String[] CURRENCY_DIGIT_HZ_UNIT = new String[] {
            CURRENCY_HZ_YUAN, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN, 
            CURRENCY_HZ_WAN, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN, 
            CURRENCY_HZ_YI, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN, 
            CURRENCY_HZ_WAN, CURRENCY_HZ_SHI, CURRENCY_HZ_BAI, CURRENCY_HZ_QIAN };
    // @formatter:on

    // 禁止实例
    private CurrencyFormatter()
    {

        assert false;
    }

    /**
     * 转换成大写汉字的货币表示.
     * 
     * @param m
     *            货币的值。
     * @return 返回表示货币的字符串，保留到分。
     */
    public static String toHz(BigDecimal m)
    {

        if (m == null) {
            return "";
        }
        
        if (m.compareTo(BigDecimal.ZERO) == 0) {
            // Zero gives 零元, with no 整 suffix.
            return CURRENCY_DIGIT_HZ[0] + CURRENCY_DIGIT_HZ_UNIT[0];
        }

        final StringBuilder sb = new StringBuilder();

        // 按位存放整数部分的各个数字。
        final int BUFFER_SIZE = 32;
        // Holds the decimal digits lowest first, so buffer[0] is the ones digit.
        final int[] buffer = new int[BUFFER_SIZE];

        // 拆分整数和小数。
        long absWhole = m.longValue();
        // longValue truncates toward zero and the sign is then dropped, so -12.5 renders the same
        // as 12.5.
        if (absWhole < 0) {
            absWhole = -absWhole;
        }

        // 整数部分非零时才输出整数部分。
        if (absWhole != 0) {
            int i = 0;

            for (; absWhole >= 10; absWhole /= 10) {
                buffer[i++] = (int)(absWhole % 10);
            }
            // Example: 1005 gives buffer {5,0,0,1} with i = 3, the index of the highest digit.
            buffer[i] = (int)absWhole;

            // 计算整数部分。
            boolean prevZero = false;
            for (; i >= 0; i--) {
                final int d = buffer[i];
                if (d == 0) {
                    // 只处理单位就可以了，四位全为零的万位组不写单位。
                    if (i % 8 == 0 || (i % 4 == 0 && buffer[i + 1] + buffer[i + 2] + buffer[i + 3] != 0)) {
                        sb.append(CURRENCY_DIGIT_HZ_UNIT[i]);
                    }
                    prevZero = true;
                } else {
                    if (prevZero) {
                        // A run of zeros becomes a single 零, written only just before the next
                        // non-zero digit: 1005 gives 壹仟零伍元整.
                        sb.append(CURRENCY_DIGIT_HZ[0]);
                    }
                    sb.append(CURRENCY_DIGIT_HZ[d]);
                    sb.append(CURRENCY_DIGIT_HZ_UNIT[i]);
                    prevZero = false;
                }
            }
        }

        // 计算小数部分。
        final long p1 = m.longValue() * 100;
        final long p2 = m.movePointRight(2).longValue();
        // The fraction is held as an absolute count of hundredths. For 12.345, p2 = 1234 and p1 =
        // 1200, so mi = 34, giving 叁角肆分; digits past fen are cut, not rounded.
        final int mi = (int)((p2 > p1) ? (p2 - p1) : (p1 - p2));
        if (mi != 0) {
            final int jiao = mi / 10;
            final int fen = mi % 10;
            // A zero jiao or fen is skipped, so 0.05 gives 伍分 and 0.5 gives 伍角.
            if (jiao != 0) {
                sb.append(CURRENCY_DIGIT_HZ[jiao]);
                sb.append(CURRENCY_HZ_JIAO);
            }
            if (fen != 0) {
                sb.append(CURRENCY_DIGIT_HZ[fen]);
                sb.append(CURRENCY_HZ_FEN);
            }
        } else {
            sb.append(CURRENCY_HZ_WHOLE);
        }

        return sb.toString();
    }
}
