/*
 * Debug helpers for finding where two strings differ: compareString reports the first position at
 * which they part, and dumpString shows the length and an escaped prefix.
 */
package org.xx.armory.commons;

import org.apache.commons.lang3.CharUtils;

/**
 * 提供了关于调试时一些常用的功能。
 */
public class DebugUtils
{

    // 禁止实例。
    private DebugUtils()
    {

        assert false;
    }

    /**
     * 比较两个{@code String}对象。
     * <p>
     * 如果传递了{@code null}，则认为其等效于空字符串。
     * 
     * @param s1
     *            要比较的第一个字符串。
     * @param s2
     *            要比较的第二个字符串。
     * @return 返回所比较的字符串的差异情况。
     */
    public static StringComparisonResult compareString(String s1, String s2)
    {

        // null counts as length 0, so null and "" compare as equal.
        final int len1 = (s1 == null) ? 0 : s1.length();
        final int len2 = (s2 == null) ? 0 : s2.length();

        // The loop runs to the longer length, and past the end of the shorter string that side is
        // null: "ab" against "abc" reports index 2 with ch1 null and ch2 'c'.
        for (int i = 0; i < len1 || i < len2; i++) {
            // NOTE: 这里使用null来表示已经使用完了。
            final Character ch1 = (i < len1) ? Character.valueOf(s1.charAt(i)) : null;
            final Character ch2 = (i < len2) ? Character.valueOf(s2.charAt(i)) : null;

            if (ch1 == null && ch2 == null) {
                // s1,s2都已经使用完了。
            } else if (ch1 != null && ch2 != null && ch1.charValue() == ch2.charValue()) {
                // 当前位置的字符一样。
            } else {
                return StringComparisonResult.of(i, ch1, ch2);
            }
        }

        // Returned only when the lengths match and every position matched.
        return StringComparisonResult.NONE;
    }

    /**
     * 把{@code String}对象的内容用字符串输出。
     * <p>
     * 只输出前面 {@code MAX_LEN}个字符，每个字符都以 \\uXXXX的形式输出，输出的长度是整个字符串的长度。
     * 
     * @param s
     *            要导出的{@code String}对象。
     * @return 返回导出之后的字符串。
     */
    public static String dumpString(String s)
    {
        
        final int MAX_LEN = 10;

        if (s == null) {
            return "[null]";
        } else if (s.isEmpty()) {
            return "[size=0,]";
        }

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() && i < MAX_LEN; i++) {
            sb.append(CharUtils.unicodeEscaped(s.charAt(i)));
        }

        // size is the full length even though only the first 10 chars are shown; "..." marks the
        // cut.
        return "[size=" + s.length() + "," + sb.toString() + ((s.length() > MAX_LEN) ? "...]" : "]");
    }
}
