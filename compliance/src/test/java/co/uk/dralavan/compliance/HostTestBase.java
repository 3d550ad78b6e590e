package co.uk.dralavan.compliance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import host.Host;
import host.HostSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the host the start command starts, in-process, with an in-memory database, the test seed
 * and a free port, and calls it over HTTP as a browser would.
 */
public abstract class HostTestBase {

    protected static final String REST = "/rest/server-classification/1.0";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected static Host host;
    protected static String databaseUrl;
    protected static Path outbox;

    @BeforeAll
    static void startHost() throws Exception {
        databaseUrl = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        host = start(databaseUrl);
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.stop();
    }

    protected static Host start(String databaseUrl) throws Exception {
        return start(databaseUrl, "test-seed.json");
    }

    protected static Host start(String databaseUrl, String seed) throws Exception {
        Host started = new Host(settings(databaseUrl, seed));
        started.start();
        return started;
    }

    protected static HostSettings settings(String databaseUrl, String seed) {
        outbox = Path.of("target", "test-outbox", UUID.randomUUID().toString());
        return HostSettings.load()
                .set("host.port", "0")
                .set("host.db.url", databaseUrl)
                .set("host.seed", seed)
                .set("host.outbox", outbox.toString());
    }

    public record Reply(int status, String body, HttpHeaders headers) {
        public JsonNode json() {
            try {
                return MAPPER.readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException(body, e);
            }
        }
    }

    protected static Reply call(String user, String method, String path, String json) {
        return callOn(host, user, method, path, json);
    }

    protected static Reply callOn(Host target, String user, String method, String path, String json) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target.getBaseUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body(), response.headers());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    protected static Reply get(String user, String path) {
        return call(user, "GET", path, null);
    }

    /** Changes the plugin's tables as a database administrator would, with the values bound in order. */
    protected static void sql(String statement, Object... values) {
        try (Connection connection = DriverManager.getConnection(databaseUrl, "sa", "");
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                prepared.setObject(i + 1, values[i]);
            }
            prepared.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(statement, e);
        }
    }

    /** The id of the page with this title in the space, as the user sees it. */
    protected static long pageId(String user, String space, String title) {
        return get(user, "/rest/api/content?spaceKey=" + space + "&title=" + title.replace(" ", "%20"))
                .json().get("results").get(0).get("id").asLong();
    }

    protected static long createPage(String user, String space, String title, String body) {
        return call(user, "POST", "/rest/api/content", "{\"type\":\"page\",\"title\":\"" + title + "\",\"space\":{\"key\":\""
                + space + "\"},\"body\":{\"storage\":{\"value\":\"" + body + "\"}}}").json().get("id").asLong();
    }

    /** Turns real-time scanning on, with the whole site in scope and a pattern for US social security numbers. */
    protected static int scanForSocialSecurityNumbers() {
        get("admin", REST + "/level");
        call("admin", "POST", REST + "/settings", "{\"realTime\":true,\"scheduled\":false,\"actingUser\":\"admin\"}");
        call("admin", "POST", REST + "/scope", "{\"scope\":\"enabled\",\"spaces\":[]}");
        call("admin", "PUT", REST + "/extraction", "{\"name\":\"SSN\",\"description\":\"d\",\"icon\":\"id\",\"regEx\":\"\\\\d{3}-\\\\d{2}-\\\\d{4}\"}");
        for (JsonNode extraction : get("admin", REST + "/extraction").json()) {
            if (extraction.get("name").asText().equals("SSN")) {
                call("admin", "POST", REST + "/extraction/status?id=" + extraction.get("id").asInt() + "&status=true", null);
                return extraction.get("id").asInt();
            }
        }
        throw new IllegalStateException("The SSN pattern was not created");
    }

    /** Adds a task as an administrator and answers its id. */
    protected static int addTask(String taskType, String paramsJson) {
        String params = paramsJson == null ? "" : ",\"paramsJson\":\"" + paramsJson.replace("\"", "\\\"") + "\"";
        return call("admin", "POST", REST + "/task", "{\"taskType\":\"" + taskType + "\"" + params + "}").json().get("id").asInt();
    }

    /** Waits up to 30 seconds for the task to reach one of the statuses, and answers it. */
    protected static JsonNode awaitTask(int id, String... statuses) throws InterruptedException {
        List<String> wanted = List.of(statuses);
        for (int i = 0; i < 300; i++) {
            JsonNode task = get("admin", REST + "/task/" + id).json();
            if (wanted.contains(task.get("status").asText())) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Task " + id + " did not reach " + wanted + ": " + get("admin", REST + "/task/" + id).body());
    }

    /** The id of the first active result on a page. */
    protected static int firstResult(long page) {
        return get("alice", REST + "/analysis/page?pid=" + page).json().get(0).get("id").asInt();
    }

    /** The texts of the active results of a page, as the user sees them. */
    protected static List<String> results(String user, long page) {
        List<String> texts = new ArrayList<>();
        get(user, REST + "/analysis/page?pid=" + page).json().forEach(result -> texts.add(result.get("text").asText()));
        Collections.sort(texts);
        return texts;
    }

    /** The value of a content property, or null when the page has none. */
    protected static JsonNode property(long pageId, String key) {
        Reply reply = get("alice", "/rest/api/content/" + pageId + "/property/" + key);
        return reply.status() == 404 ? null : reply.json().get("value");
    }

    /** The name of the level a page is classified at, or null when it is not classified. */
    protected static String level(long pageId) {
        JsonNode classification = property(pageId, "classification");
        return classification == null ? null : classification.get("name").get("value").asText();
    }
}
