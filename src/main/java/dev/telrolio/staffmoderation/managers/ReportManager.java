/*
 * Keeps player reports in an in-memory list whose positions serve as report IDs, mirrors every
 * change to the database through save(), and posts each new report or status change to a Discord
 * webhook read from discord.yml. Players face a 30-minute cooldown per UUID, which a repeating
 * task prunes. On construction and on reload, load() first moves any legacy reports.yml into the
 * database and then reads the rows back asynchronously. save() is held off while that read is
 * pending.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ReportManager {

    private final StaffModeration plugin;
    /**
     * The ID of a report is its index here, so removeReport shifts every later report's ID down by
     * one.
     */
    private final List<ReportEntry> reports = new ArrayList<>();

    // Spam Protection
    private final Map<UUID, Long> reportCooldowns = new ConcurrentHashMap<>();
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    private final long COOLDOWN_TIME = TimeUnit.MINUTES.toMillis(30);

    // Discord
    private File discordFile;
    private FileConfiguration discordConfig;

    private static final int MAX_REPORTS_IN_MEMORY = 200;

    /** True from load() until the stored reports are back in the list; save() writes nothing meanwhile. */
    private boolean loading;

    public ReportManager(StaffModeration plugin) {
        this.plugin = plugin;
        // Discord settings load first, so a report filed right after construction can already be
        // posted.
        setupDiscordConfig();
        load();
        startCooldownCleanup();
    }

    /* =========================
       CHECK & ADD REPORT
    ========================= */

    public boolean canReport(Player player) {
        // Holders of staffmod.admin skip the cooldown entirely and never get an entry checked.
        if (player.hasPermission("staffmod.admin")) {
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (!reportCooldowns.containsKey(uuid)) {
            return true;
        }

        long lastReportTime = reportCooldowns.get(uuid);
        // For example, a report at t=0 blocks until t=1,800,000 ms, and from that moment on the
        // check passes.
        return (System.currentTimeMillis() - lastReportTime) >= COOLDOWN_TIME;
    }

    /**
     * This method does not check the admin permission. addReport calls it only after canReport has
     * refused.
     */
    public long getRemainingCooldown(Player player) {
        UUID uuid = player.getUniqueId();
        if (!reportCooldowns.containsKey(uuid)) {
            return 0;
        }

        long lastReportTime = reportCooldowns.get(uuid);
        long now = System.currentTimeMillis();
        long diff = now - lastReportTime;

        return Math.max(0, COOLDOWN_TIME - diff);
    }

    public void addReport(Player reporter, String targetName, String reason) {
        if (!canReport(reporter)) {
            long remaining = getRemainingCooldown(reporter);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
            // For example, 125,000 ms remaining gives minutes=2 and seconds=125-120=5, which shows
            // as "2m 5s".
            long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(minutes);

            reporter.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &7Please wait &#ffaa00" + minutes + "m " + seconds + "s &7before submitting another report."));
            return;
        }

        // The cooldown starts before the report is stored, so a second report from the same player
        // in the meantime is refused.
        reportCooldowns.put(reporter.getUniqueId(), System.currentTimeMillis());
        addReport(reporter.getName(), targetName, reason);
        reporter.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &7Your report against &#ffaa00" + targetName + " &7has been submitted."));
    }

    /**
     * This overload applies no cooldown and sends no chat feedback. Callers that pass a name
     * string use it directly.
     */
    public void addReport(String reporter, String targetName, String reason) {
        ReportEntry entry = new ReportEntry(reporter, targetName, reason, System.currentTimeMillis());
        reports.add(entry);
        // The new entry is the last element, so its index is size-1. Discord receives that index
        // as the ID.
        int id = reports.size() - 1;
        save();
        sendToDiscord(entry, id, 0xFF0000);
    }

    /* =========================
       MANAGE REPORTS
    ========================= */

    public void updateReportStatus(int index, String newStatus, String staffName) {
        // An out-of-range index is ignored silently, with nothing saved and nothing posted.
        if (index < 0 || index >= reports.size()) return;

        ReportEntry report = reports.get(index);
        report.setStatus(newStatus);
        report.setStaff(staffName);
        save();

        // Yellow is the colour for any status other than RESOLVED (green) and OBSERVING (cyan).
        int color = 0xFFFF00;
        if (newStatus.equalsIgnoreCase("RESOLVED"))
            color = 0x55FF55;
        if (newStatus.equalsIgnoreCase("OBSERVING")) {
            color = 0x34E9EB;

            // Notify the reporter that their report is being reviewed
            org.bukkit.entity.Player reporter = org.bukkit.Bukkit.getPlayer(report.getReporter());
            if (reporter != null && reporter.isOnline()) {
                String title = plugin.getMessageManager().color("&b&lREPORT UPDATE");
                String subtitle = plugin.getMessageManager().color("&7Your report is being reviewed by &b" + staffName);
                // Bukkit takes these values in ticks: 10 to fade in, 70 to stay and 20 to fade
                // out.
                reporter.sendTitle(title, subtitle, 10, 70, 20);
            }
        }

        sendToDiscord(report, index, color);
    }

    public void removeReport(int index) {
        if (index < 0 || index >= reports.size())
            return;
        reports.remove(index);
        save();
    }

    /* =========================
       DISCORD LOGIC
    ========================= */

    private void setupDiscordConfig() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        discordFile = new File(plugin.getDataFolder(), "discord.yml");
        if (!discordFile.exists()) {
            // If discord.yml is missing, the bundled default is copied without overwriting, then
            // loaded in the next step.
            plugin.saveResource("discord.yml", false);
        }
        discordConfig = YamlConfiguration.loadConfiguration(discordFile);
    }

    public void sendToDiscord(ReportEntry r, int id, int color) {
        if (discordConfig == null)
            return;
        // Posting is skipped when the URL is blank or still contains the YOUR_WEBHOOK placeholder.
        String webhookURL = discordConfig.getString("report-webhook", "");
        if (webhookURL == null || webhookURL.isEmpty() || webhookURL.contains("YOUR_WEBHOOK"))
            return;

        // Only a report still in PENDING is titled as new. Every status change posts as an update.
        String title = r.getStatus().equalsIgnoreCase("PENDING") ? "New Report" : "Report Update";

        // Instant.toString gives ISO-8601 UTC. For example, 0 ms becomes "1970-01-01T00:00:00Z".
        String timestamp = Instant.ofEpochMilli(r.getTimestamp()).toString();

        // The HTTP request runs off the calling thread. Any exception is swallowed, so a failed
        // post changes nothing and logs nothing.
        plugin.getScheduler().runAsync(() -> {
            try {
                URL url = new URL(webhookURL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.addRequestProperty("Content-Type", "application/json");
                httpURLConnection.addRequestProperty("User-Agent", "Java-Webhook");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");

                // Escape the player-supplied target name so it cannot break the JSON
                String target = r.getTargetName().replace("\\", "\\\\").replace("\"", "\\\"");

                String json = "{"
                        + "\"username\": \"StaffModeration\","
                        + "\"embeds\": "
                        + "[{"
                        + "\"title\": \"" + title + "\","
                        + "\"color\": " + color + ","
                        + "\"fields\": ["
                        + "  {\"name\": \"ID\", \"value\": \"**#" + id + "**\", \"inline\": false},"
                        + "  {\"name\": \"Target\", \"value\": \"" + target + "\", \"inline\": true},"
                        + "  {\"name\": \"Status\", \"value\": \"**" + r.getStatus() + "**\", \"inline\": true}"
                        + "],"
                        + "\"footer\": {\"text\": \"Developed by Sample Studio\"},"
                        + "\"timestamp\": \"" + timestamp + "\""
                        + "}]}";

                try (OutputStream stream = httpURLConnection.getOutputStream()) {
                    stream.write(json.getBytes(StandardCharsets.UTF_8));
                }

                // Reading the response code makes the connection actually send the request and
                // wait for the reply.
                httpURLConnection.getResponseCode();
                httpURLConnection.disconnect();

            } catch (Exception ignored) {
            }
        });
    }

    /* =========================
       SERVER LOGIC
    ========================= */

    public void load() {
        reports.clear();
        loading = true;
        // Migration runs on the calling thread, so its rows are in the database before the async
        // read starts.
        migrateLegacyYml();
        // Load from the database asynchronously, add to list on the global thread
        plugin.getScheduler().runAsync(() -> {
            List<DatabaseManager.ReportRow> rows =
                    plugin.getDatabaseManager().loadAllReports();
            // Populate on the global thread
            plugin.getScheduler().runGlobal(() -> {
                // Rows go in the order the database returns them, and that order fixes each
                // report's ID. Reports filed while loading follow them and are saved with them.
                int stored = 0;
                for (DatabaseManager.ReportRow row : rows) {
                    ReportEntry entry = new ReportEntry(row.reporter, row.target, row.reason, row.createdAt);
                    entry.setStatus(row.status);
                    entry.setStaff(row.staff);
                    // Stored rows go in ahead of anything filed while loading. For example, with 3
                    // stored rows and 1 new report the list [new] becomes [r0,r1,r2,new],
                    // stored=3, and size 4>3 triggers a save.
                    reports.add(stored++, entry);
                }
                loading = false;
                // A save is needed only when reports arrived during loading, because their own
                // save() calls returned early.
                if (reports.size() > stored) save();
            });
        });
    }

    /** Migrates old reports.yml into the database on first load, then deletes the YML file. */
    private void migrateLegacyYml() {
        File file = new File(plugin.getDataFolder(), "logs/reports.yml");
        if (!file.exists()) return;

        try {
            org.bukkit.configuration.file.FileConfiguration cfg =
                    org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);

            // When the reports section is missing, no rows are written, but the file is still
            // deleted.
            if (cfg.getConfigurationSection("reports") != null) {
                List<DatabaseManager.ReportRow> rows = new ArrayList<>();
                for (String key : cfg.getConfigurationSection("reports").getKeys(false)) {
                    String reporter = cfg.getString("reports." + key + ".reporter", "Unknown");
                    String target = cfg.getString("reports." + key + ".target", "Unknown");
                    String reason = cfg.getString("reports." + key + ".reason", "No reason");
                    // An entry without a timestamp gets the migration time.
                    long timestamp = cfg.getLong("reports." + key + ".timestamp", System.currentTimeMillis());
                    String status = cfg.getString("reports." + key + ".status", "PENDING");
                    String staff = cfg.getString("reports." + key + ".staff", "None");
                    rows.add(new DatabaseManager.ReportRow(
                            reporter, target, reason, timestamp, status, staff));
                }
                plugin.getDatabaseManager().replaceAllReports(rows);
            }

            // The file is deleted only after a successful database write. If an exception is
            // thrown first, the file stays and migration runs again on the next load.
            file.delete();
        } catch (Exception e) {
            plugin.getLogger().warning("[ReportManager] Could not migrate legacy reports.yml: " + e.getMessage());
        }
    }

    public void save() {
        // Until load() has the stored reports back, the list lacks them and must not replace them.
        if (loading) return;
        // Snapshot reports list and persist async (or sync on disable)
        List<DatabaseManager.ReportRow> rows = new ArrayList<>();
        // The rows are copied on the calling thread, so the async write works from a fixed
        // snapshot and not from the live list.
        for (ReportEntry e : reports) {
            rows.add(new DatabaseManager.ReportRow(
                    e.getReporter(), e.getTargetName(), e.getReason(),
                    e.getTimestamp(), e.getStatus(), e.getStaff()));
        }
        // While the plugin is disabling, the write happens before this method returns, with no
        // async task.
        if (!plugin.isEnabled()) {
            plugin.getDatabaseManager().replaceAllReports(rows);
        } else {
            plugin.getScheduler().runAsync(() -> plugin.getDatabaseManager().replaceAllReports(rows));
        }
    }

    public void reload() {
        setupDiscordConfig();
        load();
        // The cooldown map is kept across a reload. Only the cleanup task is restarted.
        startCooldownCleanup();
    }

    /* =========================
       GETTERS
    ========================= */

    public List<ReportEntry> getAllReports() {
        // This returns the live list, so changes made by a caller alter the stored reports and
        // their IDs.
        return reports;
    }

    public int getReportCount() {
        return reports.size();
    }

    public List<ReportEntry> getReportsAgainst(String targetName) {
        List<ReportEntry> result = new ArrayList<>();
        for (ReportEntry r : reports) {
            // Target names match without regard to case here, as they do in the counting methods
            // below.
            if (r.getTargetName().equalsIgnoreCase(targetName)) {
                result.add(r);
            }
        }
        return result;
    }

    public int getReportCountAgainst(String targetName) {
        int count = 0;
        for (ReportEntry r : reports) {
            if (r.getTargetName().equalsIgnoreCase(targetName)) {
                count++;
            }
        }
        return count;
    }

    public int getPendingReportCountAgainst(String targetName) {
        int count = 0;
        for (ReportEntry r : reports) {
            if (r.getTargetName().equalsIgnoreCase(targetName) && "PENDING".equalsIgnoreCase(r.getStatus())) {
                count++;
            }
        }
        return count;
    }

    /** Get the most recent reporter's name for a target */
    public String getLatestReporterAgainst(String targetName) {
        String latestReporter = null;
        long latestTime = -1;
        for (ReportEntry r : reports) {
            // The comparison is strict, so on equal timestamps the earlier entry in the list wins.
            // The result is null if the target has no reports.
            if (r.getTargetName().equalsIgnoreCase(targetName) && r.getTimestamp() > latestTime) {
                latestTime = r.getTimestamp();
                latestReporter = r.getReporter();
            }
        }
        return latestReporter;
    }

    public static class ReportEntry {
        private final String reporter, targetName, reason;
        private final long timestamp;
        private String status;
        private String staff;

        public ReportEntry(String reporter, String targetName, String reason, long timestamp) {
            this.reporter = reporter;
            this.targetName = targetName;
            this.reason = reason;
            this.timestamp = timestamp;
            // New entries start as PENDING with staff "None". load() then sets the stored values.
            this.status = "PENDING";
            this.staff = "None";
        }

        public String getReporter() {
            return reporter;
        }

        public String getTargetName() {
            return targetName;
        }

        public String getReason() {
            return reason;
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

    /**
     * Start automatic cooldown cleanup task
     */
    private void startCooldownCleanup() {
        // Cancelling the previous task first keeps reload() from leaving two cleanup tasks
        // running.
        if (cooldownCleanupTask != null) {
            cooldownCleanupTask.cancel();
        }
        cooldownCleanupTask = plugin.getScheduler().runAsyncTimer(() -> {
            long now = System.currentTimeMillis();
            // This drops only expired entries, which canReport would allow anyway. The map needs
            // to be concurrent because this runs asynchronously.
            reportCooldowns.entrySet().removeIf(entry ->
                now - entry.getValue() >= COOLDOWN_TIME
            );
        }, 6000L, 6000L); // Run every 5 minutes
    }

    // Repeating task that prunes expired cooldowns
    private SchedulerAdapter.SchedulerTask cooldownCleanupTask;
}
