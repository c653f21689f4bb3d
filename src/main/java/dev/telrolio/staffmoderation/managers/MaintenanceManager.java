/*
 * Holds the server's maintenance state and announces when maintenance starts and stops. That state
 * is the reason, the estimated-time text, the priority, the start time and the duration.
 * startMaintenance and stopMaintenance set or clear the state and then post an announcement. The
 * announcement goes through DiscordManager when it has a live JDA connection; otherwise the JSON
 * is built by hand and posted to the webhook URL from discord.yml. loadConfig runs in the
 * constructor and can be called again to pick up edits to discord.yml. getTimeLeft and
 * buildKickMessage read the same fields, so their output changes as soon as the state changes.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

public class MaintenanceManager {

    private final StaffModeration plugin;
    private boolean active = false;
    private String reason = "";
    private String estimatedTime = "";
    private String priority = "Normal";
    /**
     * Epoch milliseconds when maintenance began, or 0 while inactive; getTimeLeft measures elapsed
     * time from it.
     */
    private long startTime = 0;
    /**
     * A value of 0 or less makes getTimeLeft report "Unknown" instead of a countdown.
     */
    private long estimatedDurationMs = 0;
    private BukkitTask timeLeftTask;

    private String announceChannelId = "";
    private String announceWebhookUrl = ""; // fallback raw webhook URL from discord.yml
    private String serverName         = "ExampleServer";
    private String serverLogoUrl      = "";
    private String footerText         = "";

    public MaintenanceManager(StaffModeration plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * When discord.yml is missing, every announcement field keeps its current value, which is the
     * declared default on the first load.
     */
    public void loadConfig() {
        File file = new File(plugin.getDataFolder(), "discord.yml");
        if (file.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            announceChannelId = config.getString("announce-channel-id", "");
            announceWebhookUrl = config.getString("report-webhook", "");
            // serverName is assigned before footerText, so the footer default uses the freshly
            // read name.
            serverName = plugin.getServerName(); // server name used for embed title
            serverLogoUrl     = config.getString("status-settings.server-logo-url", "");
            footerText        = config.getString("status-settings.footer-text", serverName);
        }
    }

    /**
     * State is assigned before the announcement is sent, so the embed reads the new reason and
     * priority, and getTimeLeft sees active as true.
     */
    public void startMaintenance(String reason, String estimatedTime, String priority, long estimatedDurationMs) {
        this.active = true;
        this.reason = reason;
        this.estimatedTime = estimatedTime;
        this.priority = priority;
        this.startTime = System.currentTimeMillis();
        this.estimatedDurationMs = estimatedDurationMs;

        if (timeLeftTask != null) timeLeftTask.cancel();

        sendMaintenanceWebhook(true);
    }

    /**
     * The stop announcement only uses stoppedBy and the config fields, so the state can be cleared
     * after it is sent.
     */
    public void stopMaintenance(String stoppedBy) {
        this.active = false;
        sendMaintenanceStopWebhook(stoppedBy);

        if (timeLeftTask != null) timeLeftTask.cancel();

        // Reset
        this.reason = "";
        this.estimatedTime = "";
        this.priority = "Normal";
        this.startTime = 0;
        this.estimatedDurationMs = 0;
    }

    public boolean isActive() { return active; }
    public String getReason() { return reason; }
    public String getEstimatedTime() { return estimatedTime; }
    public String getPriority() { return priority; }

    /**
     * The same text StaffModeCommand builds for a maintenance kick, coloured; the reason line
     * appears only while maintenance is active.
     */
    public String buildKickMessage() {
        // The reason line is included only while active, so a message built after stopMaintenance
        // omits it.
        String discordLink = plugin.getConfig().getString("discord-server", "discord.gg/server");
        return plugin.getMessageManager().color("&c" + plugin.getServerName() + " is currently under maintenance.\n"
                + (active ? "&7" + reason + "\n\n" : "")
                + "&7Check our Discord for updates:\n"
                + "&b" + discordLink);
    }

    /**
     * Exposes the parser so callers can turn text such as "2h30m" into the duration passed to
     * startMaintenance.
     */
    public long parseEstimatedTimePublic(String timeStr) {
        return parseEstimatedTime(timeStr);
    }

    /**
     * Example: a 2 h duration started 30 min ago leaves 7200000 - 1800000 = 5400000 ms, which
     * formats as "1h 30m".
     */
    public String getTimeLeft() {
        if (!active || estimatedDurationMs <= 0) return "Unknown";
        long elapsed = System.currentTimeMillis() - startTime;
        long left = estimatedDurationMs - elapsed;
        if (left <= 0) return "Overdue";
        return formatDuration(left);
    }

    /**
     * Seconds are shown only below one hour; 3725000 ms gives 1h 2m with the 5 s dropped. Anything
     * under one second formats as an empty string.
     */
    private String formatDuration(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        StringBuilder s = new StringBuilder();
        if (hours > 0)   s.append(hours).append("h ");
        if (minutes > 0) s.append(minutes).append("m ");
        if (seconds > 0 && hours == 0) s.append(seconds).append("s");
        return s.toString().trim();
    }

    private long parseEstimatedTime(String timeStr) {
        try {
            // Everything except digits and h, m and d is stripped, so "2 hours 30 min" becomes
            // "2h30m" and then 2*3600000 + 30*60000 = 9000000 ms.
            timeStr = timeStr.toLowerCase().replaceAll("[^0-9hmd]", "");
            long total = 0;
            Matcher m = Pattern.compile("(\\d+)([hmd])").matcher(timeStr);
            // Units are summed, so repeated units add up, and digits with no unit after them are
            // ignored.
            while (m.find()) {
                long val = Long.parseLong(m.group(1));
                switch (m.group(2)) {
                    case "h" -> total += val * 3600000L;
                    case "m" -> total += val * 60000L;
                    case "d" -> total += val * 86400000L;
                }
            }
            // No match or a zero total falls back to one hour, as does any exception, such as null
            // input or a number too long for a long.
            return total > 0 ? total : 3600000L;
        } catch (Exception e) {
            return 3600000L;
        }
    }

    /**
     * The priority is matched case-insensitively, and any value other than critical or high gets
     * the default colour.
     */
    private int getPriorityColor() {
        return switch (priority.toLowerCase()) {
            case "critical" -> 0xFF0000;
            case "high" -> 0xFF8C00;
            default -> 0xFFD700; // normal + low
        };
    }

    /**
     * The flag selects the status label; the JDA path is preferred and the raw webhook is used
     * only when the bot is unavailable.
     */
    private void sendMaintenanceWebhook(boolean enabled) {
        DiscordManager discord = plugin.getDiscordManager();
        if (discord != null && discord.getJda() != null) {
            discord.sendMaintenanceEmbed(serverName, reason, estimatedTime,
                    getTimeLeft(), priority, enabled ? "Maintenance" : "Open",
                    serverLogoUrl, footerText, getPriorityColor());
            return;
        }
        sendRawWebhook(enabled);
    }

    private void sendMaintenanceStopWebhook(String stoppedBy) {
        DiscordManager discord = plugin.getDiscordManager();
        if (discord != null && discord.getJda() != null) {
            discord.sendMaintenanceStopEmbed(serverName, stoppedBy, serverLogoUrl, footerText);
            return;
        }
        sendStopRawWebhook(stoppedBy);
    }

    private void sendRawWebhook(boolean enabled) {
        // Posting is skipped when no URL is configured or the URL still starts with the "YOUR_"
        // placeholder prefix.
        if (announceWebhookUrl == null || announceWebhookUrl.isEmpty() || announceWebhookUrl.startsWith("YOUR_")) return;
        // EmbedConfig may override the priority colour; the mask drops the alpha byte that getRGB
        // includes, leaving a plain 24-bit RGB integer for the embed.
        int color = EmbedConfig.color(plugin, "maintenance", new Color(getPriorityColor())).getRGB() & 0xFFFFFF;
        String status  = enabled
            ? EmbedConfig.msg(plugin, "maintenance.status-active",   "Active")
            : EmbedConfig.msg(plugin, "maintenance.status-resolved",  "Resolved");
        String title   = EmbedConfig.msg(plugin, "maintenance.title",  serverName + " | Maintenance");
        String footer  = EmbedConfig.msg(plugin, "maintenance.footer", footerText.isBlank() ? serverName : footerText);
        String ts      = Instant.now().toString();
        String lReason   = EmbedConfig.msg(plugin, "maintenance.field-reason",   "Reason");
        String lEta      = EmbedConfig.msg(plugin, "maintenance.field-eta",      "Estimated Time");
        String lStatus   = EmbedConfig.msg(plugin, "maintenance.field-status",   "Status");
        String lPriority = EmbedConfig.msg(plugin, "maintenance.field-priority", "Priority");
        // Text values pass through escape so that quotes and newlines cannot break the JSON, and
        // the thumbnail is added only when isValidUrl accepts the logo URL.
        String json =
            "{\"username\":\"StaffModeration\",\"embeds\":[{" +
            "\"title\":\"" + escape(title) + "\"," +
            "\"color\":" + color + "," +
            "\"fields\":[" +
                "{\"name\":\"" + escape(lReason)   + "\",\"value\":\"" + escape(reason)        + "\",\"inline\":false}," +
                "{\"name\":\"" + escape(lEta)      + "\",\"value\":\"" + escape(estimatedTime) + "\",\"inline\":true}," +
                "{\"name\":\"" + escape(lStatus)   + "\",\"value\":\"" + escape(status)        + "\",\"inline\":true}," +
                "{\"name\":\"" + escape(lPriority) + "\",\"value\":\"" + escape(priority)      + "\",\"inline\":true}" +
            "]," +
            (isValidUrl(serverLogoUrl) ? "\"thumbnail\":{\"url\":\"" + serverLogoUrl + "\"}," : "") +
            "\"footer\":{\"text\":\"" + escape(footer) + "\"}," +
            "\"timestamp\":\"" + ts + "\"}]}";
        postRaw(announceWebhookUrl, json);
    }

    private void sendStopRawWebhook(String stoppedBy) {
        if (announceWebhookUrl == null || announceWebhookUrl.isEmpty() || announceWebhookUrl.startsWith("YOUR_")) return;
        String ts     = Instant.now().toString();
        // The stop embed falls back to a fixed colour instead of the priority colour, but it
        // honours the same "maintenance" colour override key.
        int    color  = EmbedConfig.color(plugin, "maintenance", new Color(0x00FF55)).getRGB() & 0xFFFFFF;
        String title  = EmbedConfig.msg(plugin, "maintenance.title",  serverName + " | Maintenance");
        String footer = EmbedConfig.msg(plugin, "maintenance.footer", footerText.isBlank() ? serverName : footerText);
        String resolved = EmbedConfig.msg(plugin, "maintenance.status-resolved", "Resolved");
        String lStopped = EmbedConfig.msg(plugin, "maintenance.field-stopped-by", "Stopped By");
        String lStatus  = EmbedConfig.msg(plugin, "maintenance.field-status",     "Status");
        String json =
            "{\"username\":\"StaffModeration\",\"embeds\":[{" +
            "\"title\":\"" + escape(title) + "\"," +
            "\"color\":" + color + "," +
            "\"fields\":[{\"name\":\"" + escape(lStatus)  + "\",\"value\":\"" + escape(resolved) + "\",\"inline\":true}," +
            "{\"name\":\"" + escape(lStopped) + "\",\"value\":\"" + escape(stoppedBy) + "\",\"inline\":true}]," +
            (isValidUrl(serverLogoUrl) ? "\"thumbnail\":{\"url\":\"" + serverLogoUrl + "\"}," : "") +
            "\"footer\":{\"text\":\"" + escape(footer) + "\"}," +
            "\"timestamp\":\"" + ts + "\"" +
            "}]}";
        postRaw(announceWebhookUrl, json);
    }

    /**
     * The request runs on the async scheduler so the calling thread never waits on the network.
     */
    private void postRaw(String webhookUrl, String json) {
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the connection send the request and wait for the
                // reply; the code itself is discarded.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                // Failures are only logged as a warning and are not retried.
                plugin.getLogger().warning("[MaintenanceManager] Webhook failed: " + e.getMessage());
            }
        });
    }

    private boolean isValidUrl(String url) {
        // The "http" prefix check also accepts https URLs.
        return url != null && !url.isEmpty() && !url.startsWith("YOUR_") && url.startsWith("http");
    }

    private String escape(String s) {
        if (s == null) return "";
        // Backslashes are replaced first so that the escapes added for quotes and newlines are not
        // doubled; null becomes an empty string.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
