package dev.telrolio.staffmoderation.managers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BiConsumer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The remote web monitor (web.yml): once server-name is set, /sm web asks the monitor service for
 * this server's page, which the service creates on the first request and returns after that.
 */
public class RemoteCommandManager {

    private final StaffModeration plugin;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public RemoteCommandManager(StaffModeration plugin) {
        this.plugin = plugin;
        if (!new File(plugin.getDataFolder(), "web.yml").exists()) plugin.saveResource("web.yml", false);
    }

    /** Read on every use, so setting server-name needs no restart. */
    private FileConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "web.yml"));
    }

    public boolean isEnabled() {
        return !config().getString("server-name", "").isBlank();
    }

    /**
     * Exactly one of url and error is non-null. The request runs off the main thread; the callback
     * runs back on it, so it may message players.
     */
    public void createOrGetWebPage(BiConsumer<String, String> callback) {
        FileConfiguration config = config();
        String serverName = config.getString("server-name", "").trim();
        String serviceUrl = config.getString("service-url", "");
        JsonObject request = new JsonObject();
        request.addProperty("server-name", serverName);

        plugin.getScheduler().runAsync(() -> {
            String url = null;
            String error = null;
            try {
                HttpResponse<String> res = httpClient.send(HttpRequest.newBuilder()
                                .uri(URI.create(serviceUrl))
                                .timeout(Duration.ofSeconds(10))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8))
                                .build(),
                        HttpResponse.BodyHandlers.ofString());
                JsonObject body = JsonParser.parseString(res.body()).getAsJsonObject();
                if (res.statusCode() / 100 == 2 && body.has("url")) {
                    url = body.get("url").getAsString();
                } else {
                    error = body.has("error") ? body.get("error").getAsString() : "HTTP " + res.statusCode();
                }
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            final String finalUrl = url;
            final String finalError = error;
            plugin.getScheduler().runGlobal(() -> callback.accept(finalUrl, finalError));
        });
    }
}
