/*
 * Tests that XmlRouteFileParser reads a route resource into a list of Route objects with the
 * expected pattern, name, module class and method, HTTP method, permissions and audit template.
 * Each test gets a fresh LogContext with a console writer, which the parser is built with and
 * which is closed after the test. The parsed routes are then matched against sample paths, which
 * shows that defaults and restrictions from the file take effect. A second test checks that the
 * same parser instance still reads a good file after it has thrown ParserException on a malformed
 * one.
 */
package org.xx.armory.web.routing.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.web.routing.AuditTemplate;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteData;
import org.xx.armory.web.routing.impl.XmlRouteFileParser;

public final class TestXmlRouteFileParser {

    private LogContext logContext;

    /**
     * Sets up log4j's basic console configuration once for the whole class.
     */
    @BeforeClass
    public static void initOnce () throws ClassNotFoundException , SQLException {
        BasicConfigurator.configure ();
    }

    /**
     * Each test gets its own LogContext with one console writer under the key "first".
     */
    @Before
    public void init () throws Exception {
        this.logContext = new BasicLogContext ();
        this.logContext.addWriter ("first" , new ConsoleLogWriter ());
    }

    /**
     * Closes the context made in init so writers do not outlive the test.
     */
    @After
    public void dispose () throws Exception {
        this.logContext.close ();
    }

    @Test
    public void testParse () throws Exception {
        XmlRouteFileParser parser = new XmlRouteFileParser (this.logContext);
        List <Route> routes1 = new ArrayList <> ();

        // parse appends into the caller's list rather than returning one; every assertion below
        // reads routes1 by index, so the order of routes in the file matters.
        parser.parse (getClass ().getResourceAsStream ("test_route_1.xml") , routes1);

        // All six routes are expected, each with its full pattern, for example "/a1/b2/c2/${kk}".
        Assert.assertEquals (6 , routes1.size ());
        Assert.assertEquals ("/b1/c1" , routes1.get (0).getPattern ());
        Assert.assertEquals ("c1" , routes1.get (0).getName ());
        Assert.assertEquals ("/b1/c2/${day}/${mo}" , routes1.get (1).getPattern ());
        Assert.assertEquals ("/b1/c3" , routes1.get (2).getPattern ());
        Assert.assertEquals ("/a1/b2/c1" , routes1.get (3).getPattern ());
        Assert.assertEquals ("/a1/b2/c2/${kk}" , routes1.get (4).getPattern ());

        Assert.assertEquals ("play" , routes1.get (2).getModuleMethodName ());
        Assert.assertEquals ("take" , routes1.get (3).getModuleMethodName ());
        Assert.assertEquals ("pkg2.Class1" , routes1.get (3).getModuleClassName ());

        Assert.assertEquals (RequestMethod.GET , routes1.get (0).getHttpMethod ());
        Assert.assertEquals (RequestMethod.POST , routes1.get (1).getHttpMethod ());
        Assert.assertEquals (RequestMethod.GET , routes1.get (2).getHttpMethod ());
        Assert.assertEquals (RequestMethod.DELETE , routes1.get (3).getHttpMethod ());
        Assert.assertEquals (RequestMethod.PUT , routes1.get (4).getHttpMethod ());

        // Only day appears in the path; mo comes back as "cdef", so the file must give mo a
        // default.
        RouteData rd1 = routes1.get (1).match ("/b1/c2/74" , RequestMethod.POST , true);

        Assert.assertNotNull (rd1);
        Assert.assertEquals ("74" , rd1.get ("day"));
        Assert.assertEquals ("cdef" , rd1.get ("mo"));

        // The literal segments are swapped, so the path does not match.
        RouteData rd2 = routes1.get (1).match ("/c2/b1/74/def" , RequestMethod.POST , true);

        Assert.assertNull (rd2);

        RouteData rd3 = routes1.get (4).match ("/a1/b2/c2/72" , RequestMethod.PUT , true);

        Assert.assertNotNull (rd3);
        Assert.assertEquals ("72" , rd3.get ("kk"));

        // "72" matches but "a" does not, so kk carries a restriction from the file.
        RouteData rd4 = routes1.get (4).match ("/a1/b2/c2/a" , RequestMethod.PUT , true);

        Assert.assertNull (rd4);

        // A route with no permissions yields an empty array, not null.
        Assert.assertArrayEquals (
                new int[] {} ,
                routes1.get (0).getPermissions ()
        );
        Assert.assertArrayEquals (
                new int[] { 101 , 102 } ,
                routes1.get (1).getPermissions ()
        );

        Assert.assertNull (routes1.get (0).getAuditTemplate ());
        Assert.assertNull (routes1.get (1).getAuditTemplate ());
        Assert.assertNull (routes1.get (2).getAuditTemplate ());
        Assert.assertNull (routes1.get (3).getAuditTemplate ());
        Assert.assertNotNull (routes1.get (4).getAuditTemplate ());

        // Only the fifth route has an audit template; its keywords must keep the order "kk",
        // "bac".
        AuditTemplate at1 = routes1.get (4).getAuditTemplate ();

        Assert.assertEquals (20l , at1.getCategory ());
        Assert.assertEquals (202l , at1.getAction ());
        Assert.assertEquals ("${kk} has been called" , at1.getFormat ());
        Assert.assertArrayEquals (new String [] { "kk" , "bac" } ,  at1.getKeywords ().toArray ());

        // The sixth route is the only one declared with HEAD.
        Assert.assertEquals ("play2" , routes1.get (5).getModuleMethodName ());
        Assert.assertEquals (RequestMethod.HEAD , routes1.get (5).getHttpMethod ());
    }

    @Test
    public void testParseAfterFailedFile () throws Exception {
        XmlRouteFileParser parser = new XmlRouteFileParser (this.logContext);
        List <Route> routes1 = new ArrayList <> ();
        // The temporary file holds an unclosed root element, so parsing it must throw
        // ParserException; deleteOnExit removes the file when the JVM exits.
        File bad = File.createTempFile ("routes" , ".xml");
        bad.deleteOnExit ();
        Files.write (bad.toPath () , "<routes>".getBytes (StandardCharsets.UTF_8));

        try {
            parser.parse (bad.getPath () , routes1);
            Assert.fail ("malformed file parsed");
        } catch (ParserException ex) {
            // expected
        }

        // The failed file is no longer the current one, so this absolute name is read as given.
        parser.parse (new File (getClass ().getResource ("test_route_1.xml").toURI ()).getPath () , routes1);

        // The same parser instance read the good file fully after the failure, giving six routes.
        Assert.assertEquals (6 , routes1.size ());
    }
}
