package kr.calrodex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** Test helpers: pump the main looper until a condition holds, and serve a fixed body. */
public class Pump {
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 20 s of wall time; each step runs main-looper work due within the next 100 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Gives background threads real time between steps.
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts AdServer answering every request with the body. */
    public static HttpServer serve(String body) throws Exception {
        HttpServer server = AdServer.start();
        // Replaces AdServer's handler, keeping its HTTPS setup and proxy.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        return server;
    }
}
