package dev.telrolio.staffmoderation.utils;

import dev.telrolio.staffmoderation.StaffModeration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * ImageGenHelper — Hugging Face Inference API client for AI-generated images.
 *
 * Calls Hugging Face's image-generation API directly via Java's built-in
 * HttpClient. No SDK, no third-party libraries.
 *
 * Default model: FLUX.1-schnell. The model can be overridden in the discord config.
 *
 * Threading:
 *   generate(prompt) returns a CompletableFuture. The HTTP call is sent
 *   asynchronously, off the main server thread. Callers should chain onto the
 *   future and use Bukkit's scheduler if they need to dispatch back to the main thread.
 *
 * Request:
 *   POST https://api-inference.huggingface.co/models/{model}
 *   Headers:
 *     Authorization: Bearer <api key>
 *     Content-Type: application/json
 *   Body:
 *     { "inputs": "<prompt>" }
 *   Response (200): image bytes, checked by magic bytes (PNG or JPEG).
 *   Response (503): model is loading.
 *   Response (429): rate-limited.
 *
 * Configuration (discord config):
 *   image-gen:
 *     enabled: false
 *     hf-api-key: PUT_YOUR_HF_API_KEY_HERE
 *     model: black-forest-labs/FLUX.1-schnell
 *     timeout-seconds: 60
 *
 * When enabled=false OR the API key is blank or the placeholder, generate()
 * returns null immediately and no network call is made.
 */
public class ImageGenHelper {

    private static final String DEFAULT_MODEL = "black-forest-labs/FLUX.1-schnell";
    private static final String HF_API_BASE   = "https://api-inference.huggingface.co/models/";

    private final StaffModeration plugin;
    private final HttpClient httpClient;

    public ImageGenHelper(StaffModeration plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    private FileConfiguration cfg() {
        return plugin.getDiscordManager() != null ? plugin.getDiscordManager().getDiscordConfig() : null;
    }

    public boolean isEnabled() {
        FileConfiguration config = cfg();
        if (config == null) return false;
        // A blank or placeholder key counts as disabled even when enabled is true.
        String key = config.getString("image-gen.hf-api-key", "");
        return config.getBoolean("image-gen.enabled", false)
                && !key.isBlank()
                && !key.equals("PUT_YOUR_HF_API_KEY_HERE");
    }

    /**
     * Generates an image from a text prompt. Returns a CompletableFuture that
     * resolves to the raw image bytes (PNG or JPEG), or null on any failure.
     *
     * Failures log a warning internally and complete the future with null.
     */
    public CompletableFuture<byte[]> generate(String prompt) {
        // Checked before any other setting is read, so a disabled helper sends no request.
        if (!isEnabled()) {
            return CompletableFuture.completedFuture(null);
        }

        FileConfiguration config = cfg();
        // Settings are read on each call rather than in the constructor.
        String model = config.getString("image-gen.model", DEFAULT_MODEL);
        // Covers the whole request and response. This is separate from the 15s connect timeout set
        // on the client.
        int timeoutSeconds = config.getInt("image-gen.timeout-seconds", 60);
        String apiKey = config.getString("image-gen.hf-api-key", "");

        String url = HF_API_BASE + model;
        // Minimal JSON body, built by hand to avoid a JSON dependency; the prompt is escaped.
        String escapedPrompt = escapeJson(prompt);
        String jsonBody = "{\"inputs\":" + escapedPrompt + "}";

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();
        } catch (Exception e) {
            // For example, this happens when the model value does not form a valid URI. The
            // failure is reported through the same null result.
            plugin.getLogger().warning("[ImageGen] Error building request: " + e.getMessage());
            return CompletableFuture.completedFuture(null);
        }

        // exceptionally turns network errors and timeouts into null. The returned future therefore
        // always completes normally, and callers only need a null check.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    int code = response.statusCode();
                    if (code == 200) {
                        byte[] body = response.body();
                        if (body != null && body.length > 4) {
                            // Sanity check that the response is actually an image,
                            // not an error body returned with 200 OK.
                            boolean looksLikePng = body[0] == (byte) 0x89 && body[1] == 0x50;
                            // PNG data starts with 0x89 0x50 and JPEG with 0xFF 0xD8. Only these
                            // first two bytes are compared.
                            boolean looksLikeJpeg = body[0] == (byte) 0xFF && body[1] == (byte) 0xD8;
                            if (looksLikePng || looksLikeJpeg) {
                                plugin.getLogger().info("[ImageGen] Generated image (" + body.length
                                        + " bytes) for prompt: " + truncate(prompt));
                                return body;
                            }
                        }
                        // Reached for a 200 whose body is 4 bytes or shorter, or starts with
                        // neither image signature.
                        plugin.getLogger().warning("[ImageGen] Response wasn't an image. Body: "
                                + truncate(new String(body)));
                        return null;
                    } else if (code == 503) {
                        plugin.getLogger().warning("[ImageGen] Model is loading (503). Try again in ~30s.");
                        return null;
                    } else if (code == 429) {
                        plugin.getLogger().warning("[ImageGen] Rate limited (429). Try again later.");
                        return null;
                    } else {
                        plugin.getLogger().warning("[ImageGen] HTTP " + code + ": "
                                + truncate(new String(response.body())));
                        return null;
                    }
                })
                .exceptionally(e -> {
                    plugin.getLogger().warning("[ImageGen] Request failed: " + e.getMessage());
                    return null;
                });
    }

    // ---- Internals ----

    /**
     * Minimal JSON string escaping for a single string value. Wraps in quotes.
     * Handles backslash, double quote, newline and carriage return. Not a
     * full JSON escaper.
     */
    private String escapeJson(String s) {
        StringBuilder sb = new StringBuilder("\"");
        // Backslashes must be escaped first, or the backslashes added for quotes and newlines
        // would be doubled. Example: a"b becomes "a\"b" including the wrapping quotes.
        String safe = s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        sb.append(safe).append("\"");
        return sb.toString();
    }

    private String truncate(String s) {
        if (s == null) return "null";
        // Keeps log lines short: strings over 200 characters are cut to the first 200 plus "...".
        if (s.length() > 200) return s.substring(0, 200) + "...";
        return s;
    }
}
