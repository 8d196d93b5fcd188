/*
 * Unit tests for how a Route matches a request path and HTTP method and fills a RouteData with
 * placeholder values. Each test starts from four routes built fresh in init: literal segments,
 * ${name} placeholders (some sharing one segment, split by hyphens), a map of default values and a
 * map of regular-expression restrictions. The tests check four outcomes: successful matches,
 * defaults filling in a missing trailing segment, paths that end early or break a restriction, and
 * requests whose method differs from the route's.
 */
package org.xx.armory.web.routing.test;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteData;

public final class TestRoute {

    private Route route1;

    private Route route2;

    private Route route3;

    private Route route4;

    @Before
    public void init () {
        // The eighth argument holds default values and the ninth holds restrictions, as the tests
        // below show. route1 has only a default for city, so region and city accept any text.
        this.route1 = new Route (
                LineInfo.UNKONWN ,
                "country-city" ,
                "/country/${region}/${city}" ,
                "cities" ,
                null ,
                RequestMethod.GET ,
                null ,
                new RouteData (null) {{
                    // Double-brace initialisation builds an anonymous RouteData subclass and fills
                    // it. "first" is what testMatchDefault gets back for city when the path stops
                    // after the region segment.
                    put ("city" , "first");
                }} ,
                null
        );

        this.route2 = new Route (
                LineInfo.UNKONWN ,
                "year-month" ,
                "/${year}-${month}-${day}/${hour}-${minute}/pic" ,
                "pics" ,
                null ,
                RequestMethod.GET ,
                null ,
                null ,
                new RouteData (null) {{
                    // The year must be 1900 to 2099, so "/1898-10-24/13-52/pic" is refused in
                    // testMismatchedRestriction.
                    put ("year" , "(19\\d\\d)|(20\\d\\d)");
                    // The month is 1 to 12 with no leading zero; day and minute carry no
                    // restriction at all.
                    put ("month" , "(1[0-2])|[1-9]");
                    // The hour is 1 to 23; a path such as "/1998-10-24/5" still fails, because the
                    // "-${minute}" part it needs never arrives.
                    put ("hour" , "(1[0-9])|(2[0-3])|[1-9]");
                }}
        );

        this.route3 = new Route (
                LineInfo.UNKONWN ,
                "pictures" ,
                "/pictures/${s_no}/${c_no}/${date-point}" ,
                "camera.pictures" ,
                "save" ,
                RequestMethod.POST ,
                null ,
                null ,
                new RouteData (null) {{
                    // The s_no and c_no values are one to five digits each, so "10" and "1" both
                    // pass.
                    put ("s_no" , "\\d{1,5}");
                    put ("c_no" , "\\d{1,5}");
                    // The date-point value must be 8 digits, a "T", then 6 digits, as in
                    // "20140202T102322". The placeholder name itself contains a hyphen.
                    put ("date-point" , "\\d{8}T\\d{6}");
                }}
        );

        // The last segment packs three placeholders. testMultipleParameter needs "2016-08-happy"
        // to come out as year "2016", month "08" and hash "happy".
        this.route4 = new Route (
                LineInfo.UNKONWN ,
                "reports" ,
                "/account/${id}/month-reports/${year}-${month}-${hash}" ,
                "test" ,
                "test" ,
                RequestMethod.GET ,
                null ,
                null ,
                new RouteData (null) {{
                    put ("id" , "\\d+");
                    put ("year" , "\\d{4}");
                    put ("month" , "\\d{2}");
                    put ("hash" , "[a-zA-Z0-9+-/=_]+");
                }}
        )
        ;
    }

    /**
     * Only prints each route; nothing is asserted, so this passes as long as toString does not
     * throw.
     */
    @Test
    public void testToString () {
        System.out.println (route1);
        System.out.println (route2);
        System.out.println (route3);
        System.out.println (route4);
    }

    @Test
    public void testMatchGood () {
        // The two-argument match is used here; the other tests pass a third argument of true.
        RouteData rd1 = route1.match ("/country/abc/def" , RequestMethod.GET);

        Assert.assertNotNull (rd1);
        Assert.assertEquals ("country-city" , rd1.getRoute ().getName ());
        Assert.assertEquals ("abc" , rd1.get ("region"));
        Assert.assertEquals ("def" , rd1.get ("city"));

        // "1998-10-24" is split at the hyphens into year, month and day, and "13-52" into hour and
        // minute. Each value then meets its restriction.
        RouteData rd2 = route2.match ("/1998-10-24/13-52/pic" , RequestMethod.GET);

        Assert.assertNotNull (rd2);
        Assert.assertEquals ("year-month" , rd2.getRoute ().getName ());
        Assert.assertEquals ("1998" , rd2.get ("year"));
        Assert.assertEquals ("10" , rd2.get ("month"));
        Assert.assertEquals ("24" , rd2.get ("day"));
        Assert.assertEquals ("13" , rd2.get ("hour"));
        Assert.assertEquals ("52" , rd2.get ("minute"));


        // route3 is declared for POST, so the same path under GET is refused in
        // testMismatchedHttpMethod.
        RouteData rd3 = route3.match ("/pictures/10/1/20140202T102322" , RequestMethod.POST);

        Assert.assertNotNull (rd3);
        Assert.assertEquals ("pictures" , rd3.getRoute ().getName ());
        Assert.assertEquals ("10" , rd3.get ("s_no"));
        Assert.assertEquals ("1" , rd3.get ("c_no"));
        Assert.assertEquals ("20140202T102322" , rd3.get ("date-point"));
    }

    @Test
    public void testMatchDefault () {
        // "/country/aa" lacks the city segment, and the route's default "first" takes its place.
        RouteData rd1 = route1.match ("/country/aa" , RequestMethod.GET , true);

        Assert.assertNotNull (rd1);
        Assert.assertEquals ("aa" , rd1.get ("region"));
        Assert.assertEquals ("first" , rd1.get ("city"));


        // The only placeholder has a default, so "/book/index" matches even though nothing follows
        // "index".
        Route newRoute = new Route (
                LineInfo.UNKONWN ,
                "mmc" ,
                "/book/index/${pageIndex}" ,
                "MC" ,
                "mm" ,
                RequestMethod.GET ,
                null ,
                new RouteData (null) {{
                    put ("pageIndex" , "1");
                }} ,
                null
        );

        RouteData rd2 = newRoute.match ("/book/index" , RequestMethod.GET , true);

        Assert.assertNotNull (rd2);
        Assert.assertEquals ("mmc" , rd2.getRoute ().getName ());
        Assert.assertEquals ("1" , rd2.get ("pageIndex"));
    }

    @Test
    public void testMismatchExpectedMoreChars () {
        // region has no default, so a path that stops at "/country" cannot match.
        RouteData rd1 = route1.match ("/country" , RequestMethod.GET , true);

        Assert.assertNull (rd1);

        // The minute has no default, so a missing "-minute" part gives null. An empty minute after
        // the hyphen, as in "10-", also gives null.
        RouteData rd2 = route2.match ("/1998-10-24/5" , RequestMethod.GET , true);

        Assert.assertNull (rd2);

        RouteData rd3 = route2.match ("/1998-10-24/10-" , RequestMethod.GET , true);

        Assert.assertNull (rd3);
    }

    @Test
    public void testMismatchedRestriction () {
        // The literal "country" must match exactly; "count" is refused.
        RouteData rd1 = route1.match ("/count/abc/def" , RequestMethod.GET , true);

        Assert.assertNull (rd1);

        RouteData rd2 = route2.match ("/1898-10-24/13-52/pic" , RequestMethod.GET , true);

        Assert.assertNull (rd2);

        // The trailing literal "pic" must end the path, so the extra "s" in "pics" makes the match
        // fail.
        RouteData rd3 = route2.match ("/1998-10-24/13-52/pics" , RequestMethod.GET , true);

        Assert.assertNull (rd3);
    }

    @Test
    public void testMismatchedHttpMethod () {
        // The path matches route1 under GET (testMatchGood), so only the method refuses it.
        RouteData rd1 = route1.match ("/country/abc/def" , RequestMethod.POST , true);

        Assert.assertNull (rd1);

        RouteData rd2 = route3.match ("/pictures/10/1/20140202T102322" , RequestMethod.GET , true);

        Assert.assertNull (rd2);
    }

    @Test
    public void testMultipleParameter () {
        // year takes exactly four digits and month exactly two, which leaves "happy" for hash.
        RouteData rd1 = route4.match ("/account/15796/month-reports/2016-08-happy" , RequestMethod.GET , true);

        Assert.assertNotNull (rd1);
        Assert.assertEquals ("2016" , rd1.get ("year"));
    }

    @Test
    public void testPatternWithSpaces () {
        // Spaces around the pattern, e.g. read from a configuration file, are dropped before it is split.
        Route r = new Route (LineInfo.UNKONWN , "s" , " /s/${x} " , "s" , null , RequestMethod.GET , null , null , null);

        Assert.assertEquals ("ab" , r.match ("/s/ab" , RequestMethod.GET , true).get ("x"));
    }

    @Test
    public void testPlaceHolderMatchesAtPosition () {
        Route r = new Route (LineInfo.UNKONWN , "p" , "/p/${x}/${y}" , "p" , null , RequestMethod.GET , null , null ,
                new RouteData (null) {{
                    put ("x" , "\\d{2}");
                }});

        // "ab" fails x's restriction right at its position; the "12" further on must not be taken.
        Assert.assertNull (r.match ("/p/ab/12" , RequestMethod.GET , true));
        // "34" meets x's two-digit restriction, and y then takes "12".
        Assert.assertEquals ("34" , r.match ("/p/34/12" , RequestMethod.GET , true).get ("x"));
    }
}
