// Stand-in for the remote web-monitor service: makes (or finds) the monitor page of a server name and answers its address.
package standin.services.webmonitor;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import standin.services.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.services.Json.obj;

public final class WebMonitorStandIn implements HttpHandler {

    private final String host;
    private final Map<String, String> pages = new ConcurrentHashMap<>();

    public WebMonitorStandIn(String host) {
        this.host = host;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/page") || !ex.getRequestMethod().equals("POST")) {
            Json.send(ex, 404, obj("error", "no such endpoint"));
            return;
        }
        JsonObject req = Json.parse(new String(Json.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        String name = Json.str(req, "server-name", "").trim();
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (slug.isEmpty()) {
            Json.send(ex, 400, obj("error", "server-name is empty"));
            return;
        }
        boolean created = !pages.containsKey(slug);
        String url = pages.computeIfAbsent(slug, s -> "https://" + host + "/s/" + s);
        System.out.println("[WebMonitor] " + (created ? "created" : "found") + " the page of \"" + name + "\": " + url);
        Json.send(ex, created ? 201 : 200, obj("url", url));
    }
}
