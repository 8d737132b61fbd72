/*
 * Serves a chosen answer for the update check from a local HTTP server and points the plugin at it
 * through the ggbackup.update-url system property, then checks the console banner and the notice
 * sent to players who join.
 */
package de.valsalio.ggBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The update notice, with the check pointed at a small HTTP server on this machine.
 */
class UpdateCheckTest {

    private HttpServer http;
    private String address;
    private String previousUrl;
    /**
     * Counted down once the handler has answered, so a test can wait until the check has really
     * happened.
     */
    private final CountDownLatch asked = new CountDownLatch(1);

    @BeforeEach
    void startHttpServer() throws Exception {
        // Port 0 lets the system pick a free port, which the next lines read back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.start();
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        previousUrl = System.getProperty("ggbackup.update-url");
    }

    @AfterEach
    void stopHttpServer() {
        System.setProperty("ggbackup.update-url", previousUrl);
        http.stop(0);
    }

    /**
     * Starts the plugin with its check pointed at an answer of the status and body given.
     */
    private TestServer checkAgainst(int status, String body) throws Exception {
        // Registered before the plugin starts, so the plugin's first request already finds this
        // handler.
        http.createContext("/updater.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            asked.countDown();
        });
        System.setProperty("ggbackup.update-url", address + "/updater.json");
        return TestServer.fresh();
    }

    @Test
    void newerVersionShowsBannerAndTellsOpsOnJoin() throws Exception {
        String download = address + "/ggBackup.jar";
        try (TestServer server = checkAgainst(200,
                "{\"version\": \"99.0.0\", \"download\": \"" + download + "\", \"changelog\": \"Faster zips\"}")) {
            server.await("ggBackup Update: 1.0.0 → 99.0.0");
            server.await("Faster zips");
            server.await("↳ " + download.replace("http://", ""));
            // alice joins as op and bob without; only alice must get the notice, and bob no line
            // at all.
            server.command("join alice op", "join bob");
            String notice = server.await("[to alice] [ggBackup] ★ Update: 1.0.0 → 99.0.0");
            assertTrue(notice.endsWith("[Download] <OPEN_URL " + download + ">"), notice);
            assertEquals(0, server.count("[to bob]"));
        }
    }

    @Test
    void answerOtherThan200ChangesNothing() throws Exception {
        try (TestServer server = checkAgainst(404, "{\"version\": \"99.0.0\"}")) {
            // Waits until the 404 has been sent, so the missing notice below cannot come from a
            // check that has not run yet.
            assertTrue(asked.await(60, TimeUnit.SECONDS));
            server.command("join alice op");
            // A line that should never appear cannot be awaited, so a fixed pause gives the plugin
            // time to act before counting.
            Thread.sleep(3000);
            assertEquals(0, server.count("99.0.0"));
        }
    }
}
