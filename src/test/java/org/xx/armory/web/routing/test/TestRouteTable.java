/*
 * Tests that a RouteTable, given two routes with the same "/country" prefix, picks the one whose
 * whole pattern fits the path. A three-segment path goes to the route with two placeholders, and a
 * path ending in "/persons" goes to the route with that literal. A path too short for both yields
 * null. The result also carries the placeholder values under each route's own names.
 */
package org.xx.armory.web.routing.test;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteData;
import org.xx.armory.web.routing.RouteTable;

public class TestRouteTable {

    /**
     * route1 ends with a literal "persons" segment, and its city default does not let it match
     * when that literal is missing.
     */
    final Route route1 = new Route (
            LineInfo.UNKONWN ,
            "country-city-persons" ,
            "/country/${region}/${city}/persons" ,
            "cities" ,
            null ,
            RequestMethod.GET ,
            null ,
            new RouteData (null) {{
                put ("city" , "first");
            }} ,
            null
    );

    /**
     * route2 has no defaults or restrictions; any two segments after "/country" fit.
     */
    final Route route2 = new Route (
            LineInfo.UNKONWN ,
            "country-positions" ,
            "/country/${position}/${direction}" ,
            "positions" ,
            null ,
            RequestMethod.GET ,
            null ,
            null ,
            null
    );

    @Test
    public void testMatchSub () {
        RouteTable rt = new RouteTable ();

        rt.add (route1);
        rt.add (route2);

        RouteTable.MatchResult mc1 = rt.find ("/country/north/next" , RequestMethod.GET);

        Assert.assertNotNull (mc1);
        Assert.assertEquals ("country-positions" , mc1.getRoute ().getName ());
        Assert.assertEquals ("north" , mc1.getRouteData ().get ("position"));
        Assert.assertEquals ("next" , mc1.getRouteData ().get ("direction"));

        // Four segments fit only route1, so "north" and "next" are read as region and city rather
        // than position and direction.
        RouteTable.MatchResult mc2 = rt.find ("/country/north/next/persons" , RequestMethod.GET);

        Assert.assertNotNull (mc2);
        Assert.assertEquals ("country-city-persons" , mc2.getRoute ().getName ());
        Assert.assertEquals ("north" , mc2.getRouteData ().get ("region"));
        Assert.assertEquals ("next" , mc2.getRouteData ().get ("city"));

        // Neither route fits: route2 needs direction, and route1 needs the "/persons" literal,
        // which no default can supply.
        RouteTable.MatchResult mc3 = rt.find ("/country/north" , RequestMethod.GET);

        Assert.assertNull (mc3);
    }
}
