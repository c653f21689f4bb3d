package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tiers are saved in data/result.yml, keyed by UUID string. The queue, sessions and all Discord
 * state are kept only in memory.
 */
public class TierManager {

    private final StaffModeration plugin;
    private final File file;
    private final FileConfiguration config;
    /** The newest snapshot setTier took; a write of any older one is dropped. */
    private volatile String latestSnapshot;

    // ── Queue ─────────────────────────────────────────────────────────────────────
    // Thread-safe so async webhook reads don't cause CME
    private final List<UUID>             testQueue       = Collections.synchronizedList(new ArrayList<>());
    // tester  →  player being tested
    private final Map<UUID, UUID>        activeSessions  = new HashMap<>();
    // legacy location
    private Location                     tierTestLocation = null;

    // ── Discord-queue state ───────────────────────────────────────────────────────
    // MC UUID → Discord snowflake ID
    private final Map<UUID, String> queueDiscordIds = new HashMap<>();
    // Channel + message where the live queue embed is posted (null = not active)
    private String queueChannelId  = null;
    private String queueMessageId  = null;
    // The currently-designated Discord tester
    private String discordTesterName = null;
    private String discordTesterId   = null;
    // Max concurrent slots — loaded from discord.yml tier-test.default-max
    private int maxSlots = 10;

    // ── Webhook / display fields ──────────────────────────────────────────────────
    private String tierWebhookUrl = "";
    /**
     * These defaults are kept only while discord.yml is absent; otherwise loadWebhookConfig
     * replaces them.
     */
    private String serverName     = "AetheriaSMP";
    private String serverLogoUrl  = "";
    private String footerText     = "";
    private String region         = "Asia";

    // ──────────────────────────────────────────────────────────────────────────────
    public TierManager(StaffModeration plugin) {
        this.plugin = plugin;

        File dataFolder = new File(plugin.getDataFolder(), "data");
        if (!dataFolder.exists()) dataFolder.mkdirs();

        // result.yml stays in the data/ subfolder, unlike spawnstash.yml, which lives in the
        // plugin root.
        this.file = new File(dataFolder, "result.yml");
        if (!file.exists()) {
            try { file.createNewFile(); }
            catch (IOException e) {
            }
        }
        // A new or empty file loads as an empty configuration, so every player reads as "Unranked"
        // until a tier is set.
        this.config = YamlConfiguration.loadConfiguration(file);

        loadWebhookConfig();
    }

    // ── Webhook-config ────────────────────────────────────────────────────────────

    /** Reads webhook and display settings from discord.yml, if present. */
    public void loadWebhookConfig() {
        File dc = new File(plugin.getDataFolder(), "discord.yml");
        // Without discord.yml, every field keeps its current value, including values loaded by an
        // earlier call.
        if (!dc.exists()) return;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(dc);
        tierWebhookUrl = cfg.getString("tier-webhook", "");
        // The server name always comes from the plugin, not from discord.yml, and it is also the
        // default footer text.
        serverName     = plugin.getServerName();
        serverLogoUrl  = cfg.getString("status-settings.server-logo-url", "");
        footerText     = cfg.getString("status-settings.footer-text", serverName);
        region         = cfg.getString("status-settings.region", "Asia");
        maxSlots       = cfg.getInt("tier-test.default-max", 10);
    }

    // ── Rules API ─────────────────────────────────────────────────────────────────

    /**
     * Returns the list of tier-test rules from discord.yml.
     * Re-reads from disk on every call so edits are reflected without a restart.
     */
    public List<String> getTierTestRules() {
        File dc = new File(plugin.getDataFolder(), "discord.yml");
        if (!dc.exists()) return Collections.emptyList();
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(dc);
        List<String> rules = cfg.getStringList("tier-test.rules");
        return rules != null ? rules : Collections.emptyList();
    }

    // ── Tier data ─────────────────────────────────────────────────────────────────

    public String getTier(UUID uuid) {
        // Tiers sit at the top level under the UUID string; players with no entry read as
        // "Unranked".
        return config.getString(uuid.toString(), "Unranked");
    }

    /** Write is offloaded to an async thread to avoid blocking the main thread. */
    public void setTier(UUID uuid, String tier) {
        config.set(uuid.toString(), tier);
        // Snapshot the serialised content on the current thread so the async
        // task writes a consistent state regardless of when it runs.
        final String snapshot = config.saveToString();
        latestSnapshot = snapshot;
        if (!plugin.isEnabled()) {
            // Plugin is disabled; scheduler unavailable — save synchronously
            try { Files.writeString(file.toPath(), snapshot,
                    StandardCharsets.UTF_8); }
            catch (IOException e) {
            }
            return;
        }
        plugin.getScheduler().runAsync(() -> {
            // Writes run one at a time, and one that a newer setTier has overtaken is dropped, so
            // an older snapshot never replaces a newer file.
            synchronized (file) {
                if (!snapshot.equals(latestSnapshot)) return;
                try { Files.writeString(file.toPath(), snapshot,
                        StandardCharsets.UTF_8); }
                catch (IOException e) {
                }
            }
        });
    }

    // ── Queue management ──────────────────────────────────────────────────────────

    public List<UUID> getQueue() { return testQueue; }

    public void addToQueue(Player player) {
        // A duplicate add changes nothing, but the Discord display is still refreshed.
        if (!testQueue.contains(player.getUniqueId())) {
            testQueue.add(player.getUniqueId());
        }
        refreshQueueDisplay();
    }

    public void removeFromQueue(Player player) {
        // The Discord link is dropped together with the queue entry, so it doesn't carry over to a
        // later queue.
        testQueue.remove(player.getUniqueId());
        queueDiscordIds.remove(player.getUniqueId());
        refreshQueueDisplay();
    }

    /** Remove a queued player by UUID, e.g. one who is no longer online. */
    public void removeFromQueue(UUID uuid) {
        testQueue.remove(uuid);
        queueDiscordIds.remove(uuid);
        refreshQueueDisplay();
    }

    public boolean isInQueue(Player player) {
        return testQueue.contains(player.getUniqueId());
    }

    // ── Active sessions ───────────────────────────────────────────────────────────

    public boolean isTesting(Player player) { return activeSessions.containsKey(player.getUniqueId()); }
    public boolean isBeingTested(Player player) { return activeSessions.containsValue(player.getUniqueId()); }

    /**
     * Returns null when the tester has no session and also when the subject is offline.
     */
    public Player getTestSubject(Player tester) {
        UUID uuid = activeSessions.get(tester.getUniqueId());
        return uuid != null ? Bukkit.getPlayer(uuid) : null;
    }

    /**
     * This scans every session. If more than one tester has the same subject, whichever entry
     * comes first in iteration wins.
     */
    public Player getTesterOf(Player subject) {
        for (Map.Entry<UUID, UUID> e : activeSessions.entrySet()) {
            if (e.getValue().equals(subject.getUniqueId())) {
                return Bukkit.getPlayer(e.getKey());
            }
        }
        return null;
    }

    /**
     * Starts a test session. If DiscordManager is ready its embed is used
     * instead of the plain webhook.
     */
    public void startSession(Player tester, Player subject) {
        // A tester who starts a new session replaces their previous subject. The subject leaves
        // the queue before any embed is sent, so the queue shown no longer includes them.
        activeSessions.put(tester.getUniqueId(), subject.getUniqueId());
        removeFromQueue(subject);
        DiscordManager dm = plugin.getDiscordManager();
        // A DiscordManager that exists but has no JDA counts as not connected and uses the webhook
        // instead.
        if (dm != null && dm.getJda() != null) {
            // Discord-bot path
            dm.sendStartTestingEmbed(tester.getName(), subject.getName(), serverName);
        } else {
            // Fallback: plain webhook
            sendQueueEmbed(tester.getName(), subject.getName());
        }
    }

    public void endSession(Player tester) {
        activeSessions.remove(tester.getUniqueId());
        refreshQueueDisplay();
    }

    /** End any test session where the given player is the subject being tested. */
    public void endSessionBySubject(Player subject) {
        // Every session that has this subject is removed, not just the first.
        activeSessions.entrySet().removeIf(e -> e.getValue().equals(subject.getUniqueId()));
        refreshQueueDisplay();
    }

    // ── Location ──────────────────────────────────────────────────────────────────

    public void     setLocation(Location loc) { this.tierTestLocation = loc; }
    public Location getLocation()             { return tierTestLocation; }

    // ── Clear ─────────────────────────────────────────────────────────────────────

    public void clearQueue() {
        testQueue.clear();
        queueDiscordIds.clear();
        refreshQueueDisplay();
    }

    // ── Discord linkage for queue ─────────────────────────────────────────────────

    /** Associate a Discord snowflake with an MC UUID; null IDs are ignored. */
    public void setQueueDiscordId(UUID mcUuid, String discordId) {
        // A null ID leaves any existing link for that player unchanged.
        if (discordId != null) queueDiscordIds.put(mcUuid, discordId);
    }

    /** Return the Discord snowflake linked to an MC UUID, or {@code null}. */
    public String getQueueDiscordId(UUID mcUuid) {
        return queueDiscordIds.get(mcUuid);
    }

    // ── Discord queue message tracking ───────────────────────────────────────────

    /** Stores the channel and message of the live queue embed. */
    public void setQueueMessageRef(String channelId, String messageId) {
        this.queueChannelId = channelId;
        this.queueMessageId = messageId;
    }

    public String getQueueChannelId() { return queueChannelId; }
    public String getQueueMessageId() { return queueMessageId; }

    // ── Discord tester ────────────────────────────────────────────────────────────

    /** Record who the current Discord tester is. */
    public void setDiscordTester(String mcName, String discordId) {
        this.discordTesterName = mcName;
        this.discordTesterId   = discordId;
    }

    public String getDiscordTesterName() { return discordTesterName; }
    public String getDiscordTesterId()   { return discordTesterId;   }

    // ── Max slots ─────────────────────────────────────────────────────────────────

    public void setMaxSlots(int n) { this.maxSlots = Math.max(1, n); }
    /**
     * setMaxSlots raises values below 1 to 1 (0 or -3 become 1), but loadWebhookConfig assigns the
     * configured value without that minimum.
     */
    public int  getMaxSlots()      { return maxSlots; }

    // ── Status helpers ────────────────────────────────────────────────────────────

    public boolean isDiscordQueueActive() {
        // Both IDs must be set; if either is null, no live queue embed is edited.
        return queueChannelId != null && queueMessageId != null;
    }

    /**
     * If there is an active Discord-queue embed and the bot is connected,
     * edit it in-place. Otherwise nothing happens.
     */
    private void refreshQueueDisplay() {
        if (!isDiscordQueueActive()) return;
        DiscordManager dm = plugin.getDiscordManager();
        if (dm != null && dm.getJda() != null) {
            dm.refreshTierQueueEmbed();
        }
    }

    // ── Private webhook helpers ───────────────────────────────────────────────────

    private boolean isWebhookValid() {
        // A URL that starts with "YOUR_" counts as not configured, the same as an empty one.
        return tierWebhookUrl != null && !tierWebhookUrl.isEmpty()
                && !tierWebhookUrl.startsWith("YOUR_");
    }

    /** Internal: fire-and-forget POST to the configured tier webhook. */
    private void postWebhook(String json) {
        if (!isWebhookValid()) return;
        // The POST runs asynchronously, so callers get no result; failures are only logged.
        plugin.getScheduler().runAsync(() -> {
            try {
                URL url = new URL(tierWebhookUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "application/json");
                conn.addRequestProperty("User-Agent", "Java-DiscordWebhook");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode sends the buffered request and waits for the reply; the reply
                // body is never read.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                plugin.getLogger().warning("[TierManager] Webhook failed: " + e.getMessage());
            }
        });
    }

    // ── Public webhook senders ────────────────────────────────────────────────────

    /**
     * Fallback queue-notification webhook.
     * Used by startSession() when the Discord bot is not connected.
     *
     * @param testerName  the staff member starting the test
     * @param playerName  the player being tested
     */
    public void sendQueueEmbed(String testerName, String playerName) {
        List<String> snapshot = new ArrayList<>();
        // Iterating a synchronizedList requires holding its lock by hand. Queued players who are
        // offline are left out of the list.
        synchronized (testQueue) {
            for (UUID uuid : testQueue) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) snapshot.add(p.getName());
            }
        }
        // An empty queue gets a single placeholder line so the embed field is never blank.
        if (snapshot.isEmpty()) snapshot.add("*(empty)*");

        // The first TPS value is capped at 20, so the embed never shows more than 20.
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);
        // Ping is reported as 0 when the Discord bot is not connected.
        long   ping = (plugin.getDiscordManager() != null && plugin.getDiscordManager().getJda() != null)
                ? plugin.getDiscordManager().getJda().getGatewayPing() : 0;
        StringBuilder queueList = new StringBuilder();
        for (String n : snapshot) queueList.append(n).append("\n");

        String ts        = Instant.now().toString();
        String bodyUrl   = "https://api.mineatar.io/body/" + testerName + "?scale=4";
        // The tester's body render is used only when the logo setting is not an http(s) URL.
        String thumbnail = isValidUrl(serverLogoUrl) ? serverLogoUrl : bodyUrl;

        // The JSON is built by hand, so each free-text value goes through escape() to keep the
        // payload valid.
        postWebhook(
            "{\"username\":\"StaffModeration\",\"embeds\":[{" +
            "\"title\":\"" + escape(serverName) + " TierTest\"," +
            "\"color\":26367," +
            "\"fields\":[" +
                "{\"name\":\"Online Tester\",\"value\":\"" + escape(testerName) + "\",\"inline\":true}," +
                "{\"name\":\"Queue List\",\"value\":\"" + escape(queueList.toString().trim()) + "\",\"inline\":true}," +
                "{\"name\":\"Available Region\",\"value\":\"" + escape(region) + "\",\"inline\":true}," +
                "{\"name\":\"TPS\",\"value\":\"" + String.format("%.0f", tps) + "\",\"inline\":true}," +
                "{\"name\":\"Ping\",\"value\":\"" + ping + "ms\",\"inline\":true}" +
            "]," +
            "\"thumbnail\":{\"url\":\"" + thumbnail + "\"}," +
            "\"footer\":{\"text\":\"" + escape(footerText) + "\"}," +
            "\"timestamp\":\"" + ts + "\"}]}"
        );
    }

    /** Single-argument wrapper. */
    public void sendQueueWebhook(String tester) { sendQueueEmbed(tester, tester); }

    /**
     * Tier-assignment result embed sent through the tier webhook.
     */
    public void sendTierWebhook(String testerName, String playerName,
                                String oldTier, String newTier) {

        String ts        = Instant.now().toString();
        String bodyUrl   = "https://api.mineatar.io/body/" + playerName + "?scale=4";
        String thumbnail = isValidUrl(serverLogoUrl) ? serverLogoUrl : bodyUrl;

        // Determine result label
        String result = describeResult(oldTier, newTier);

        postWebhook(
            "{\"username\":\"StaffModeration\",\"embeds\":[{" +
            "\"title\":\"" + escape(serverName) + " TierTest\"," +
            "\"color\":26367," +
            "\"fields\":[" +
                "{\"name\":\"Tester\",\"value\":\"" + escape(testerName) + "\",\"inline\":true}," +
                "{\"name\":\"Player\",\"value\":\"" + escape(playerName) + "\",\"inline\":true}," +
                "{\"name\":\"Region\",\"value\":\"" + escape(region) + "\",\"inline\":true}," +
                "{\"name\":\"Previous Tier\",\"value\":\"" + escape(oldTier) + "\",\"inline\":true}," +
                "{\"name\":\"New Tier\",\"value\":\"" + escape(newTier) + "\",\"inline\":true}," +
                "{\"name\":\"Result\",\"value\":\"" + escape(result) + "\",\"inline\":true}" +
            "]," +
            "\"thumbnail\":{\"url\":\"" + thumbnail + "\"}," +
            "\"footer\":{\"text\":\"" + escape(footerText) + "\"}," +
            "\"timestamp\":\"" + ts + "\"}]}"
        );
    }

    // ── Utility ───────────────────────────────────────────────────────────────────

    private static final List<String> TIER_ORDER =
            Arrays.asList("LT1","LT2","LT3","LT4","LT5","HT1","HT2","HT3","HT4","HT5");

    private String describeResult(String oldTier, String newTier) {
        // Tiers are compared case-insensitively by their position in TIER_ORDER. For example, LT5
        // (index 4) to HT1 (index 5) gives "Promoted". Any value outside the list, including
        // "Unranked" or null, gives "Assigned".
        int oi = TIER_ORDER.indexOf(oldTier == null ? "" : oldTier.toUpperCase());
        int ni = TIER_ORDER.indexOf(newTier == null ? "" : newTier.toUpperCase());
        if (oi == -1 || ni == -1) return "Assigned";
        if (ni > oi) return "Promoted";
        if (ni < oi) return "Demoted";
        return "No Change";
    }

    private boolean isValidUrl(String url) {
        // Only the "http" prefix is checked, so both http and https URLs pass.
        return url != null && !url.isEmpty()
                && !url.startsWith("YOUR_")
                && url.startsWith("http");
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. No other control characters are escaped.
     */
    private String escape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
