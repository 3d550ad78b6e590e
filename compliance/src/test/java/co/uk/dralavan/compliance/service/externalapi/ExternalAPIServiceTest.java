/*
 * Tests the external detection API against an in-process JDK HTTP server bound to a free port on
 * 127.0.0.1. The server's reply status and body live in static volatile fields that the test
 * changes between calls. The handler records the last Authorization header and request body so the
 * test can check what the plugin sent. The configuration is posted first, after which creating a
 * page sends its text to the service. The request endpoint passes a call straight through and
 * reports failures in an API-ERROR-MESSAGE header.
 */
package co.uk.dralavan.compliance.service.externalapi;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalAPIServiceTest extends HostTestBase {

    /**
     * A successful reply that detects the word secret. It is the starting answer, and the test
     * restores it at the end.
     */
    private static final String DETECTED = "{\"status\":\"SUCCESS\",\"isDetected\":true,\"detectedText\":[\"secret\"],\"detectionDate\":0}";

    /** A small detection service on 127.0.0.1: it answers with the status and body set here, and keeps what it was sent. */
    private static HttpServer service;
    /**
     * These fields are volatile because the handler reads and writes them on the server's thread
     * while the test thread also uses them.
     */
    private static volatile int status = 200;
    private static volatile String answer = DETECTED;
    private static volatile String authorization;
    private static volatile String received;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // config URL is built.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/detect", exchange -> {
            // Only the last request's header and body are kept, since each call overwrites them.
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The status comes from the field, so the same handler can answer 200 or 503.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
    }

    @AfterAll
    static void stopService() {
        // Stops the server at once, with no delay for exchanges still in progress.
        service.stop(0);
    }

    @Test
    void pagesAreSentToTheDetectionService() {
        scanForSocialSecurityNumbers();
        String config = "{\"enabled\":true,\"url\":\"http://127.0.0.1:" + service.getAddress().getPort()
                + "/detect\",\"authHeader\":\"BEARER\",\"token\":\"t\"}";
        JsonNode stored = call("admin", "POST", REST + "/externalapi", config).json();
        assertTrue(stored.get("enabled").asBoolean());
        // The stored config comes back without its token, and the auth header type reads back as
        // it was set.
        assertFalse(stored.has("token"));
        assertEquals("BEARER", get("admin", REST + "/externalapi").json().get("authHeader").asText());

        long page = createPage("alice", "DEV", "Vault", "<p>the secret word</p>");
        // The BEARER type is sent as a Bearer header carrying the token. The page text travels in
        // the body, and the detected word comes back as the page's result.
        assertEquals("Bearer t", authorization);
        assertTrue(received.contains("the secret word"));
        assertEquals(List.of("secret"), results("alice", page));
        // A page with non-ASCII text checks that the text reaches the service intact, since the
        // handler decodes the body as UTF-8.
        createPage("alice", "DEV", "Café", "<p>the secret café</p>");
        assertTrue(received.contains("the secret café"));

        Reply passed = call("admin", "POST", REST + "/externalapi/request", "{\"pageId\":\"1\",\"pageName\":\"x\",\"content\":\"secret\"}");
        assertEquals(200, passed.status());
        assertEquals("secret", passed.json().get("detectedText").get(0).asText());

        // A FAIL answer still returns 200, with its error message at the end of the
        // API-ERROR-MESSAGE header. An HTTP 503 is passed on as 503 with the code in that header.
        answer = "{\"status\":\"FAIL\",\"errorMessage\":\"quota exceeded\",\"isDetected\":false,\"detectedText\":[],\"detectionDate\":0}";
        Reply failed = call("admin", "POST", REST + "/externalapi/request", "{\"pageId\":\"1\",\"pageName\":\"x\",\"content\":\"secret\"}");
        assertEquals(200, failed.status());
        assertTrue(failed.headers().firstValue("API-ERROR-MESSAGE").orElse("").endsWith("quota exceeded"));
        status = 503;
        Reply unavailable = call("admin", "POST", REST + "/externalapi/request", "{\"pageId\":\"1\",\"pageName\":\"x\",\"content\":\"secret\"}");
        assertEquals(503, unavailable.status());
        assertTrue(unavailable.headers().firstValue("API-ERROR-MESSAGE").orElse("").contains("503"));

        status = 200;
        // A reply with an extra unknown field is rejected and reported as Unexpected field in the
        // header.
        answer = "{\"status\":\"SUCCESS\",\"isDetected\":true,\"detectedText\":[\"secret\"],\"detectionDate\":0,\"extra\":1}";
        Reply strict = call("admin", "POST", REST + "/externalapi/request", "{\"pageId\":\"1\",\"pageName\":\"x\",\"content\":\"secret\"}");
        assertTrue(strict.headers().firstValue("API-ERROR-MESSAGE").orElse("").contains("Unexpected field"));
        // Restores the default answer for any later call. The status was already reset to 200
        // above.
        answer = DETECTED;
    }
}
