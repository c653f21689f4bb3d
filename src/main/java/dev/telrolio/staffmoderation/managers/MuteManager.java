/*
 * Tracks player mutes in a map keyed by lowercased name, with each mute mirrored as a row through
 * DatabaseManager. The constructor first copies any legacy mutes.yml into the database, then
 * reloads from the database, reads the mod webhook URL and starts a periodic cleanup; that order
 * lets migrated rows be part of the load. mute and unmute change the map at once and write to the
 * database asynchronously, and they post Discord webhooks; mute also broadcasts to the server. An
 * expiry of -1 means permanent, and any other value is an epoch-millisecond deadline. Expired
 * mutes are dropped both lazily by isMuted and by the timer task.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MuteManager {

    private final StaffModeration plugin;
    /**
     * Keys are lowercased for case-insensitive lookup, while each entry keeps the name as given
     * for messages and database calls. The map is concurrent because async tasks also modify it.
     */
    private final Map<String, MuteEntry> mutes = new ConcurrentHashMap<>();
    private String modWebhookUrl;

    public MuteManager(StaffModeration plugin) {
        this.plugin = plugin;
        migrateLegacyYml();
        load();
        loadWebhookConfig();
        startExpiredMuteCleanup();
    }

    // ─── One-time migration from mutes.yml to the database ──────────────────
    private void migrateLegacyYml() {
        // Each key under "mutes" is upserted with defaults for missing fields, and the file is
        // then deleted so the migration runs once. If an exception interrupts the loop, the file
        // stays and the migration is retried on the next start.
        File ymlFile = new File(plugin.getDataFolder(), "logs/mutes.yml");
        if (!ymlFile.exists()) return;
        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(ymlFile);
            if (cfg.contains("mutes") && cfg.getConfigurationSection("mutes") != null) {
                for (String key : cfg.getConfigurationSection("mutes").getKeys(false)) {
                    String reason  = cfg.getString("mutes." + key + ".reason",   "No reason");
                    String staff   = cfg.getString("mutes." + key + ".muted-by", "Console");
                    long   expiry  = cfg.getLong(  "mutes." + key + ".expiry",   -1L);
                    plugin.getDatabaseManager().upsertMute(key, reason, staff, expiry);
                }
            }
            ymlFile.delete();
        } catch (Exception e) {
            plugin.getLogger().warning("[MuteManager] Could not migrate legacy mutes.yml: " + e.getMessage());
        }
    }

    // ─── DB persistence ──────────────────────────────────────────────────────

    public void load() {
        // The map is cleared at once but refilled only after the async read; until then isMuted
        // reports no one as muted.
        mutes.clear();
        plugin.getScheduler().runAsync(() -> {
            List<DatabaseManager.MuteRow> rows = plugin.getDatabaseManager().loadAllMutes();
            // Rows are read off the main thread and then put into the map from a global task.
            plugin.getScheduler().runGlobal(() -> {
                for (DatabaseManager.MuteRow r : rows) mutes.put(r.playerName.toLowerCase(), new MuteEntry(r.playerName, r.reason, r.staff, r.expiresAt));
            });
        });
        // The webhook URL is reloaded as well, so a single load call refreshes both mutes and
        // webhook settings.
        loadWebhookConfig();
    }

    public void loadWebhookConfig() {
        File webhookFile = new File(plugin.getDataFolder(), "discord.yml");
        if (webhookFile.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(webhookFile);
            // If discord.yml is missing the URL keeps its earlier value, which is null before the
            // first successful read.
            modWebhookUrl = config.getString("mod-webhook", "");
        }
    }

    public void save() {
        // Saves are done per-operation in mute/unmute; nothing to flush here.
    }

    public void mute(String player, String reason, String staff) {
        mute(player, reason, staff, -1L); // -1 means permanent
    }

    /**
     * The map entry is replaced first, so the mute applies immediately and a second mute for the
     * same name overwrites the first.
     */
    public void mute(String player, String reason, String staff, long expiryTimestamp) {
        mutes.put(player.toLowerCase(), new MuteEntry(player, reason, staff, expiryTimestamp));
        // While the plugin is disabled, for example during shutdown, the write runs on the calling
        // thread instead of through the scheduler.
        if (!plugin.isEnabled()) {
            plugin.getDatabaseManager().upsertMute(player, reason, staff, expiryTimestamp);
        } else {
            plugin.getScheduler().runAsync(() -> plugin.getDatabaseManager().upsertMute(player, reason, staff, expiryTimestamp));
        }

        // Send Discord webhook
        String expiryText = formatExpiry(expiryTimestamp);
        sendDiscordWebhook("Mute", player, staff, reason, expiryText);

        // Broadcast to all players
        String broadcastKey = expiryTimestamp == -1 ? "mute.broadcast" : "tempmute.broadcast";
        String broadcastMessage = plugin.getMessageManager()
                .format(broadcastKey, "%player%", player, "%reason%", reason, "%staff%", staff, "%duration%", expiryText);
        Bukkit.broadcastMessage(plugin.getMessageManager().color(broadcastMessage));

        // Send in-game message to player if online
        Player target = Bukkit.getPlayer(player);
        if (target != null) {
            target.sendMessage(plugin.getMessageManager().color(
                plugin.getMessageManager().format("mute.blocked", "%reason%", reason)));
        }
    }

    public boolean unmute(String player, String by) {
        // The entry is read before removal; the unmute webhook is sent only when there was one.
        MuteEntry previousMute = mutes.get(player.toLowerCase());
        // remove returns non-null only when an entry existed, so unmuting a name that is not muted
        // returns false and sends nothing.
        boolean removed = mutes.remove(player.toLowerCase()) != null;
        if (removed) {
            plugin.getScheduler().runAsync(() -> plugin.getDatabaseManager().deleteMute(player));
            if (previousMute != null) sendUnmuteWebhook(player, by);
        }
        return removed;
    }

    /**
     * Expiry is checked lazily; an entry whose deadline has passed is removed from the map and the
     * database here, and false is returned. Example: an entry that expired 1000 ms ago is deleted
     * and the player is no longer muted.
     */
    public boolean isMuted(String name) {
        MuteEntry entry = mutes.get(name.toLowerCase());
        if (entry == null) return false;

        // Check if mute has expired (only if not permanent)
        if (entry.getExpiry() != -1) {
            long now = System.currentTimeMillis();
            if (now > entry.getExpiry()) {
                mutes.remove(name.toLowerCase());
                plugin.getScheduler().runAsync(() -> plugin.getDatabaseManager().deleteMute(name));
                // The original muting staff name is passed as the unmuted-by value, because no one
                // issued this unmute.
                sendUnmuteWebhook(name, entry.getMutedBy());
                return false;
            }
        }
        return true;
    }

    /**
     * Example: 90061000 ms remaining is 90061 s, 1501 min, 25 h and 1 d; the remainders give "1d
     * 1h 1m", and seconds are dropped because days is above zero. Under one second remaining
     * yields an empty string.
     */
    public String formatExpiry(long expiryTimestamp) {
        if (expiryTimestamp == -1) return "Permanent";

        long now = System.currentTimeMillis();
        long remaining = expiryTimestamp - now;

        if (remaining <= 0) return "Expired";

        long seconds = remaining / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;

        StringBuilder expiry = new StringBuilder();
        if (days > 0) expiry.append(days).append("d ");
        if (hours > 0) expiry.append(hours).append("h ");
        if (minutes > 0) expiry.append(minutes).append("m ");
        if (seconds > 0 && days == 0) expiry.append(seconds).append("s");

        return expiry.toString().trim();
    }

    private void sendDiscordWebhook(String type, String player, String staff, String reason, String expiry) {
        // An unset or placeholder URL triggers one config reload before the webhook is given up.
        if (modWebhookUrl == null || modWebhookUrl.isEmpty() || modWebhookUrl.startsWith("YOUR_")) {
            loadWebhookConfig(); // Try to reload config
            if (modWebhookUrl == null || modWebhookUrl.isEmpty() || modWebhookUrl.startsWith("YOUR_")) {
                return; // No valid webhook configured
            }
        }

        // The timestamp is taken on the caller's thread, so it marks when the action happened
        // rather than when the request was sent.
        String timestamp = Instant.now().toString();
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(modWebhookUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // The player, staff, reason and expiry values are escaped before being inserted,
                // while type goes into the title as given.
                String embed = "{" +
                        "\"username\": \"StaffModeration\"," +
                        "\"embeds\": [{" +
                        "\"title\": \"StaffModeration " + type + " System\"," +
                        "\"color\": 16776960," +
                        "\"thumbnail\": {" +
                        "\"url\": \"https://mc-heads.net/avatar/" + escapeJson(player) + "/100\"" +
                        "}," +
                        "\"fields\": [" +
                        "{\"name\": \"Player\", \"value\": \"**" + escapeJson(player) + "**\", \"inline\": true}," +
                        "{\"name\": \"Staff\", \"value\": \"**" + escapeJson(staff) + "**\", \"inline\": true}," +
                        "{\"name\": \"Reason\", \"value\": \"`" + escapeJson(reason) + "`\", \"inline\": false}," +
                        "{\"name\": \"Expiration\", \"value\": \"`" + escapeJson(expiry) + "`\", \"inline\": false}" +
                        "]," +
                        "\"footer\": {\"text\": \"Developed by PluginAuthor\"}," +
                        "\"timestamp\": \"" + timestamp + "\"" +
                        "}]" +
                        "}";

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = embed.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // Reading the response code makes the connection send the body and wait for the
                // reply; the code itself is discarded.
                connection.getResponseCode();
                connection.disconnect();

            } catch (Exception e) {
                // Network or HTTP failures are printed and dropped; the mute itself has already
                // been applied.
                e.printStackTrace();
            }
        });
    }

    /**
     * Same reload-and-post steps as sendDiscordWebhook, but with a fixed unmute title, colour and
     * status field.
     */
    private void sendUnmuteWebhook(String player, String unmutedBy) {
        if (modWebhookUrl == null || modWebhookUrl.isEmpty() || modWebhookUrl.startsWith("YOUR_")) {
            loadWebhookConfig(); // Try to reload config
            if (modWebhookUrl == null || modWebhookUrl.isEmpty() || modWebhookUrl.startsWith("YOUR_")) {
                return; // No valid webhook configured
            }
        }

        String timestamp = Instant.now().toString();
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(modWebhookUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                String embed = "{" +
                        "\"username\": \"StaffModeration\"," +
                        "\"embeds\": [{" +
                        "\"title\": \"StaffModeration Unmute System\"," +
                        "\"color\": 65280," +
                        "\"thumbnail\": {" +
                        "\"url\": \"https://mc-heads.net/avatar/" + escapeJson(player) + "/100\"" +
                        "}," +
                        "\"fields\": [" +
                        "{\"name\": \"Player\", \"value\": \"**" + escapeJson(player) + "**\", \"inline\": true}," +
                        "{\"name\": \"Unmuted By\", \"value\": \"**" + escapeJson(unmutedBy) + "**\", \"inline\": true}," +
                        "{\"name\": \"Status\", \"value\": \"`UNMUTED`\", \"inline\": false}" +
                        "]," +
                        "\"footer\": {\"text\": \"Developed by PluginAuthor\"}," +
                        "\"timestamp\": \"" + timestamp + "\"" +
                        "}]" +
                        "}";

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = embed.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                connection.getResponseCode();
                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // Escapes text for embedding in a JSON string literal
    private String escapeJson(String s) {
        // A null value becomes the literal text null inside the JSON quotes.
        if (s == null) return "null";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    public MuteEntry getMute(String name) {
        return mutes.get(name.toLowerCase());
    }

    public Collection<MuteEntry> getMutes() {
        return mutes.values();
    }

    /**
     * Immutable snapshot of one mute, so a change of mute state replaces the map entry instead of
     * editing it.
     */
    public static class MuteEntry {
        private final String name;
        private final String reason;
        private final String mutedBy;
        private final long expiry; // -1 for permanent, otherwise timestamp

        public MuteEntry(String name, String reason, String mutedBy, long expiry) {
            this.name = name;
            this.reason = reason;
            this.mutedBy = mutedBy;
            this.expiry = expiry;
        }

        public String getName() { return name; }
        public String getReason() { return reason; }
        public String getMutedBy() { return mutedBy; }
        public long getExpiry() { return expiry; }
    }

    private SchedulerAdapter.SchedulerTask expiredMuteCleanupTask;

    /**
     * 12000 ticks is 10 minutes at 20 ticks per second, and the first run comes one full interval
     * after start.
     */
    private void startExpiredMuteCleanup() {
        expiredMuteCleanupTask = plugin.getScheduler().runAsyncTimer(() -> {
            long now = System.currentTimeMillis();
            List<String> expired = new ArrayList<>();
            // removeIf on the concurrent map's entry set removes expired entries while collecting
            // their names, so database deletes run after the map is updated.
            mutes.entrySet().removeIf(e -> {
                long ex = e.getValue().getExpiry();
                boolean done = ex != -1L && now > ex;
                if (done) expired.add(e.getValue().getName());
                return done;
            });
            // The task already runs off the main thread, so deletes are called directly; unlike
            // isMuted, no unmute webhook is sent here.
            for (String name : expired)
                plugin.getDatabaseManager().deleteMute(name);
        }, 12000L, 12000L); // every 10 minutes
    }
}
