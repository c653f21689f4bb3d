// Stand-in for ip-api.com: /json/<ip>?fields=… answered from the table in ip-api.yml.
package standin.services.ipapi;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.yaml.snakeyaml.Yaml;
import standin.services.Json;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

public final class IpApiStandIn implements HttpHandler {

    private final Map<String, Map<String, Object>> table;

    public IpApiStandIn() {
        try (InputStream in = IpApiStandIn.class.getResourceAsStream("/standin/services/ip-api.yml")) {
            table = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("ip-api.yml could not be read", e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/json/")) {
            Json.send(ex, 404, "text/plain", "404 page not found".getBytes());
            return;
        }
        String ip = path.substring("/json/".length());
        JsonObject all = new JsonObject();
        if (reserved(ip)) {
            all.addProperty("status", "fail");
            all.addProperty("message", "reserved range");
        } else {
            Map<String, Object> row = table.getOrDefault(ip, table.get("*"));
            all.addProperty("status", "success");
            row.forEach((k, v) -> all.add(k, Json.el(v)));
        }
        all.addProperty("query", ip);
        // Only the fields asked for, as the real service does; status and message always come back.
        String fields = Json.query(ex).get("fields");
        JsonObject answer = all;
        // A numeric fields value, which the real service reads as a bit mask, is ignored here, and
        // every field comes back.
        if (fields != null && !fields.isBlank() && !fields.matches("\\d+")) {
            answer = new JsonObject();
            for (String f : Arrays.asList(fields.split(","))) {
                if (all.has(f.trim())) answer.add(f.trim(), all.get(f.trim()));
            }
            if (!answer.has("status")) answer.add("status", all.get("status"));
            if (all.has("message")) answer.add("message", all.get("message"));
        }
        System.out.println("[ip-api] " + ip + " → " + answer);
        Json.send(ex, 200, answer);
    }

    private static boolean reserved(String ip) {
        // Private, loopback and malformed addresses all get "reserved range" here; real ip-api
        // answers "private range" or "invalid query" for those.
        return ip.startsWith("10.") || ip.startsWith("127.") || ip.startsWith("192.168.") || ip.startsWith("0.")
            || ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*") || ip.equals("::1") || !ip.matches("[0-9a-fA-F:.]+");
    }
}
