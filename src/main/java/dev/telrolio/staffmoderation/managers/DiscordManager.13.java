package dev.telrolio.staffmoderation.managers;

import com.sun.management.OperatingSystemMXBean;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;
    private FileConfiguration discordConfig;

    private final Map<String, BaltopSnapshot> baltopCache = new ConcurrentHashMap<>();

    /**
     * Holds one leaderboard's sorted entries. Its expiry is fixed when it is built, so replacing
     * the snapshot restarts the TTL.
     */
    private static final class BaltopSnapshot {
        final List<Map.Entry<OfflinePlayer, Double>> entries;
        final long expiresAt;

        BaltopSnapshot(List<Map.Entry<OfflinePlayer, Double>> entries) {
            this.entries = entries;
            this.expiresAt = System.currentTimeMillis() + BALTOP_CACHE_TTL_MS;
        }

        boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
    }

    /**
     * Button data must split into exactly five colon-separated fields: an unused prefix, the
     * leaderboard id, the action, the page and the sort flag. Any other count is rejected.
     */
    private void handleBaltopButton(ButtonInteractionEvent event, String data) {
        String[] parts = data.split(":");
        if (parts.length != 5) { safeReplyError(event); return; }
        String leaderboardId = parts[1];
        String action = parts[2];
        int page;
        boolean desc;
        try {
            page = Integer.parseInt(parts[3]);
            // Only the page can fail to parse. A sort flag other than "true" (in any case) reads
            // as false.
            desc = Boolean.parseBoolean(parts[4]);
        } catch (NumberFormatException ignored) {
            safeReplyError(event);
            return;
        }

        BaltopSnapshot snap = baltopCache.get(leaderboardId);
        if (snap == null || snap.isExpired()) {
            // Drop the stale entry so the map does not keep expired snapshots.
            baltopCache.remove(leaderboardId);
            event.reply("\u26a0\ufe0f This leaderboard has expired \u2014 run `/baltop` in-game again for a fresh one.")
                    .setEphemeral(true).queue();
            return;
        }

        int newPage = page;
        boolean newDesc = desc;
        List<Map.Entry<OfflinePlayer, Double>> entries = snap.entries;
        switch (action) {
            case "sort" -> {
                newDesc = !desc;
                entries = sortBaltop(entries, newDesc);
                // Storing the re-sorted list makes later page buttons keep the new order, and it
                // also extends the expiry.
                baltopCache.put(leaderboardId, new BaltopSnapshot(entries));
                newPage = 1;
            }
            case "first" -> newPage = 1;
            case "prev" -> newPage = Math.max(1, page - 1);
            // Paging is clamped to the range 1 to the page count, so repeated presses at either
            // end stay put.
            case "next" -> newPage = Math.min(totalBaltopPages(entries), page + 1);
            case "last" -> newPage = totalBaltopPages(entries);
            default -> { safeReplyError(event); return; }
        }

        EmbedBuilder eb = buildBaltopEmbed(entries, newPage, newDesc);
        ActionRow[] rows = buildBaltopButtons(newPage, totalBaltopPages(entries), newDesc, leaderboardId);
        event.editMessageEmbeds(eb.build())
                .setComponents(java.util.List.of(rows))
                .queue(h -> {}, err -> safeReplyError(event));
    }

    private long getPingMs() {
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        // With nobody online, the bot's gateway ping stands in, or 0 before it connects.
        if (players.isEmpty()) return jda != null ? jda.getGatewayPing() : 0;
        long total = 0; int count = 0;
        for (Player p : players) { total += p.getPing(); count++; }
        // This is an integer average, so pings of 40 and 55 give 47.
        return count > 0 ? total / count : 0;
    }

    public static final class SystemStats {
        public final double cpuLoadPercent;
        public final int cpuCores;
        public final long usedRamBytes;
        public final long totalRamBytes;

        public SystemStats(double cpuLoadPercent, int cpuCores, long usedRamBytes, long totalRamBytes) {
            this.cpuLoadPercent = cpuLoadPercent;
            this.cpuCores = cpuCores;
            this.usedRamBytes = usedRamBytes;
            this.totalRamBytes = totalRamBytes;
        }

        public String cpuFormatted() {
            // A negative value marks CPU load as unavailable.
            if (cpuLoadPercent < 0) return "N/A";
            return String.format("%.1f%%", cpuLoadPercent);
        }

        public String ramFormatted() {
            // For example, 3221225472 bytes used of 8589934592 prints "3.00gb/8gb".
            return String.format("%.2fgb/%.0fgb", usedRamBytes / (1024.0 * 1024 * 1024), totalRamBytes / (1024.0 * 1024 * 1024));
        }
    }

    private SystemStats getSystemStats() {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        // The first reading is often negative; wait briefly and sample again
        double cpuLoad = os.getProcessCpuLoad();
        if (cpuLoad < 0) {
            // The wait blocks the calling thread for 600 ms, and an interrupt is re-flagged rather
            // than lost.
            try { Thread.sleep(600); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            cpuLoad = os.getProcessCpuLoad();
        }
        double cpuPct = cpuLoad < 0 ? -1.0 : (cpuLoad * 100.0);

        int cores = Runtime.getRuntime().availableProcessors();
        // These are machine-wide memory figures, not the JVM heap. Used memory is floored at 0.
        long total = os.getTotalMemorySize();
        long used = Math.max(0, total - os.getFreeMemorySize());

        return new SystemStats(cpuPct, cores, used, total);
    }

    private double getMspt() {
        try {
            // Throwable is caught so that a missing method error is handled as well as exceptions.
            return Bukkit.getServer().getAverageTickTime();
        } catch (Throwable ignored) {
            // Fall back to the server internals by reflection, then to an estimate from TPS
            try {
                Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
                Object result = server.getClass().getMethod("getAverageTickTime").invoke(server);
                if (result instanceof double[] arr && arr.length > 0) return arr[0];
                if (result instanceof Double d) return d;
            } catch (Exception ignored2) {}
            double tps = Bukkit.getTPS()[0];
            // TPS is capped at 20, so the estimate is never below 50 ms. For example, 16 TPS gives
            // 62.5 ms, and 0 TPS gives 50.
            tps = Math.min(tps, 20.0);
            return tps > 0 ? (1000.0 / tps) : 50.0;
        }
    }

    public void sendModAlert(String title, String message) {
        String url = discordConfig.getString("mod-webhook", "");
        // An empty URL or a "YOUR_" placeholder turns alerts off.
        if (url == null || url.isEmpty() || url.startsWith("YOUR_")) return;

        // The time is taken on the calling thread, before the async send.
        String ts = Instant.now().toString();
        // Backslashes are escaped first so the escapes added after them are not doubled.
        String safeMsg = message.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                String json = "{"
                        + "\"username\": \"StaffModeration\","
                        + "\"embeds\": [{"
                        + "\"title\": \"StaffModeration " + title + "\","
                        + "\"color\": 15105570,"
                        + "\"description\": \"" + safeMsg + "\","
                        + "\"footer\": {\"text\": \"Developed by Sample Studio\"},"
                        + "\"timestamp\": \"" + ts + "\""
                        + "}]}";
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                // Reading the response code makes the request complete. Any failure is silently
                // dropped.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        });
    }

    public void sendToDiscordChat(String source, String senderName, String message) {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        String channelId = discordConfig.getString("minecraft-chat-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        String safeMsg = message
                .replace("@everyone", "@\u200beveryone")
                .replace("@here", "@\u200bhere")
                .replaceAll("<@[!&]?\\d+>", "[mention]")
                .replaceAll("<#\\d+>", "[channel]")
                .replaceAll("<@&\\d+>", "[role]");

        String text = "**[" + source + "]** " + senderName + " \u00bb " + safeMsg;
        channel.sendMessage(text)
               .setAllowedMentions(Collections.emptyList())
               .queue(
                   sent -> {},
                   e -> plugin.getLogger().warning("[DiscordChat] Failed to send MC\u2192Discord message: " + e.getMessage())
               );
    }
}
