/*
 * Collects player feedback of one kind, suggestions or bug reports as chosen by the FeedbackType,
 * keeps it in an in-memory list, persists it to a per-type YAML file and posts new and updated
 * entries to a Discord webhook read from discord.yml. submit applies a 30-minute per-player
 * cooldown, then addEntry appends, saves and posts. updateStatus and removeEntry address entries
 * by list position, which is also the id shown in Discord. save serializes on the calling thread
 * and writes off-thread, and latestYaml lets only the newest snapshot reach disk. A repeating
 * async task prunes expired cooldowns, and reload rereads both files and restarts that task.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class FeedbackManager {

    private final StaffModeration plugin;
    /**
     * The type supplies the file name, YAML root key, webhook config key, embed titles and default
     * colour used by every method here.
     */
    private final FeedbackType type;

    public enum FeedbackType {
        /**
         * Arguments in order: command name, YAML root key, data file, discord.yml key, title for
         * new entries, title for updates, default embed colour as a 0xRRGGBB int.
         */
        SUGGESTION("suggest", "suggestions", "logs/suggestions.yml", "suggest-webhook", "New Suggestion", "Suggestion Update", 0x2F3136),
        BUG("bugs", "bugs", "logs/bugs.yml", "bugs-webhook", "New Bug Report", "Bug Report Update", 0xE67E22);

        final String commandName;
        final String storageKey;
        final String fileName;
        final String webhookConfigKey;
        final String newTitle;
        final String updateTitle;
        final int defaultColor;

        FeedbackType(String commandName, String storageKey, String fileName, String webhookConfigKey, String newTitle, String updateTitle, int defaultColor) {
            this.commandName = commandName;
            this.storageKey = storageKey;
            this.fileName = fileName;
            this.webhookConfigKey = webhookConfigKey;
            this.newTitle = newTitle;
            this.updateTitle = updateTitle;
            this.defaultColor = defaultColor;
        }
    }

    /**
     * List position is each entry's id: Discord shows it as #id, updateStatus and removeEntry take
     * it as index, and save writes it back as idN.
     */
    private final List<FeedbackEntry> entries = new ArrayList<>();
    /**
     * Player UUID to the epoch millis of their last accepted submission; concurrent because the
     * async cleanup task removes entries while the main thread reads and writes them.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /** The newest snapshot save() took; a write of any older one is dropped. */
    private volatile String latestYaml;
    private File file;
    private FileConfiguration config;
    private File discordFile;
    private FileConfiguration discordConfig;

    /**
     * 30 minutes is 1,800,000 ms.
     */
    private final long COOLDOWN_TIME = TimeUnit.MINUTES.toMillis(30);

    // Tracked so it can be stopped on reload. Purges entries older than COOLDOWN_TIME so the
    // map doesn't accumulate a permanent entry for every player who ever submitted feedback.
    private SchedulerAdapter.SchedulerTask cooldownCleanupTask;

    public FeedbackManager(StaffModeration plugin, FeedbackType type) {
        this.plugin = plugin;
        this.type = type;
        // Order matters: load sets file and config, which save needs, and the cleanup task is
        // started last.
        setupDiscordConfig();
        load();
        startCooldownCleanup();
    }

    public FeedbackType getType() {
        return type;
    }

    public boolean canSubmit(Player p) {
        // Holders of staffmod.admin skip the cooldown check, though submit still records their
        // timestamp.
        if (p.hasPermission("staffmod.admin")) return true;
        UUID uuid = p.getUniqueId();
        if (!cooldowns.containsKey(uuid)) return true;

        long last = cooldowns.get(uuid);
        // Example: a submission at 1,000,000 ms is blocked at 2,799,999 (difference 1,799,999) and
        // allowed from 2,800,000 on.
        return System.currentTimeMillis() - last >= COOLDOWN_TIME;
    }

    public long getRemainingCooldown(Player p) {
        UUID uuid = p.getUniqueId();
        if (!cooldowns.containsKey(uuid)) return 0;
        long end = cooldowns.get(uuid) + COOLDOWN_TIME;
        // Clamped at 0 because an expired timestamp can stay in the map until the cleanup task
        // next runs.
        return Math.max(0, end - System.currentTimeMillis());
    }

    public void submit(Player p, String message) {
        if (!canSubmit(p)) {
            long rem = getRemainingCooldown(p);
            long min = TimeUnit.MILLISECONDS.toMinutes(rem);
            // Splits the remainder into minutes and leftover seconds: 754,000 ms gives min 12,
            // then 754 - 720 = 34, shown as "12m 34s".
            long sec = TimeUnit.MILLISECONDS.toSeconds(rem) - TimeUnit.MINUTES.toSeconds(min);
            p.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &7Please wait &#ffaa00" + min + "m " + sec + "s &7before submitting another " + labelSingular() + "."));
            return;
        }
        // The window starts only on an accepted submission; a rejected attempt leaves the earlier
        // timestamp untouched.
        cooldowns.put(p.getUniqueId(), System.currentTimeMillis());
        addEntry(p.getName(), message);
        p.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &7Your " + (type == FeedbackType.BUG ? "bug report" : "suggestion") + " has been submitted. Thanks for the feedback!"));
    }

    private String labelSingular() {
        return type == FeedbackType.BUG ? "bug report" : "suggestion";
    }

    public void addEntry(String author, String message) {
        FeedbackEntry entry = new FeedbackEntry(author, message, System.currentTimeMillis());
        entries.add(entry);
        // Taken after the add, so the new entry's index is its id: the first entry ever gets #0.
        int id = entries.size() - 1;
        save();
        sendToDiscord(entry, id, type.defaultColor);
    }

    public void updateStatus(int index, String newStatus, String staffName) {
        // Indexes are zero-based list positions; an out-of-range index is ignored without saving
        // or posting.
        if (index < 0 || index >= entries.size()) return;
        FeedbackEntry entry = entries.get(index);
        entry.setStatus(newStatus);
        entry.setStaff(staffName);
        save();

        // Yellow for any status other than RESOLVED (green) or REJECTED (red), matched
        // case-insensitively; newStatus must be non-null since it is dereferenced here.
        int color = 0xFFFF00;
        if (newStatus.equalsIgnoreCase("RESOLVED")) color = 0x55FF55;
        if (newStatus.equalsIgnoreCase("REJECTED")) color = 0xFF0000;
        sendToDiscord(entry, index, color);
    }

    public void removeEntry(int index) {
        if (index < 0 || index >= entries.size()) return;
        // Later entries shift down one position, and save renumbers their idN keys to match;
        // nothing is posted to Discord.
        entries.remove(index);
        save();
    }

    public List<FeedbackEntry> getAll() {
        // Returns the live list, so changes made through it are what the next save writes.
        return entries;
    }

    public int getCount() {
        return entries.size();
    }

    public int getPendingCount() {
        int count = 0;
        for (FeedbackEntry entry : entries) {
            // Case-insensitive, and entries loaded without a status default to PENDING, so they
            // count here.
            if ("PENDING".equalsIgnoreCase(entry.getStatus())) {
                count++;
            }
        }
        return count;
    }

    private void setupDiscordConfig() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        discordFile = new File(plugin.getDataFolder(), "discord.yml");
        // The bundled default is copied only when the file is missing, so edits made to
        // discord.yml survive a reload.
        if (!discordFile.exists()) plugin.saveResource("discord.yml", false);
        discordConfig = YamlConfiguration.loadConfiguration(discordFile);
    }

    public void sendToDiscord(FeedbackEntry entry, int id, int color) {
        if (discordConfig == null) return;
        String webhookUrl = discordConfig.getString(type.webhookConfigKey, "");
        // Missing, empty, or still containing the YOUR_WEBHOOK placeholder text all mean no
        // webhook is configured, so nothing is posted.
        if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.contains("YOUR_WEBHOOK")) return;

        // Chosen from the entry's status, so an update that sets the status back to PENDING is
        // posted with the new-entry title.
        String title = entry.getStatus().equalsIgnoreCase("PENDING") ? type.newTitle : type.updateTitle;
        String ts = Instant.ofEpochMilli(entry.getTimestamp()).toString();
        // Long messages are cut to 997 characters plus "...", exactly 1000 in total.
        String cappedMessage = entry.getMessage().length() > 1000 ? entry.getMessage().substring(0, 997) + "..." : entry.getMessage();

        // The HTTP round-trip runs on the async scheduler, off the main thread.
        plugin.getScheduler().runAsync(() -> {
                    try {
                        URL url = new URL(webhookUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.addRequestProperty("Content-Type", "application/json");
                        connection.addRequestProperty("User-Agent", "Java-Webhook");
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");

                        // Built by hand; the colour goes in as a decimal integer and ts is the
                        // ISO-8601 UTC form Instant.toString produces.
                        String json = "{"
                                + "\"username\": \"StaffModeration\","
                                + "\"embeds\": [{"
                                + "\"title\": \"" + title + "\","
                                + "\"color\": " + color + ","
                                + "\"fields\": [  {\"name\": \"ID\", \"value\": \"**#" + id + "**\", \"inline\": false},"
                                + "  {\"name\": \"Author\", \"value\": \"" + jsonEscape(entry.getAuthor()) + "\", \"inline\": true},"
                                + "  {\"name\": \"Status\", \"value\": \"**" + entry.getStatus() + "**\", \"inline\": true},"
                                + "  {\"name\": \"Message\", \"value\": \"" + jsonEscape(cappedMessage) + "\", \"inline\": false}],"
                                + "\"footer\": {\"text\": \"Developed by ExampleAuthor\"},"
                                + "\"timestamp\": \"" + ts + "\""
                                + "}]}";

                        // The stream is closed before getResponseCode, which completes the request
                        // and reads the HTTP status.
                        try (OutputStream os = connection.getOutputStream()) {
                            os.write(json.getBytes(StandardCharsets.UTF_8));
                        }
                        // Log non-2xx responses so an invalid or revoked webhook is visible.
                        int responseCode = connection.getResponseCode();
                        if (responseCode < 200 || responseCode >= 300) {
                            plugin.getLogger().warning("[FeedbackManager] Discord rejected the "
                                    + type.webhookConfigKey + " webhook post for " + labelSingular()
                                    + " #" + id + " -- HTTP " + responseCode
                                    + ". Double-check discord.yml's " + type.webhookConfigKey
                                    + " is a valid, un-revoked webhook URL.");
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        plugin.getLogger().warning("[FeedbackManager] Failed to send "
                                + type.webhookConfigKey + " webhook for " + labelSingular()
                                + " #" + id + ": " + e.getMessage());
                    }
                }
        );
    }

    /**
     * Minimal JSON string escaper for user-supplied content, so a {@code "}, newline or
     * backslash in a feedback message can't break the embed payload sent to Discord.
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; a"b becomes a\"b, and carriage returns are dropped.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "");
    }

    public void load() {
        // Cleared first so a reload replaces the list rather than appending duplicates.
        entries.clear();
        file = new File(plugin.getDataFolder(), type.fileName);
        if (!file.exists()) {
            // Creates the logs folder and an empty file; if creation fails, loadConfiguration
            // below yields an empty configuration and the list stays empty.
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
        config = YamlConfiguration.loadConfiguration(file);
        if (config.getConfigurationSection(type.storageKey) == null) return;
        // Entries take list positions in the order the keys come back, which is how saved idN
        // entries regain their ids.
        for (String key : config.getConfigurationSection(type.storageKey).getKeys(false)) {
            String author = config.getString(type.storageKey + "." + key + ".author", "Unknown");
            String message = config.getString(type.storageKey + "." + key + ".message", "");
            // A missing timestamp falls back to the time of loading.
            long ts = config.getLong(type.storageKey + "." + key + ".timestamp", System.currentTimeMillis());
            String status = config.getString(type.storageKey + "." + key + ".status", "PENDING");
            String staff = config.getString(type.storageKey + "." + key + ".staff", "None");
            FeedbackEntry entry = new FeedbackEntry(author, message, ts);
            entry.setStatus(status);
            entry.setStaff(staff);
            entries.add(entry);
        }
    }

    public void save() {
        // Clears the whole section first so keys of removed entries do not linger beside the
        // renumbered ones.
        config.set(type.storageKey, null);
        for (int i = 0; i < entries.size(); i++) {
            FeedbackEntry entry = entries.get(i);
            // Keys are rebuilt from position, e.g. the third entry becomes storageKey.id2.
            String path = type.storageKey + ".id" + i;
            config.set(path + ".author", entry.getAuthor());
            config.set(path + ".message", entry.getMessage());
            config.set(path + ".timestamp", entry.getTimestamp());
            config.set(path + ".status", entry.getStatus());
            config.set(path + ".staff", entry.getStaff());
        }
        // Serialize on the calling thread, then hand the blocking file write to the async
        // scheduler; while the plugin is disabled the write happens synchronously instead.
        String yaml = config.saveToString();
        // Set before scheduling so any write still queued with an older snapshot sees the mismatch
        // and skips.
        latestYaml = yaml;
        if (!plugin.isEnabled()) {
            writeSerialized(yaml);
            return;
        }
        plugin.getScheduler().runAsync(() -> writeSerialized(yaml));
    }

    /**
     * Synchronized so two async writes never run against the file at once.
     */
    private synchronized void writeSerialized(String yaml) {
        // Writes run one at a time, and one that a newer save has overtaken is dropped, so an
        // older snapshot never replaces a newer file.
        if (!yaml.equals(latestYaml)) return;
        try {
            // A failed write is swallowed, leaving the previous file content in place with nothing
            // logged.
            Files.writeString(file.toPath(), yaml, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Rereads discord.yml so a changed webhook URL takes effect, and replaces the in-memory
     * entries with the file's content; the cooldown map is kept.
     */
    public void reload() {
        setupDiscordConfig();
        load();
        startCooldownCleanup();
    }

    /**
     * Replaces any previously-running cleanup task (from the constructor, or a prior
     * reload()) instead of stacking a second one alongside it.
     */
    private void startCooldownCleanup() {
        if (cooldownCleanupTask != null) cooldownCleanupTask.cancel();
        // 20 * 300 = 6000 ticks, about five minutes at 20 ticks per second, used as both the first
        // delay and the period.
        cooldownCleanupTask = plugin.getScheduler().runAsyncTimer(() -> {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<UUID, Long>> it = cooldowns.entrySet().iterator();
            while (it.hasNext()) {
                // Uses the same >= test as canSubmit, so a timestamp is removed only once its
                // cooldown has already ended.
                if (now - it.next().getValue() >= COOLDOWN_TIME) it.remove();
            }
        }, 20 * 300L, 20 * 300L); // every 5 minutes
    }

    /**
     * Author, message and timestamp are fixed at creation; status and staff change through
     * updateStatus and start as PENDING and None, the same defaults load uses.
     */
    public static class FeedbackEntry {
        private final String author;
        private final String message;
        private final long timestamp;
        private String status = "PENDING";
        private String staff = "None";

        public FeedbackEntry(String author, String message, long timestamp) {
            this.author = author;
            this.message = message;
            this.timestamp = timestamp;
        }

        public String getAuthor() {
            return author;
        }

        public String getMessage() {
            return message;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getStatus() {
            return status;
        }

        public String getStaff() {
            return staff;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setStaff(String staff) {
            this.staff = staff;
        }
    }
}
