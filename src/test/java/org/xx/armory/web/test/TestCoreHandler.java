/*
 * Exercises the Netty CoreHandler through an EmbeddedChannel whose pipeline is CoreHandler
 * followed by NotFoundHandler. The route table has three GET routes to the nested Greeter module
 * and a fourth to a class that does not exist. Each test writes one request inbound and reads the
 * response outbound, polling because routed calls finish on another thread. The tests cover
 * parameter binding, suffix ranges, the content type of an unknown file type, 404 for unrouted
 * paths, 500 for a missing module and the release of requests.
 */
package org.xx.armory.web.test;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xx.armory.bindings.Param;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.web.ContentRange;
import org.xx.armory.web.TempFileObject;
import org.xx.armory.web.netty.CoreHandler;
import org.xx.armory.web.netty.NotFoundHandler;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteTable;

/**
 * Runs requests through {@link CoreHandler} and {@link NotFoundHandler} on an embedded channel.
 */
public final class TestCoreHandler {

    /**
     * A module whose parameters are bound from the route and the query string.
     */
    public static final class Greeter {
        /**
         * name comes from the ${name} segment of the path, and n from a query value such as
         * "1,2,3" bound as an int array and summed.
         */
        public String hello (@Param ("name") String name , @Param ("n") int[] n) {
            return name + " " + Arrays.stream (n).sum ();
        }

        /**
         * The ContentRange parameter is bound from the Range header, and its RFC form becomes the
         * body.
         */
        public String range (ContentRange range) {
            return range.toRFCString ();
        }

        public TempFileObject file () {
            // The unknown extension means no content type can be derived from the file name.
            return new TempFileObject ("data.unknown-ext" , new byte[] { 1 , 2 });
        }
    }

    private EmbeddedChannel channel;

    /**
     * Also called again inside testRequestsReleased, to get a fresh handler and an open channel.
     */
    @Before
    public void init () throws Exception {
        PropertiesConfigurationProvider.configure (new ByteArrayInputStream ("service.parallelism=1".getBytes ()));

        CoreHandler handler = new CoreHandler ();
        RouteTable routes = new RouteTable ();
        // The ${name} placeholder captures one path segment for the @Param("name") argument.
        routes.add (new Route (null , "hello" , "/hello/${name}" , Greeter.class.getName () , "hello" ,
                RequestMethod.GET , null));
        routes.add (new Route (null , "range" , "/range" , Greeter.class.getName () , "range" , RequestMethod.GET , null));
        routes.add (new Route (null , "file" , "/file" , Greeter.class.getName () , "file" , RequestMethod.GET , null));
        routes.add (new Route (null , "missing" , "/missing" , "org.xx.armory.NoSuchModule" , "get" ,
                RequestMethod.GET , null));
        // setRouteTable is reached by reflection with access checks turned off, injecting the
        // table without routes from configuration.
        Method setRouteTable = CoreHandler.class.getDeclaredMethod ("setRouteTable" , RouteTable.class);
        setRouteTable.setAccessible (true);
        setRouteTable.invoke (handler , routes);

        // Requests that CoreHandler passes on reach NotFoundHandler, which answers 404.
        this.channel = new EmbeddedChannel (handler , new NotFoundHandler ());
    }

    private FullHttpResponse get (String uri , String accept , String... range) throws InterruptedException {
        DefaultFullHttpRequest request = new DefaultFullHttpRequest (HttpVersion.HTTP_1_1 , HttpMethod.GET , uri);
        request.headers ().set (HttpHeaderNames.ACCEPT , accept);
        // Only the first extra argument is used, as the Range header value.
        if (range.length > 0) {
            request.headers ().set (HttpHeaderNames.RANGE , range[0]);
        }
        this.channel.writeInbound (request);

        // A routed call is answered from the executor's thread.
        FullHttpResponse response = this.channel.readOutbound ();
        // The loop polls up to 100 times, 50 ms apart, about five seconds in all, before the
        // assertion fails.
        for (int i = 0; response == null && i < 100; i++) {
            Thread.sleep (50);
            response = this.channel.readOutbound ();
        }
        Assert.assertNotNull (response);
        return response;
    }

    @Test
    public void testRoutedCall () throws Exception {
        // The percent-encoded segment is decoded as UTF-8 into the name checked below, and 1 + 2 +
        // 3 gives 6.
        FullHttpResponse response = get ("/hello/%E4%B8%96%E7%95%8C?n=1,2,3" , "text/plain");

        Assert.assertEquals (200 , response.status ().code ());
        Assert.assertEquals ("世界 6" , response.content ().toString (StandardCharsets.UTF_8));
    }

    /**
     * With 2147483647 as the total, the last 100 bytes start at 2147483647 − 100 = 2147483547 and
     * end at 2147483646 inclusive.
     */
    @Test
    public void testSuffixRange () throws Exception {
        // The last 100 bytes: the total is not known to the request, so they end at its placeholder total.
        Assert.assertEquals ("bytes 2147483547-2147483646/2147483647" ,
                get ("/range" , "text/plain" , "bytes=-100").content ().toString (StandardCharsets.UTF_8));
    }

    @Test
    public void testFileOfUnknownType () throws Exception {
        FullHttpResponse response = get ("/file" , "*/*");

        Assert.assertEquals (200 , response.status ().code ());
        // The unknown extension falls back to application/octet-stream.
        Assert.assertEquals ("application/octet-stream" , response.headers ().get (HttpHeaderNames.CONTENT_TYPE));
    }

    @Test
    public void testNotFound () throws Exception {
        // CoreHandler passes an unrouted request on, and NotFoundHandler answers it.
        Assert.assertEquals (404 , get ("/nothing" , "*/*").status ().code ());
        // No route matches the root or a path ending in "/": they are not found either.
        Assert.assertEquals (404 , get ("/" , "*/*").status ().code ());
    }

    @Test
    public void testMissingModule () throws Exception {
        FullHttpResponse response = get ("/missing" , "*/*");

        // A complete answer: its length is given and the connection is closed after it.
        Assert.assertEquals (500 , response.status ().code ());
        // The declared Content-Length must equal the bytes actually in the body.
        Assert.assertEquals (response.content ().readableBytes () ,
                response.headers ().getInt (HttpHeaderNames.CONTENT_LENGTH).intValue ());
        Assert.assertTrue (response.content ().toString (StandardCharsets.UTF_8).contains ("NoSuchModule"));
        // The channel is closed after the error answer, which is why testRequestsReleased calls
        // init again.
        Assert.assertFalse (this.channel.isOpen ());
    }

    @Test
    public void testRequestsReleased () throws Exception {
        // A module that fails to import and a request that fails to decode are answered and released.
        DefaultFullHttpRequest missing = new DefaultFullHttpRequest (HttpVersion.HTTP_1_1 , HttpMethod.GET , "/missing");
        this.channel.writeInbound (missing);
        // No polling is needed here, because the failure to load the module is answered before
        // writeInbound returns.
        Assert.assertEquals (500 , this.channel.<FullHttpResponse> readOutbound ().status ().code ());
        // A reference count of 0 shows that the handler released the request after answering.
        Assert.assertEquals (0 , missing.refCnt ());

        // The previous 500 closed the channel, so a fresh handler and channel are needed.
        init ();
        DefaultFullHttpRequest bad = new DefaultFullHttpRequest (HttpVersion.HTTP_1_1 , HttpMethod.GET , "/file");
        // A failed decoder result stands for a malformed request, which is answered with 400
        // without calling its route.
        bad.setDecoderResult (DecoderResult.failure (new IllegalArgumentException ("bad header")));
        this.channel.writeInbound (bad);
        Assert.assertEquals (400 , this.channel.<FullHttpResponse> readOutbound ().status ().code ());
        Assert.assertEquals (0 , bad.refCnt ());
    }
}
