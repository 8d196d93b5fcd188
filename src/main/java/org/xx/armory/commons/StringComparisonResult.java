/*
 * Holds the first difference between two strings as a position plus the two characters found
 * there. The shared NONE instance stands for equal strings.
 */
package org.xx.armory.commons;

/**
 * 两个字符串的比较结果。
 *
 * @see DebugUtils#compareString(String, String)
 */
public final class StringComparisonResult {
    /**
     * 表示两个字符串相同的结果。
     */
    public static final StringComparisonResult NONE = new StringComparisonResult(-1, null, null);

    private final int index;
    private final Character ch1;
    private final Character ch2;

    private StringComparisonResult(int index, Character ch1, Character ch2) {
        this.index = index;
        this.ch1 = ch1;
        this.ch2 = ch2;
    }

    /**
     * 创建表示第一个差异的结果。
     *
     * @param index
     *         第一个差异的位置。
     * @param ch1
     *         第一个字符串在该位置的字符，{@code null}表示第一个字符串已经结束。
     * @param ch2
     *         第二个字符串在该位置的字符，{@code null}表示第二个字符串已经结束。
     * @return 比较结果。
     */
    public static StringComparisonResult of(int index, Character ch1, Character ch2) {
        return new StringComparisonResult(index, ch1, ch2);
    }

    /**
     * 判断两个字符串是否相同。
     *
     * @return 如果两个字符串相同则返回{@code true}。
     */
    public boolean isSame() {
        // Sameness is identity with NONE, so of(-1, null, null) still counts as different.
        return this == NONE;
    }

    @Override
    public String toString() {
        if (isSame()) {
            return "same";
        }
        // For example, of(3, 'a', null) prints "different at 3: ", then the dumped a, " vs " and
        // (end), since a null character marks where that string ended.
        return "different at " + index + ": " + dump(ch1) + " vs " + dump(ch2);
    }

    private static String dump(Character ch) {
        return ch == null ? "(end)" : DebugUtils.dumpString(ch.toString());
    }
}
