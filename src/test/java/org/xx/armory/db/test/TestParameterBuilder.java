/*
 * Checks how parameters from the Derby session factory transform their values before binding. The
 * text is turned into a LIKE pattern according to the match type, truncated to the size, and dates
 * are moved to the start or end of a year, month or day.
 */
package org.xx.armory.db.test;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;

public final class TestParameterBuilder {

    private final SessionFactory factory = SessionFactories.createFactory("derby");

    /**
     * Builds a parameter named "p" and returns the converted value that would be bound.
     */
    private Object build(ParameterType type, MatchType match, Object value) {
        return factory.newParameter("p").setType(type).setMatch(match).setValue(value).build().getValue();
    }

    @Test
    public void testMatch() {
        assertEquals("ab", build(ParameterType.STRING, MatchType.EXACT, "ab"));
        assertEquals("ab%", build(ParameterType.STRING, MatchType.STARTS_WITH, "ab"));
        assertEquals("%ab", build(ParameterType.STRING, MatchType.ENDS_WITH, "ab"));
        assertEquals("%ab%", build(ParameterType.STRING, MatchType.CONTAINS, "ab"));
        // A null text becomes "", so CONTAINS matches everything.
        assertEquals("%", build(ParameterType.STRING, MatchType.CONTAINS, null));
        // setSize(3) keeps the first three characters, so "abcdef" becomes "abc".
        assertEquals("abc", factory.newParameter("p").setSize(3).setValue("abcdef").build().getValue());
    }

    @Test
    public void testTruncDate() {
        // The month argument is zero-based: 1 is February, which the text "2016/02/10" at the end
        // of this test confirms.
        Date d = DateTimeUtils.createLocalDate(2016, 1, 10, 13, 20, 5).getTime();
        assertEquals(DateTimeUtils.createLocalDate(2016, 0, 1).getTime(),
                build(ParameterType.START_YEAR, MatchType.EXACT, d));
        assertEquals(DateTimeUtils.createLocalDate(2016, 1, 1).getTime(),
                build(ParameterType.START_MONTH, MatchType.EXACT, d));
        // 2016 is a leap year, so END_MONTH of February ends on the 29th at 23:59:59.999.
        assertEquals(DateTimeUtils.createLocalDate(2016, 1, 29, 23, 59, 59, 999).getTime(),
                build(ParameterType.END_MONTH, MatchType.EXACT, d));
        // END_DATE also accepts text. "2016/02/10 13:20:05" falls on the same day as d, and the
        // result is the last millisecond of that day.
        assertEquals(DateTimeUtils.createLocalDate(2016, 1, 10, 23, 59, 59, 999).getTime(),
                build(ParameterType.END_DATE, MatchType.EXACT, "2016/02/10 13:20:05"));
    }
}
