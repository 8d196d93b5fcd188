/*
 * Checks how AuthenticationToken decides whether a user is a guest, and how it stores attributes
 * under keys that ignore case. A token is a guest when its name is null or empty, whatever the
 * boolean argument is. Keys differing only in letter case share one entry, and the spelling first
 * used is the one kept.
 */
package org.xx.armory.web.test;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.security.AuthenticationToken;

public final class TestAuthenticationToken {

    @BeforeClass
    public static void initOnce () {
        BasicConfigurator.configure ();
    }

    @Test
    public void testIsGuest () {
        // Guest status follows only the first argument. "" with false and null with true are both
        // guests, while any non-empty name is not.
        AuthenticationToken token2 = new AuthenticationToken ("" , false);
        AuthenticationToken token3 = new AuthenticationToken (null , true);
        AuthenticationToken token4 = new AuthenticationToken ("def" , true);
        AuthenticationToken token5 = new AuthenticationToken ("kkkkkk" , true);

        Assert.assertTrue (token2.isGuest ());
        Assert.assertTrue (token3.isGuest ());
        Assert.assertFalse (token4.isGuest ());
        Assert.assertFalse (token5.isGuest ());
    }

    @Test
    public void testTokenMapKeySet () {
        AuthenticationToken token5 = new AuthenticationToken ("kkkkkk" , true);

        // "Mid" overwrites the value stored under "mid", and keySet still shows the first spelling
        // "mid", after "role" was added.
        token5.put ("mid" , "");
        token5.put ("role" , "aaa");
        token5.put ("Mid" , "ddd");

        Assert.assertEquals ("ddd" , token5.get ("mid"));

        Assert.assertArrayEquals (
                new String [] { "mid" , "role" } ,
                token5.keySet ().toArray (new String [0])
        );
    }
}
