/*
 * Checks that HttpUtils.decodeFormEncoded always returns a non-null map, empty for null, empty,
 * blank or pair-less input, and that it splits pairs on '&' and percent-decodes values.
 */
package org.xx.armory.web.test;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.web.HttpUtils;

/**
 * Contains test cases for {@link HttpUtils} functionality.
 */
public final class TestServletUtils {
	
	@Test
	public void testDecodeFormEncoded()
			throws Exception {
		String s1=null;
		String s2="";
		String s3="   ";
		String s4="2341234abcde";
		String s5="a=3";
		String s6="a=3&b=%2b-%2a";

		Map<String, String> m1=HttpUtils.decodeFormEncoded(s1);
		Assert.assertNotNull(m1);
		Assert.assertEquals(0, m1.size());
		Map<String, String> m2=HttpUtils.decodeFormEncoded(s2);
		Assert.assertNotNull(m2);
		Assert.assertEquals(0, m2.size());
		Map<String, String> m3=HttpUtils.decodeFormEncoded(s3);
		Assert.assertNotNull(m3);
		Assert.assertEquals(0, m3.size());
		Map<String, String> m4=HttpUtils.decodeFormEncoded(s4);
		Assert.assertNotNull(m4);
		// A string with no '=' gives no entries at all, not a key mapped to an empty value.
		Assert.assertEquals(0, m4.size());
		Map<String, String> m5=HttpUtils.decodeFormEncoded(s5);
		Assert.assertNotNull(m5);
		Assert.assertEquals(1, m5.size());
		Assert.assertEquals("3", m5.get("a"));
		Map<String, String> m6=HttpUtils.decodeFormEncoded(s6);
		Assert.assertNotNull(m6);
		Assert.assertEquals(2, m6.size());
		Assert.assertEquals("3", m6.get("a"));
		// %2b and %2a decode to '+' and '*', while the bare '-' passes through unchanged.
		Assert.assertEquals("+-*", m6.get("b"));
	}

}
