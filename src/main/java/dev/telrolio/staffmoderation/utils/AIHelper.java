/*
 * Sends chat-completion requests to a configured AI HTTP endpoint and turns the responses into
 * reply text for a Discord and Minecraft moderation plugin. ask builds a system prompt from
 * several sources: config text, the guild's text channel list, pinned content of a guessed
 * channel, stored per-user notes and caller-supplied database text. It then adds the replayed
 * history and the new message, sends everything asynchronously with retries, and cleans the reply.
 * Conversation history lives in memory per channel-and-user key, while per-user notes go through
 * the plugin's database manager. Static helpers read and strip [ACTION:...] and [MEMORY:...] tags,
 * and a separate path reads key credit from OpenRouter and formats it.
 */
package dev.telrolio.staffmoderation.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Message;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public class AIHelper {

    /**
     * One chat message kept in history; role holds the API role string, which ask always writes as
     * "user" or "assistant", and it is sent as-is when history is replayed.
     */
    public record Turn(String role, String content) {}

    /**
     * Maps a "channelId:userId" key to that conversation's recent turns, oldest first. It is
     * shared between ask's calling thread and the async reply callbacks, so both the map and each
     * deque are concurrent types.
     */
    private final Map<String, Deque<Turn>> channelHistory = new ConcurrentHashMap<>();
    /**
     * Maximum turns kept per key, so about six question-and-answer pairs before the oldest turns
     * are dropped.
     */
    private static final int MAX_HISTORY   = 12;
    /**
     * Note cap passed to the database call on every stored memory note.
     */
    private static final int MAX_USER_MEMORY = 8;

    private final StaffModeration plugin;
    private final HttpClient httpClient;

    public static final String OWNER_NAME = "ExampleOwner";

    /**
     * Reads the base persona from ai.system-context. A blank value or any exception, for example a
     * null Discord manager, falls back to the built-in default text, so the prompt never starts
     * empty.
     */
    private String loadSystemContext() {
        try {
            String ctx = plugin.getDiscordManager().getDiscordConfig()
                    .getString("ai.system-context", "")
                    .trim();
            if (ctx.isEmpty()) return "You are Lunaveil, the AI assistant of LunaveilSMP. You are staff, not a generic chatbot. Only answer questions about LunaveilSMP, Minecraft, and general knowledge. Staff members (Staff role) can request moderation actions via ACTION tags.";
            return ctx;
        } catch (Exception e) {
            return "You are Lunaveil, the AI assistant of LunaveilSMP. You are staff, not a generic chatbot. Only answer questions about LunaveilSMP, Minecraft, and general knowledge. Staff members (Staff role) can request moderation actions via ACTION tags.";
        }
    }

    /**
     * Reads the server description from ai.server-info and uses DEFAULT_SERVER_INFO when the value
     * is blank or the lookup throws.
     */
    private String loadServerInfo() {
        try {
            String info = plugin.getDiscordManager().getDiscordConfig()
                    .getString("ai.server-info", "")
                    .trim();
            if (info.isEmpty()) return DEFAULT_SERVER_INFO;
            return info;
        } catch (Exception e) {
            return DEFAULT_SERVER_INFO;
        }
    }

    /**
     * One moderation request that the AI embedded in a reply; every field is trimmed and may be an
     * empty string.
     */
    public record ActionRequest(String type, String target, String reason, String duration) {}

    /**
     * Matches [ACTION:type|target|reason|duration]. The type must be letters only, target and
     * reason cannot contain '|', and duration runs up to the first ']'.
     */
    private static final Pattern ACTION_PATTERN = Pattern.compile(
            "\\[ACTION:([a-zA-Z]+)\\|([^|]*)\\|([^|]*)\\|([^\\]]*)\\]"
    );

    /**
     * Only the first tag in the text is returned. For example, "ok
     * [ACTION:Ban|Player1|griefing|7d]" yields ("ban", "Player1", "griefing", "7d"). Null input or
     * no match returns null.
     */
    public static ActionRequest parseAction(String aiText) {
        if (aiText == null) return null;
        Matcher m = ACTION_PATTERN.matcher(aiText);
        if (!m.find()) return null;
        String type   = m.group(1).trim().toLowerCase();
        String target = m.group(2).trim();
        String reason = m.group(3).trim();
        String dur    = m.group(4).trim();
        return new ActionRequest(type, target, reason, dur);
    }

    /**
     * Removes every ACTION tag, not just the first, then trims the text. ask does not call this,
     * so callers must strip ACTION tags themselves.
     */
    public static String stripAction(String aiText) {
        if (aiText == null) return null;
        return ACTION_PATTERN.matcher(aiText).replaceAll("").trim();
    }

    /**
     * Matches [MEMORY:note]; the note runs up to the first ']', so a note cannot contain that
     * character.
     */
    private static final Pattern MEMORY_PATTERN = Pattern.compile("\\[MEMORY:([^\\]]*)\\]");

    /**
     * Returns the trimmed text of the first MEMORY tag, for example "prefers English" from
     * "[MEMORY: prefers English ]". An empty tag, no tag or null input gives null.
     */
    public static String parseMemoryNote(String aiText) {
        if (aiText == null) return null;
        Matcher m = MEMORY_PATTERN.matcher(aiText);
        if (!m.find()) return null;
        String note = m.group(1).trim();
        return note.isEmpty() ? null : note;
    }

    public static String stripMemory(String aiText) {
        if (aiText == null) return null;
        return MEMORY_PATTERN.matcher(aiText).replaceAll("").trim();
    }

    /**
     * The client only sets a 10-second connect timeout; each request sets its own overall timeout
     * from config.
     */
    public AIHelper(StaffModeration plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Returns null when the Discord manager is absent, and every caller checks for that before
     * reading keys.
     */
    private FileConfiguration cfg() {
        return plugin.getDiscordManager() != null ? plugin.getDiscordManager().getDiscordConfig() : null;
    }

    /**
     * AI is on only when ai.enabled is true and the API key is non-blank and differs from the
     * placeholder shipped in config. ask relies on this check to know cfg() is non-null.
     */
    public boolean isEnabled() {
        FileConfiguration c = cfg();
        if (c == null) return false;
        String key = getApiKey();
        return c.getBoolean("ai.enabled", false)
                && key != null && !key.isBlank()
                && !key.equals("PUT_YOUR_AI_API_KEY_HERE");
    }

    private String getApiKey() {
        FileConfiguration c = cfg();
        return c == null ? "" : c.getString("ai.api-key", "");
    }

    /**
     * A null user id maps to "unknown", so every anonymous caller in one channel shares a single
     * history.
     */
    private static String historyKey(String channelId, String userId) {
        return channelId + ":" + (userId != null ? userId : "unknown");
    }

    /**
     * Appends one turn and trims from the front until at most MAX_HISTORY turns remain. The deque
     * is created on first use per key.
     */
    public void addHistory(String channelId, String userId, String role, String content) {
        String key = historyKey(channelId, userId);
        // A concurrent deque: a reply callback may append while the next request replays it.
        Deque<Turn> dq = channelHistory.computeIfAbsent(key, k -> new ConcurrentLinkedDeque<>());
        dq.addLast(new Turn(role, content));
        while (dq.size() > MAX_HISTORY) dq.pollFirst();
    }

    /**
     * The ":" separator limits removal to keys whose channel part equals channelId exactly, as
     * long as ids contain no colon.
     */
    public void clearHistory(String channelId) {
        // Clear history for all users in this scope/channel
        String prefix = channelId + ":";
        channelHistory.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /**
     * Null ids, null notes and blank notes are ignored. Database failures are logged and swallowed
     * so they never break a reply.
     */
    public void addUserMemory(String discordId, String note) {
        if (discordId == null || note == null || note.isBlank()) return;
        try {
            plugin.getDatabaseManager().addAiUserMemory(discordId, note.trim(), MAX_USER_MEMORY);
        } catch (Exception e) {
            plugin.getLogger().warning("[AIHelper] Could not persist user memory: " + e.getMessage());
        }
    }

    /**
     * Returns "" on a database error or when there are no notes, and buildSystemPrompt skips the
     * section in that case.
     */
    private String getUserMemoryBlock(String discordId) {
        List<String> notes;
        try {
            notes = plugin.getDatabaseManager().getAiUserMemory(discordId);
        } catch (Exception e) {
            return "";
        }
        if (notes == null || notes.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("What you remember about this specific user from past conversations:\n");
        for (String n : notes) sb.append("- ").append(n).append("\n");
        return sb.toString();
    }

    /**
     * Emits one line per text channel visible to the bot: name, id and topic. Newlines in a topic
     * are flattened so each channel stays on a single line. Any exception or a missing JDA
     * instance yields "".
     */
    private String buildChannelDirectory() {
        try {
            JDA jda = plugin.getDiscordManager() != null ? plugin.getDiscordManager().getJda() : null;
            if (jda == null) return "";
            StringBuilder sb = new StringBuilder("Server text channels (name — id — topic, use these to point users to the right place):\n");
            for (TextChannel tc : jda.getTextChannels()) {
                sb.append("#").append(tc.getName())
                        .append(" — id: ").append(tc.getId());
                String topic = tc.getTopic();
                if (topic != null && !topic.isBlank()) {
                    sb.append(" — ").append(topic.replace("\n", " ").trim());
                }
                sb.append("\n");
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Picks the first text channel whose lowercased name contains the hint, in the order JDA lists
     * them. For example, "#Rules" becomes "rules" and matches "server-rules". A null or blank
     * hint, which guessChannelHint can return, gives "".
     */
    private String fetchChannelContent(String nameOrHint) {
        try {
            JDA jda = plugin.getDiscordManager() != null ? plugin.getDiscordManager().getJda() : null;
            if (jda == null || nameOrHint == null || nameOrHint.isBlank()) return "";
            String hint = nameOrHint.toLowerCase().replace("#", "").trim();
            TextChannel target = null;
            for (TextChannel tc : jda.getTextChannels()) {
                if (tc.getName().toLowerCase().contains(hint)) {
                    target = tc;
                    break;
                }
            }
            if (target == null) return "";
            StringBuilder sb = new StringBuilder("Content of #").append(target.getName())
                    .append(" (id: ").append(target.getId()).append("):\n");
            String topic = target.getTopic();
            if (topic != null && !topic.isBlank()) sb.append("Topic: ").append(topic).append("\n");
            // complete() blocks the calling thread until JDA has fetched the pinned messages; this
            // runs while ask builds the prompt, before any HTTP call.
            List<Message> pinned = target.retrievePinnedMessages().complete();
            if (pinned != null && !pinned.isEmpty()) {
                for (Message m : pinned) {
                    String text = m.getContentDisplay();
                    if (text != null && !text.isBlank()) sb.append("- ").append(text.replace("\n", " ").trim()).append("\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs a keyword check on the lowercased message.
     */
    private boolean looksLikeChannelLookup(String message) {
        // Keyword check for messages asking where something is or what a channel says
        if (message == null) return false;
        String m = message.toLowerCase();
        // && binds tighter than ||, so "paano" counts only when "ticket" is also present, while
        // every other keyword matches on its own.
        return m.contains("rules") || m.contains("paano") && m.contains("ticket") || m.contains("saan")
                || m.contains("nasaan") || m.contains("where") || m.contains("channel")
                || m.contains("anong rules") || m.contains("ano rules");
    }

    /**
     * Checks keywords in order, so the first match wins; "rule" beats "ticket" when a message has
     * both. Returns null when nothing matches, and then no channel content is fetched.
     */
    private String guessChannelHint(String message) {
        String m = message == null ? "" : message.toLowerCase();
        if (m.contains("rule"))     return "rules";
        if (m.contains("ticket"))   return "ticket";
        if (m.contains("store") || m.contains("shop") || m.contains("bili") || m.contains("rank")) return "store";
        if (m.contains("announce")) return "announce";
        return null;
    }

    /**
     * No channel id and no user id, so no history is read or written and no memory note is stored.
     */
    public CompletableFuture<String> ask(String message) {
        return ask(message, null, null, null);
    }

    public CompletableFuture<String> ask(String message, String dbContext) {
        return ask(message, dbContext, null, null);
    }

    /**
     * Completes with null when AI is disabled, when all attempts fail or when the reply is
     * rejected. Otherwise it completes with the reply after the MEMORY tag is stripped; any ACTION
     * tag is left in.
     */
    public CompletableFuture<String> ask(String userMessage, String dbContext, String channelId, String discordId) {
        if (!isEnabled()) return CompletableFuture.completedFuture(null);

        FileConfiguration c = cfg();

        String apiUrl  = c.getString("ai.api-url", "https://openrouter.ai/api/v1/chat/completions");
        String model   = c.getString("ai.model", "meta-llama/llama-3.1-8b-instruct:free");
        int timeout    = c.getInt("ai.timeout-seconds", 15);
        int maxRetries = c.getInt("ai.max-retries", 5);
        // Builds the message list before recording the new user turn. buildMessages already
        // appends the current message, so recording it first would send it twice.
        JsonArray messages = buildMessages(buildSystemPrompt(dbContext, discordId, userMessage), channelId, discordId, userMessage);

        // The user turn is recorded even if the request later fails, in which case no assistant
        // turn follows it.
        if (channelId != null) addHistory(channelId, discordId, "user", userMessage);

        return sendWithRetry(apiUrl, model, messages, timeout, maxRetries, 0)
                .thenApply(reply -> {
                    if (reply == null) return null;

                    // Extract and persist any memory note the AI tagged
                    String memNote = parseMemoryNote(reply);
                    if (memNote != null && discordId != null) {
                        addUserMemory(discordId, memNote);
                    }

                    // Strip memory tag before returning to callers
                    String clean = stripMemory(reply);

                    // History stores the text returned to the caller, so replayed assistant turns
                    // keep any ACTION tag but never a MEMORY tag.
                    if (channelId != null) addHistory(channelId, discordId, "assistant", clean);
                    return clean;
                });
    }

    /**
     * Passing a null message makes looksLikeChannelLookup false, so this variant never fetches
     * pinned channel content.
     */
    private String buildSystemPrompt(String dbContext, String discordId) {
        return buildSystemPrompt(dbContext, discordId, null);
    }

    /**
     * Sections are appended in a fixed order: persona, server info, channel directory with link
     * instructions, matched channel content, user notes, and then database text. Each optional
     * section is added only when non-blank, and database text goes last.
     */
    private String buildSystemPrompt(String dbContext, String discordId, String userMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append(loadSystemContext());

        String serverInfo = loadServerInfo();
        sb.append("\n\nServer Knowledge (source of truth):\n").append(serverInfo.trim());

        String dir = buildChannelDirectory();
        if (!dir.isBlank()) {
            sb.append("\n\n").append(dir.trim());
            sb.append("\nWhen someone asks where to find something (rules, tickets, store, etc.), ")
                    .append("mention the matching channel using its ID in the exact format <#id> (e.g. <#123456789012345678>) ")
                    .append("— this is what makes it a real clickable Discord channel link. Do NOT write it as plain ")
                    .append("\"#channel-name\" text, since that does not render as a link or ping in Discord, only <#id> does. ")
                    .append("Use the id value listed next to the matching channel above.");
        }

        if (looksLikeChannelLookup(userMessage)) {
            String hint = guessChannelHint(userMessage);
            String content = fetchChannelContent(hint);
            if (!content.isBlank()) {
                sb.append("\n\n").append(content.trim());
                sb.append("\nUse the content above to directly answer, e.g. quote the relevant rule, ")
                        .append("instead of just saying \"check the channel.\"");
            }
        }

        // Inject what the AI remembers about this specific user
        if (discordId != null) {
            String memBlock = getUserMemoryBlock(discordId);
            if (!memBlock.isBlank()) sb.append("\n\n").append(memBlock.trim());
        }

        if (dbContext != null && !dbContext.isBlank()) {
            sb.append("\n\nLive Database Lookup (authoritative — use exact data here; never invent ban ")
                    .append("reasons, link status, or server details):\n")
                    .append(dbContext.trim());
        }

        return sb.toString();
    }

    /**
     * Fallback server description used whenever ai.server-info is blank or unreadable.
     */
    private static final String DEFAULT_SERVER_INFO = """
            Server name: LunaveilSMP
            Type: Minecraft survival server, Paper/Purpur 1.21.x.

            === SUPPORT & SYSTEMS ===
            - Tickets: open via LunaveilTicket bot panel. Staff handle issues, reports, and rank purchases.
            - Tier Test: SwordPvP skill duel with a staff tester. Queue in-game or via Discord.
              Hacked clients/macros/unfair advantages are NOT allowed. Tester's decision is final.
            - Daily Rewards: claim every 12h via linked Discord account.
            - Account Linking: link Minecraft ↔ Discord to sync rank/role and claim rewards.
            - Ban/punishment status: check the Live Database Lookup section — never guess.
            - Player tier: check Live Database Lookup — never guess.

            === RANKS (one-time purchase, pay via GCash / PayPal / Crypto, open a ticket) ===
            Lunaveil+   (100 PHP)  – 2 Epic + 4 Common keys | 4 Homes | /fly Overworld | /craft | 40s RTP cooldown
            Lunaveil++  (150 PHP)  – 3 Epic + 5 Common keys | 5 Homes | /fly Overworld+Nether | /craft | 30s RTP cooldown
            Lunaveil+++ (200 PHP)  – 1 Legendary + 2 Epic + 4 Common keys | 6 Homes | /fly All worlds | /craft | 25s RTP cooldown
            VIP         (230 PHP)  – 2 Legendary + 2 Epic + 4 Common keys | 7 Homes | /fly All | /craft | 25s RTP cooldown
            Master      (280 PHP)  – 2 Legendary + 4 Epic + 7 Common keys | 7 Homes | /fly All | /craft | /anvil | 20s RTP cooldown
            MVP         (400 PHP)  – 3 Legendary + 5 Epic + 5 Common keys | 10 Homes | /fly All | /craft | /anvil | No RTP cooldown | Free Custom Suffix
                                     Upgrade to MVP+ for +400 PHP = custom name & color

            Rank order (low→high): Lunaveil+ → Lunaveil++ → Lunaveil+++ → VIP → Master → MVP

            === PERKS (sold separately) ===
            /fly (All worlds): 100 PHP | +1 Home: 20 PHP | -10s RTP Cooldown: 35 PHP

            For anything not listed here (exact rule text, promos, upgrade pricing not above),
            say you're not 100% sure and recommend opening a support ticket.
            """;

    /**
     * Produces the system message, then the replayed turns for this channel and user key oldest
     * first, then the current user message. A blank prompt is replaced by a generic assistant line
     * so the system message is never empty.
     */
    private JsonArray buildMessages(String systemPrompt, String channelId, String discordId, String userMessage) {
        JsonArray messages = new JsonArray();

        JsonObject sys = new JsonObject();
        sys.addProperty("role", "system");
        sys.addProperty("content", systemPrompt.isBlank() ? "You are a helpful assistant." : systemPrompt);
        messages.add(sys);

        // Replay per-user history (isolated by key: channelId:discordId)
        if (channelId != null) {
            Deque<Turn> dq = channelHistory.get(historyKey(channelId, discordId));
            if (dq != null) {
                for (Turn t : dq) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("role", t.role());
                    obj.addProperty("content", t.content());
                    messages.add(obj);
                }
            }
        }

        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", userMessage);
        messages.add(user);

        return messages;
    }

    /**
     * attempt is zero-based, so maxRetries 5 allows up to six requests. Each retry rebuilds the
     * payload from the same messages array and reads the API key again.
     */
    private CompletableFuture<String> sendWithRetry(String apiUrl, String model, JsonArray messages,
                                                    int timeoutSeconds, int maxRetries, int attempt) {
        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);
        payload.add("messages", messages);

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + getApiKey())
                    .header("HTTP-Referer", "https://lunaveil.example")
                    .header("X-Title", "LunaveilSMP")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                    .build();
        } catch (Exception e) {
            plugin.getLogger().warning("[AIHelper] Error building request: " + e.getMessage());
            return CompletableFuture.completedFuture(null);
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenCompose(resp -> {
                    int code = resp.statusCode();
                    // On a 429 the wait comes from parseRetryAfter when positive. Otherwise it is
                    // 2^(attempt+1) seconds, giving 2s, 4s, 8s and so on, and it is always capped
                    // at 60s.
                    if (code == 429) {
                        if (attempt >= maxRetries) {
                            plugin.getLogger().warning("[AIHelper] 429 rate-limited after " + (attempt + 1) + " attempts. Giving up. Body: " + truncate(resp.body()));
                            return CompletableFuture.completedFuture(null);
                        }
                        long wait = parseRetryAfter(resp);
                        if (wait <= 0) wait = (long) Math.pow(2, attempt + 1) * 1_000L;
                        wait = Math.min(wait, 60_000L);
                        plugin.getLogger().warning("[AIHelper] 429 rate-limited (attempt " + (attempt+1) + "/" + (maxRetries+1) + "). Retrying in " + (wait/1000) + "s...");
                        // The delay comes from a delayed executor rather than a sleep, so no
                        // thread is held while waiting.
                        return CompletableFuture.<Void>supplyAsync(() -> null,
                                CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS))
                                .thenCompose(v -> sendWithRetry(apiUrl, model, messages, timeoutSeconds, maxRetries, attempt + 1));
                    }
                    // Server errors back off by 2^(attempt+1) × 1.5s: 3s, 6s, 12s, 24s, 48s, with
                    // the sixth step of 96s capped to 60s.
                    if (code >= 500 && code < 600) {
                        if (attempt >= maxRetries) {
                            plugin.getLogger().warning("[AIHelper] HTTP " + code + " after " + (attempt + 1) + " attempts. Giving up.");
                            return CompletableFuture.completedFuture(null);
                        }
                        long wait = (long) Math.pow(2, attempt + 1) * 1_500L;
                        wait = Math.min(wait, 60_000L);
                        plugin.getLogger().warning("[AIHelper] HTTP " + code + " (attempt " + (attempt+1) + "/" + (maxRetries+1) + "). Retrying in " + (wait/1000) + "s...");
                        return CompletableFuture.<Void>supplyAsync(() -> null,
                                CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS))
                                .thenCompose(v -> sendWithRetry(apiUrl, model, messages, timeoutSeconds, maxRetries, attempt + 1));
                    }
                    // Every other status, including other 4xx codes, goes to extractReply, which
                    // returns null for anything outside 2xx.
                    return CompletableFuture.completedFuture(extractReply(resp));
                })
                .exceptionally(ex -> {
                    if (attempt < maxRetries) {
                        long wait = (long) Math.pow(2, attempt + 1) * 1_000L;
                        wait = Math.min(wait, 30_000L);
                        plugin.getLogger().warning("[AIHelper] Network error (attempt " + (attempt+1) + "): " + ex.getMessage() + ". Retrying in " + (wait/1000) + "s...");
                        return CompletableFuture.<Void>supplyAsync(() -> null,
                                CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS))
                                .thenCompose(v -> sendWithRetry(apiUrl, model, messages, timeoutSeconds, maxRetries, attempt + 1))
                                .join();
                    }
                    plugin.getLogger().warning("[AIHelper] Request failed after all retries: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Returns a wait in milliseconds, or -1 when no hint is usable. The checks run in order.
     * First, x-ratelimit-reset is read as epoch seconds and used only if it lies between 0 and
     * 120s in the future. Next, Retry-After is read in seconds. Last, the body is searched for
     * text such as "try again in 2.5s", which gives 2500 + 500 = 3000ms.
     */
    private long parseRetryAfter(HttpResponse<String> resp) {
        try {
            Optional<String> reset = resp.headers().firstValue("x-ratelimit-reset");
            if (reset.isPresent()) {
                long epochMs = Long.parseLong(reset.get().trim()) * 1_000L;
                long delta   = epochMs - System.currentTimeMillis();
                if (delta > 0 && delta < 120_000L) return delta;
            }
            Optional<String> retryHdr = resp.headers().firstValue("Retry-After");
            if (retryHdr.isEmpty()) retryHdr = resp.headers().firstValue("retry-after");
            if (retryHdr.isPresent()) {
                // A Retry-After value that is not a plain integer, such as an HTTP date, throws
                // here, so the method returns -1 without checking the body.
                return Long.parseLong(retryHdr.get().trim()) * 1_000L;
            }
            String body = resp.body();
            if (body != null && (body.contains("try again in") || body.contains("retry"))) {
                Matcher m = Pattern.compile("(?:try again in|retry after)[^\\d]*(\\d+(?:\\.\\d+)?)\\s*s", Pattern.CASE_INSENSITIVE).matcher(body);
                if (m.find()) return (long)(Double.parseDouble(m.group(1)) * 1_000) + 500L;
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Tries choices[0].message.content, then choices[0].text, then top-level fields in the listed
     * order. The first non-blank string wins and passes through sanitizeReply, which may still
     * return null.
     */
    private String extractReply(HttpResponse<String> resp) {
        try {
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                plugin.getLogger().warning("[AIHelper] HTTP " + resp.statusCode() + ": " + truncate(resp.body()));
                return null;
            }

            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();

            if (json.has("choices") && json.get("choices").isJsonArray() &&
                    json.getAsJsonArray("choices").size() > 0) {
                JsonObject c0 = json.getAsJsonArray("choices").get(0).getAsJsonObject();
                if (c0.has("message") && c0.get("message").isJsonObject()) {
                    JsonObject msg = c0.getAsJsonObject("message");
                    if (msg.has("content") && !msg.get("content").isJsonNull()) {
                        String s = msg.get("content").getAsString();
                        if (s != null && !s.isBlank()) return sanitizeReply(s.trim());
                    }
                }
                if (c0.has("text") && !c0.get("text").isJsonNull()) {
                    String s = c0.get("text").getAsString();
                    if (s != null && !s.isBlank()) return sanitizeReply(s.trim());
                }
            }

            String[] keys = {"response", "reply", "message", "text", "answer", "content"};
            for (String k : keys) {
                if (json.has(k) && !json.get(k).isJsonNull()) {
                    // If the matched field holds an object or array, getAsString throws and the
                    // catch returns null without trying the remaining keys.
                    String s = json.get(k).getAsString();
                    if (s != null && !s.isBlank()) return sanitizeReply(s.trim());
                }
            }

            plugin.getLogger().warning("[AIHelper] No recognizable reply field: " + truncate(resp.body()));
            return null;
        } catch (Exception e) {
            plugin.getLogger().warning("[AIHelper] Could not parse response: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rejects a reply that names any server in a fixed list of other servers unless it also names
     * this server, then shortens it to ai.max-reply-length, which defaults to 1200.
     */
    private String sanitizeReply(String reply) {
        if (reply == null || reply.isBlank()) return null;
        String lower = reply.toLowerCase();
        // Discard replies that talk about other servers without mentioning this one
        boolean mentionsOtherServer = lower.contains("hypixel") || lower.contains("mineplex") ||
                                      lower.contains("cubecraft") || lower.contains("2b2t") ||
                                      lower.contains("lifeboat") || lower.contains("donutsmp") ||
                                      lower.contains("hermitcraft") || lower.contains("dream smp");

        if (!lower.contains("lunaveil") && mentionsOtherServer) {
            plugin.getLogger().warning("[AIHelper] Reply discarded (off-topic, mentions other servers): " + truncate(reply));
            return null;
        }
        int max = 1200;
        FileConfiguration c = cfg();
        if (c != null) max = c.getInt("ai.max-reply-length", max);
        // When shortening, the text after the first ACTION tag is dropped and the tag is moved to
        // its own final line. For example, with max 1200, a 40-character tag and 1400 characters
        // before it, the body is cut to 1200 - 40 - 1 = 1159 characters plus "…".
        if (reply.length() > max) {
            // Keep the first [ACTION:...] tag intact when shortening a long reply
            Matcher actionMatcher = ACTION_PATTERN.matcher(reply);
            String actionTag = actionMatcher.find() ? actionMatcher.group() : null;
            String body = actionTag != null ? reply.substring(0, actionMatcher.start()).trim() : reply;
            int bodyMax = actionTag != null ? Math.max(0, max - actionTag.length() - 1) : max;
            if (body.length() > bodyMax) body = body.substring(0, bodyMax).trim() + "…";
            reply = actionTag != null ? body + "\n" + actionTag : body;
        }
        return reply;
    }

    /**
     * Caps logged bodies at 250 characters plus "..." so error responses do not flood the log.
     */
    private String truncate(String s) {
        if (s == null) return "null";
        return s.length() > 250 ? s.substring(0, 250) + "..." : s;
    }

    /**
     * limit and remaining are null when the key has no spending limit; usage is 0.0 when the API
     * omits it.
     */
    public record CreditStatus(Double limit, Double usage, Double remaining, boolean isFreeTier) {}

    /**
     * Completes with null when there is no API key, when ai.api-url does not point at
     * openrouter.ai, or on any request or parse failure. Failures are logged instead of thrown.
     */
    public CompletableFuture<CreditStatus> fetchCreditStatus() {
        String apiKey = getApiKey();
        if (apiKey == null || apiKey.isBlank()) return CompletableFuture.completedFuture(null);

        // Credit lookup is only available when the configured provider is OpenRouter
        FileConfiguration c = cfg();
        String aiApiUrl = c != null ? c.getString("ai.api-url", "") : "";
        if (aiApiUrl == null || !aiApiUrl.contains("openrouter.ai")) {
            return CompletableFuture.completedFuture(null);
        }

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create("https://openrouter.ai/api/v1/key"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + apiKey)
                    .GET()
                    .build();
        } catch (Exception e) {
            return CompletableFuture.completedFuture(null);
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    try {
                        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                            plugin.getLogger().warning("[AIHelper] Credit check HTTP " + resp.statusCode() + ": " + truncate(resp.body()));
                            return null;
                        }
                        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                        if (!json.has("data") || !json.get("data").isJsonObject()) return null;
                        JsonObject data = json.getAsJsonObject("data");
                        Double limit = data.has("limit") && !data.get("limit").isJsonNull() ? data.get("limit").getAsDouble() : null;
                        double usage = data.has("usage") && !data.get("usage").isJsonNull() ? data.get("usage").getAsDouble() : 0.0;
                        boolean isFreeTier = data.has("is_free_tier") && data.get("is_free_tier").getAsBoolean();
                        // Remaining never goes below zero; for example, a limit of 10 with usage
                        // of 12.5 gives 0.
                        Double remaining = limit != null ? Math.max(0, limit - usage) : null;
                        return new CreditStatus(limit, usage, remaining, isFreeTier);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[AIHelper] Could not parse credit status: " + e.getMessage());
                        return null;
                    }
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[AIHelper] Credit check failed: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Picks the first line that applies: remaining credit when a limit exists, otherwise a
     * free-tier label, otherwise total usage.
     */
    public static String formatCreditStatusShort(CreditStatus s) {
        if (s == null) return null;
        if (s.remaining() != null) return String.format("$%.2f AI credits left", s.remaining());
        if (s.isFreeTier()) return "AI: free tier";
        return String.format("AI usage: $%.2f", s.usage());
    }

    /**
     * A null status gives an explanatory message instead of null, so it can be shown to users
     * directly.
     */
    public static String formatCreditStatusLong(CreditStatus s) {
        if (s == null) return "Couldn't fetch AI credit status (check API key / provider, or this isn't OpenRouter).";
        StringBuilder sb = new StringBuilder();
        if (s.limit() != null) {
            sb.append(String.format("Limit: $%.4f | Used: $%.4f | Remaining: $%.4f",
                    s.limit(), s.usage(), s.remaining()));
        } else {
            sb.append(String.format("No hard limit set on this key. Used so far: $%.4f", s.usage()));
        }
        if (s.isFreeTier()) sb.append(" (free-tier rate limits apply)");
        return sb.toString();
    }
}
