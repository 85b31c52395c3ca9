/*
 * Sends a JSON object as a UTF-8 POST body to one fixed URL and returns the answer as text or as
 * parsed JSON. requestPost goes through getStrRequestPost, and both log a warning and return null
 * on failure instead of throwing.
 */
package elbelor.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP POST of JSON to address + path; an address without a scheme is taken as http.
 */
public class HttpPostMessenger implements IPostMessenger {
    protected static Logger log = LoggerFactory.getLogger(HttpPostMessenger.class);

    /**
     * One client is shared by every instance, with 5 seconds to connect, while each request allows
     * 120 seconds for its answer.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private final String url;

    public HttpPostMessenger(String address, String path) {
        url = (address.contains("://") ? address : "http://" + address) + path;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getStrRequestPost(JsonObject request) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(120))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8))
                    .build();
            // The body is returned whatever the status code, so an error page comes back as text.
            return client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (Exception e) {
            log.warn("POST {} failed: {}", url, e.toString());
            return null;
        }
    }

    @Override
    public JsonElement requestPost(JsonObject request) {
        String body = getStrRequestPost(request);
        if (body == null) return null;
        try {
            return JsonParser.parseString(body);
        } catch (Exception e) {
            log.warn("POST {} answered no JSON", url);
            return null;
        }
    }
}
