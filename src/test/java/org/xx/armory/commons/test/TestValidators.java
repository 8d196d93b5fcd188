/*
 * Tests two Validators helpers: afterOrEqual, which is expected to return without throwing when
 * the dates are equal, and test, which matches a string against a compiled pattern.
 */
package org.xx.armory.commons.test;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;
import org.xx.armory.commons.Validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Unit test for {@link org.xx.armory.commons.Validators}.
 */
public class TestValidators {

    @Test
    public void testAfterOrEqual() {
        Date d1 = new Date();
        Date d2 = DateUtils.addDays(d1, 30);
        Date d3 = DateUtils.addDays(d1, 30);

        // d2 and d3 are both d1 plus 30 days and hence equal, so only the equal case is exercised.
        Validators.afterOrEqual(d2, d3, "d2", "d3");
    }

    @Test
    public void testTest() {
        Pattern p1 = Pattern.compile("[1-9][0-9]{2,3}|a[0-9]{1,2}");
        Pattern p2 = Pattern.compile("[0-9]{17}[0-9X]|[0-9]{15}");

        assertTrue(Validators.test(p1, "109"));
        assertTrue(Validators.test(p1, "1099"));
        assertTrue(Validators.test(p1, "a0"));
        assertTrue(Validators.test(p1, "a00"));
        // "009" fails because the first digit must be 1-9.
        assertFalse(Validators.test(p1, "009"));
        // "10900" has five digits while the pattern allows at most four; a prefix such as "1090"
        // would match, so test must require the whole string to match.
        assertFalse(Validators.test(p1, "10900"));
        assertFalse(Validators.test(p1, "a000"));
        // A null input is expected to give false rather than throw.
        assertFalse(Validators.test(p1, null));

        assertTrue(Validators.test(p2, "123456199001011234"));
        assertTrue(Validators.test(p2, "123456199001011"));
        // Seventeen digits fits neither the 18-character branch nor the 15-digit branch.
        assertFalse(Validators.test(p2, "12345619900101123"));
    }

}
