/*
 * Checks that StreamUtils.firstOrNull gives null for an empty stream and otherwise the first
 * element in encounter order; for an ArrayList holding "abc" then "def" the result is "abc".
 */
package org.xx.armory.commons.test;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.xx.armory.commons.StreamUtils;

import static org.junit.Assert.assertEquals;

/**
 * Unit test for {@link org.xx.armory.commons.StreamUtils}.
 */
public final class TestStreamUtils {

    @Test
    public void testFirstOrNullOfStream() {
        Collection<String> c1 = new ArrayList<>();

        assertEquals(null, StreamUtils.firstOrNull(c1.stream()));

        c1.add("abc");
        c1.add("def");

        assertEquals("abc", StreamUtils.firstOrNull(c1.stream()));
    }

}
