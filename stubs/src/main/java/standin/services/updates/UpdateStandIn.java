// Stand-in for the update sources: Modrinth's project/<slug>/version API and BuiltByBit's resource pages, from updates.yml.
package standin.services.updates;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.yaml.snakeyaml.Yaml;
import standin.services.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.services.Json.obj;

public final class UpdateStandIn {

    private static final Pattern MODRINTH = Pattern.compile("^/v2/project/([^/]+)/version/?$");
    private static final Pattern BUILTBYBIT = Pattern.compile("^/resources/([a-z0-9-]+)\\.(\\d+)/?$");

    private final Map<String, Map<String, Object>> projects;

    public UpdateStandIn() {
        try (InputStream in = UpdateStandIn.class.getResourceAsStream("/standin/services/updates.yml")) {
            projects = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("updates.yml could not be read", e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> versions(String slug) {
        Map<String, Object> p = projects.get(slug);
        return p == null ? null : (List<Map<String, Object>>) p.get("versions");
    }

    /** api.modrinth.com */
    public HttpHandler modrinth() {
        return ex -> {
            Matcher m = MODRINTH.matcher(ex.getRequestURI().getPath());
            List<Map<String, Object>> versions = m.matches() ? versions(m.group(1)) : null;
            if (versions == null) {
                Json.send(ex, 404, obj("error", "not_found", "description", "the requested project was not found"));
                return;
            }
            JsonArray out = new JsonArray();
            for (Map<String, Object> v : versions) {
                // Ids are the hex hash of the version number, downloads are zero, loaders are
                // always paper and spigot and files is empty. Real Modrinth versions carry their
                // own ids, counts, loaders and files; keys from updates.yml overwrite these
                // defaults.
                var version = obj("id", Integer.toHexString(v.get("version_number").hashCode()), "project_id", m.group(1),
                    "name", projects.get(m.group(1)).get("name") + " " + v.get("version_number"), "featured", false,
                    "loaders", Json.arr("paper", "spigot"), "downloads", 0, "files", new JsonArray(),
                    "dependencies", new JsonArray());
                v.forEach((k, val) -> version.add(k, val instanceof List<?> l ? Json.arr(l.toArray()) : Json.el(val)));
                out.add(version);
            }
            System.out.println("[Modrinth] versions of " + m.group(1) + ": newest " + versions.get(0).get("version_number"));
            Json.send(ex, 200, out);
        };
    }

    /** builtbybit.com: the resource page names the newest version in its title, as the real page does. */
    public HttpHandler builtByBit() {
        return (HttpExchange ex) -> {
            Matcher m = BUILTBYBIT.matcher(ex.getRequestURI().getPath());
            // Only the slug picks the resource and the numeric id is ignored, whereas the real
            // site finds a resource by that number.
            List<Map<String, Object>> versions = m.matches() ? versions(m.group(1)) : null;
            if (versions == null) {
                Json.send(ex, 404, "text/html", "<html><body>Resource not found</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String title = projects.get(m.group(1)).get("name") + " v" + versions.get(0).get("version_number");
            String page = "<!DOCTYPE html><html><head><title>" + title + " | BuiltByBit</title></head><body><h1>" + title
                + "</h1><div class=\"changelog\">" + versions.get(0).get("changelog") + "</div></body></html>";
            System.out.println("[BuiltByBit] resource page " + m.group(1) + "." + m.group(2) + ": " + title);
            Json.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        };
    }
}
