// Stand-in for an OpenRouter-style AI API: chat completions answered from the request itself, and the key-status endpoint.
package standin.services.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import standin.services.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import static standin.services.Json.obj;
import static standin.services.Json.str;

/**
 * No model runs here. A reply is made from the request: a staff request that starts with an
 * action the system prompt offers ("ban Alice griefing") comes back with an ACTION tag, "remember
 * …" with a MEMORY tag, and a question with the lines of the system prompt that share its words.
 */
public final class OpenRouterStandIn implements HttpHandler {

    /** Each key's spending limit in dollars; usage is charged per token, as the real service bills. */
    private static final double LIMIT = 10.0;
    private static final double DOLLARS_PER_TOKEN = 0.000002;
    private static final Set<String> ACTIONS = Set.of("ban", "tempban", "unban", "kick", "mute", "unmute",
        "freezechat", "unfreezechat", "vanish", "unvanish", "announce");
    private static final Set<String> COMMON = Set.of("the", "and", "what", "whats", "where", "when", "how", "who",
        "why", "are", "is", "to", "of", "in", "on", "it", "an", "do", "my", "me", "can", "you", "your", "this", "that",
        "for", "with", "about", "does", "server");

    private final Map<String, Double> usage = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // Any non-empty bearer key is accepted here, while OpenRouter answers 401 for a key it
        // does not know.
        if (key.isEmpty()) {
            Json.send(ex, 401, obj("error", obj("message", "No auth credentials found", "code", 401)));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/v1/key") && ex.getRequestMethod().equals("GET")) {
            double used = usage.getOrDefault(key, 0.0);
            // The limit and the rate limit are the same fixed values for every key in this stub,
            // whereas OpenRouter reports the limit set on each key, which can be null when the key
            // has none.
            Json.send(ex, 200, obj("data", obj("label", key.length() > 8 ? key.substring(0, 8) + "…" : key,
                "usage", used, "limit", LIMIT, "limit_remaining", Math.max(0, LIMIT - used), "is_free_tier", false,
                "rate_limit", obj("requests", 20, "interval", "10s"))));
        } else if (path.equals("/api/v1/chat/completions") && ex.getRequestMethod().equals("POST")) {
            complete(ex, key);
        } else {
            Json.send(ex, 404, obj("error", obj("message", "Not Found", "code", 404)));
        }
    }

    private void complete(HttpExchange ex, String key) throws IOException {
        JsonObject req = Json.parse(new String(Json.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        String system = "";
        String user = "";
        int promptChars = 0;
        for (JsonElement e : Json.array(req, "messages")) {
            JsonObject m = e.getAsJsonObject();
            String content = str(m, "content", "");
            promptChars += content.length();
            if (str(m, "role", "").equals("system")) system = content;
            if (str(m, "role", "").equals("user")) user = content;
        }
        if (user.isBlank()) {
            Json.send(ex, 400, obj("error", obj("message", "messages must end with a user turn", "code", 400)));
            return;
        }
        String reply = reply(system, question(user));
        // Token counts are estimated from text length at four characters a token, plus one, so a
        // 400-character prompt counts as 101 tokens; OpenRouter counts tokens with the model's
        // tokenizer.
        int prompt = promptChars / 4 + 1;
        int completion = reply.length() / 4 + 1;
        usage.merge(key, (prompt + completion) * DOLLARS_PER_TOKEN, Double::sum);
        System.out.println("[AI] " + str(req, "model", "?") + " asked \"" + question(user) + "\" → " + reply.replace("\n", " "));
        // The model named in the request is echoed back without any check, whereas OpenRouter
        // answers with an error for a model id it does not serve.
        Json.send(ex, 200, obj("id", "gen-" + UUID.randomUUID(), "object", "chat.completion",
            "created", System.currentTimeMillis() / 1000, "model", str(req, "model", ""),
            "choices", Json.arr(obj("index", 0, "finish_reason", "stop",
                "message", obj("role", "assistant", "content", reply))),
            "usage", obj("prompt_tokens", prompt, "completion_tokens", completion, "total_tokens", prompt + completion)));
    }

    /** The member's own words, where the bot wrapped them in a context note. */
    private static String question(String user) {
        for (String marker : List.of("User message:", "Original message:")) {
            int at = user.lastIndexOf(marker);
            if (at >= 0) return user.substring(at + marker.length()).replaceFirst("]\\s*$", "").trim();
        }
        return user.trim();
    }

    private static String reply(String system, String question) {
        String[] words = question.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (system.contains("ACTION") && ACTIONS.contains(verb)) return action(verb, words);
        if (verb.equals("remember") && words.length > 1) {
            String note = question.substring(words[0].length()).trim();
            return "Noted, I'll remember that.\n[MEMORY:" + note + "]";
        }
        Set<String> keys = new LinkedHashSet<>();
        for (String w : words) {
            String k = w.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (k.length() >= 2 && !COMMON.contains(k)) keys.add(k);
        }
        // Facts are the short lines of the prompt (lists, channel entries); long ones are instructions.
        List<String> lines = new ArrayList<>();
        for (String line : system.split("\n")) {
            String l = line.trim();
            if (!l.isEmpty() && l.length() <= 160 && score(l, keys) > 0) lines.add(l.replaceFirst("^-\\s*", ""));
        }
        lines.sort(Comparator.comparingInt((String l) -> score(l, keys)).reversed());
        if (lines.isEmpty()) return "I don't have anything on \"" + question + "\" in my notes — please open a ticket and staff will help.";
        return "About \"" + question + "\": " + String.join(" ", lines.subList(0, Math.min(2, lines.size())));
    }

    private static int score(String line, Set<String> keys) {
        String l = line.toLowerCase(Locale.ROOT);
        int n = 0;
        for (String k : keys) if (Pattern.compile("\\b" + Pattern.quote(k) + "\\b").matcher(l).find()) n++;
        return n;
    }

    /** "ban Alice 7d griefing" → [ACTION:ban|Alice|griefing|7d]; "announce <text>" carries the text as the reason. */
    private static String action(String verb, String[] words) {
        String target = "-";
        int from = 1;
        if (!verb.equals("announce") && !verb.endsWith("freezechat") && words.length > 1) {
            target = words[1];
            from = 2;
        }
        String duration = "-";
        List<String> reason = new ArrayList<>();
        for (int i = from; i < words.length; i++) {
            if (duration.equals("-") && words[i].matches("\\d+[smhdw]")) duration = words[i];
            else if (!words[i].equalsIgnoreCase("for")) reason.add(words[i]);
        }
        String why = reason.isEmpty() ? "-" : String.join(" ", reason);
        return "On it: " + verb + (target.equals("-") ? "" : " " + target) + ".\n[ACTION:" + verb + "|" + target + "|" + why + "|" + duration + "]";
    }
}
