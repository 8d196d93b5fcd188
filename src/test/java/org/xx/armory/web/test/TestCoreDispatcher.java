/*
 * Starts an embedded Jetty once per class on a free loopback port, deploying src/main/webapp so
 * requests pass through CoreDispatcher as that application configures it. The tests check a routed
 * call, the persistent authentication cookie, an error answer, a 404 from a module and requests
 * left to the rest of the filter chain. Each test opens its own connection through get and reads
 * the reply with body. The server is shared by all tests and stopped after the last one.
 */
package org.xx.armory.web.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.security.impl.DefaultAuthenticationCrypto;
import org.xx.armory.web.dispatchers.CoreDispatcher;

/**
 * Runs requests through {@link CoreDispatcher} in an embedded Jetty that deploys src/main/webapp as a user does.
 */
public final class TestCoreDispatcher {

    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the operating system choose a free port, which get reads back from the
        // connector.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web application use the test's own classes, including
        // DefaultAuthenticationCrypto, instead of copies of its own.
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String path) throws IOException {
        // The connector created from the InetSocketAddress is the first and only one.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Every request asks for text/plain, which the content-type and body checks rely on.
        connection.setRequestProperty("Accept", "text/plain");
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so error
        // bodies come from getErrorStream. That stream is null when there is no body, and the
        // method then returns "".
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return in != null ? IOUtils.toString(in, StandardCharsets.UTF_8) : "";
        }
    }

    @Test
    public void testRoutedCall() throws Exception {
        HttpURLConnection connection = get("/!threads");

        // The whole content: 200 without Content-Range, written before the filter returns.
        Assert.assertEquals(200, connection.getResponseCode());
        // Removing spaces and lower-casing lets "text/plain; charset=UTF-8" and similar spellings
        // match.
        Assert.assertEquals("text/plain;charset=utf-8", connection.getContentType().replace(" ", "").toLowerCase());
        Assert.assertNull(connection.getHeaderField("Content-Range"));
        // getLastModified returns 0 when the header is absent, so this asserts that Last-Modified
        // is sent.
        Assert.assertNotEquals(0L, connection.getLastModified());
        // The thread listing includes the test's own thread name followed by " #".
        Assert.assertTrue(body(connection).contains(Thread.currentThread().getName() + " #"));
    }

    @Test
    public void testPersistentCookie() throws Exception {
        // A persistent token's cookie lasts 365 days, whatever the configured expiry (30 minutes).
        HttpURLConnection connection = get("/!threads");
        // The cookie text carries the user id, an expiry 600 seconds ahead in Unix seconds and the
        // persist flag. It is encrypted with DefaultAuthenticationCrypto so the dispatcher can
        // read it back.
        connection.setRequestProperty("Cookie", "__auth__=" + new DefaultAuthenticationCrypto()
                .encrypt("uid|admin|edate|" + (System.currentTimeMillis() / 1000 + 600) + "|persist|1|"));

        Assert.assertEquals(200, connection.getResponseCode());
        // 31536000 seconds is 365 × 86400.
        Assert.assertTrue(connection.getHeaderField("Set-Cookie").contains("Max-Age=31536000"));
    }

    @Test
    public void testException() throws Exception {
        HttpURLConnection connection = get("/!exception");

        Assert.assertEquals(500, connection.getResponseCode());
        // The body is exactly the exception's message.
        Assert.assertEquals("test exception", body(connection));
    }

    @Test
    public void testDbContextModule() throws Exception {
        // VFSService looks file 1 up in the stand-in database and, not finding it, answers 404 without a body.
        HttpURLConnection connection = get("/vfs/abcdef/1");

        Assert.assertEquals(404, connection.getResponseCode());
        // A 404 from the module has an empty error body, which body returns as "".
        Assert.assertEquals("", body(connection));
    }

    @Test
    public void testUnrouted() throws Exception {
        // All go down the filter chain: Jetty's own 404, and its listing of the web application for "/".
        Assert.assertEquals(404, get("/nothing").getResponseCode());
        // A path ending in empty segments is not routed either.
        Assert.assertEquals(404, get("/nothing//").getResponseCode());
        Assert.assertEquals(200, get("/").getResponseCode());
    }
}
