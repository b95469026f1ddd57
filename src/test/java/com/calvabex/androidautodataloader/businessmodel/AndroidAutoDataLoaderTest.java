/*
 * Runs a local HTTP server that serves an RSS feed only at /car.xml and answers 404 everywhere
 * else, then checks AndroidAutoDataLoader against it. A successful load stores the body in the
 * app's android_auto_feed file and returns true. A failed load returns false and leaves the stored
 * copy as it was, and deleteData removes the file. The server is started before each test and
 * stopped after it.
 */
package com.calvabex.androidautodataloader.businessmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidAutoDataLoaderTest {
    /**
     * This body is written by the server and compared byte for byte with the stored file.
     */
    private static final String FEED = "<rss><channel><item><title>Morning show</title></item></channel></rss>";
    private HttpServer server;
    private String base;

    @Before
    public void startFeedServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/car.xml");
            byte[] body = (found ? FEED : "missing").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, so every response has a fixed
            // Content-Length.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is only known once the server is bound, so the base URL is built from its
        // address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopFeedServer() {
        // A delay of 0 stops the server at once, so its port is not held into the next test.
        server.stop(0);
    }

    @Test
    public void carFeedIsKeptUntilTheConfigDropsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File kept = new File(context.getFilesDir(), "android_auto_feed");
        AndroidAutoDataLoader loader = new AndroidAutoDataLoader(context);

        assertTrue(loader.loadData(base + "/car.xml"));
        assertEquals(FEED, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        assertFalse(loader.loadData(base + "/gone.xml"));
        // The 404 load must not overwrite or delete the copy kept from the first load.
        assertEquals(FEED, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        loader.deleteData(context);
        assertFalse(kept.exists());
    }
}
