/*
 * Checks HttpUtils.decodeFormEncoded, which turns a form-encoded string into a map of names to
 * values. Spaces around names and values are trimmed, while spaces inside a value are kept.
 * Percent escapes are decoded as UTF-8 bytes, and pairs are split at '&'. Blank or null input
 * gives an empty map rather than an exception.
 */
package org.xx.armory.web.test;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.web.HttpUtils;

public final class TestHttpUtils {

    @Test
    public void testDecodeSingleFormEncode () throws UnsupportedEncodingException {
        // Outer spaces and the spaces around '=' are dropped; "%20" becomes the space in "2 5".
        String s1 = "      abc = 2%205   ";

        Map <String, String> m1 = HttpUtils.decodeFormEncoded (s1);

        Assert.assertEquals (1 , m1.size ());
        Assert.assertEquals ("2 5" , m1.get ("abc"));
    }

    @Test
    public void testDecodeManyFormEncode () throws UnsupportedEncodingException {
        // The escapes decode as UTF-8 to two Chinese characters; the space before "a" stays inside
        // the value.
        String s1 = "      abc = 25   & keytype=  %e6%b1%89%e5%ad%97 a  ";

        Map<String, String> m1 = HttpUtils.decodeFormEncoded (s1);

        Assert.assertEquals (2 , m1.size ());
        Assert.assertEquals ("25" , m1.get ("abc"));
        Assert.assertEquals ("汉字 a" , m1.get ("keytype"));
    }

    @Test
    public void testDecodeFormEncodeWithPlusSign () throws UnsupportedEncodingException {
        // "%2b" decodes to a literal '+', which ends up between the two decoded characters.
        String s1 = "      abc = 25   & keytype= %e6%b1%89%2b%e5%ad%97 a   ";

        Map<String, String> m1 = HttpUtils.decodeFormEncoded (s1);

        Assert.assertEquals (2 , m1.size ());
        Assert.assertEquals ("25" , m1.get ("abc"));
        Assert.assertEquals ("汉+字 a" , m1.get ("keytype"));
    }

    @Test
    public void testDecodeBlankFormEncode () throws UnsupportedEncodingException {
        // A string of only spaces gives an empty map.
        String s1 = "  ";

        Map<String, String> m1 = HttpUtils.decodeFormEncoded (s1);

        Assert.assertTrue (m1.isEmpty ());
    }

    @Test
    public void testDecodeNullFormEncode () throws UnsupportedEncodingException {
        String s1 = null;

        Map<String, String> m1 = HttpUtils.decodeFormEncoded (s1);

        Assert.assertTrue (m1.isEmpty ());
    }

}
