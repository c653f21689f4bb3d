package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Guild;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.InteractionHook;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.buttons.Button;
import dev.telrolio.staffmoderation.utils.ChangelogFormatter;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;

public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;
    private FileConfiguration discordConfig;

    /**
     * Keyed by Discord message id. It is written from JDA callback threads, hence the concurrent
     * map.
     */
    private final Map<String, BaltopSnapshot> baltopCache = new ConcurrentHashMap<>();

    private void handleSyncRankPlayerSlash(SlashCommandInteractionEvent event) {
        // The role check runs before any lookup, so users without the role learn nothing about the
        // player.
        if (!hasStaffModerationRole(event.getMember())) {
            event.reply(EmbedConfig.msg(plugin, "ai-reply.no-permission",
                    "❌ You need the **StaffModeration** role to use this command."))
                 .setEphemeral(true).queue();
            return;
        }

        String ign = event.getOption("ign").getAsString();
        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("❌ Link system is unavailable.").setEphemeral(true).queue();
            return;
        }


        OfflinePlayer target = Bukkit.getOfflinePlayer(ign);
        // A player whose name is null is treated as one the server has never seen.
        UUID mcUuid = (target != null && target.getName() != null) ? target.getUniqueId() : null;

        if (mcUuid == null) {
            event.reply("❌ Could not find a player named **" + ign + "**. They must have joined the server at least once.")
                 .setEphemeral(true).queue();
            return;
        }

        String discordId = lm.getDiscordId(mcUuid);
        if (discordId == null) {
            event.reply("❌ **" + ign + "** has not linked their Discord account yet.")
                 .setEphemeral(true).queue();
            return;
        }

        // The reply is deferred before the asynchronous member lookup because an interaction must
        // be acknowledged quickly. All later output goes through the hook.
        event.deferReply(true).queue();
        InteractionHook hook = event.getHook();


        for (Guild guild : jda.getGuilds()) {
            // Every guild's callback edits the same deferred reply, so the last callback to finish
            // determines what the user sees.
            guild.retrieveMemberById(discordId).queue(member -> {
                if (member == null) {
                    hook.editOriginal("❌ Could not find **" + ign + "** in this Discord server.").queue();
                    return;
                }


                // Discord roles are matched against LuckPerms group display names with color codes stripped
                List<String> lpDisplayNames = new ArrayList<>();
                if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
                    try {
                        for (Group g : LuckPermsProvider.get().getGroupManager().getLoadedGroups()) {

                            String dn = g.getDisplayName();
                            if (dn != null && !dn.isBlank()) {
                                // Hex codes (&#RRGGBB) and legacy & and § codes are stripped
                                // before comparing, so "&#FFAA00&lAdmin" becomes "admin".
                                dn = dn.replaceAll("&#[0-9a-fA-F]{6}", "")
                                       .replaceAll("&[0-9a-fA-Fk-orK-OR]", "")
                                       .replaceAll("§[0-9a-fA-Fk-orK-OR]", "")
                                       .trim();
                                lpDisplayNames.add(dn.toLowerCase());
                            } else {
                                // A group with no display name is matched by its internal group
                                // name instead.
                                lpDisplayNames.add(g.getName().toLowerCase());
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("[SyncRankPlayer] LP group list failed: " + e.getMessage());
                    }
                }


                String targetRoleId = null;
                String targetRoleName = null;
                // The match is case-insensitive, and the first matching role in the member's role
                // order wins.
                for (Role role : member.getRoles()) {
                    if (lpDisplayNames.contains(role.getName().toLowerCase())) {
                        targetRoleId = role.getId();
                        targetRoleName = role.getName();
                        break;
                    }
                }

                if (targetRoleId == null) {
                    hook.editOriginal("⚠️ **" + ign + "** has no Discord roles matching any LuckPerms group display name."
                            + " Make sure their Discord roles match LP group display names exactly.").queue();
                    return;
                }

                final String finalRoleId = targetRoleId;
                final String finalRoleName = targetRoleName;
                final UUID finalMcUuid = mcUuid;


                lm.handleDiscordRoleAssign(discordId, finalRoleId);

                EmbedBuilder eb = EmbedConfig.withFooter(plugin, "sync-rank", EmbedConfig.CYAN(),
                        plugin.getServerName() + " | Rank Sync");
                eb.setColor(EmbedConfig.color(plugin, "success", EmbedConfig.CYAN()));
                eb.setDescription("✅ Synced **" + ign + "**'s rank from Discord → Minecraft.");
                eb.addField("Player", ign, true);
                eb.addField("Discord Role Applied", finalRoleName, true);

                hook.editOriginalEmbeds(eb.build()).queue();
                plugin.getLogger().info("[SyncRankPlayer] " + event.getUser().getName()
                        + " synced " + ign + " → " + finalRoleName);
            }, err -> {
                hook.editOriginal("❌ Discord member lookup failed: " + err.getMessage()).queue();
            });
        }
    }

    /**
     * Any linked user may run this for their own account; there is no role check here, unlike the
     * per-player variant.
     */
    private void handleSyncRankSlash(SlashCommandInteractionEvent event) {
        String discordId  = event.getUser().getId();
        String serverName = discordConfig.getString("server-name", plugin.getServerName());

        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("The link system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        if (!lm.isLinkedByDiscord(discordId)) {
            event.reply("Your Discord account is not linked. Run `/link` in-game first.")
                 .setEphemeral(true).queue();
            return;
        }

        // The reply is deferred because the sync result arrives through a callback. Both the
        // success and the failure cases edit the same ephemeral reply.
        event.deferReply(true).queue();
        UUID mcUuid = lm.getMcUuid(discordId);

        lm.syncRankToDiscord(mcUuid, discordId, result -> {
            InteractionHook hook = event.getHook();
            EmbedBuilder eb = EmbedConfig.withFooter(plugin, "sync-rank",
                    EmbedConfig.CYAN(),
                    EmbedConfig.msg(plugin, "sync-rank.title", plugin.getServerName() + " | Rank Sync"));
            if (result.success) {
                eb.setColor(EmbedConfig.color(plugin, "success", EmbedConfig.CYAN()));
                eb.setDescription("Your rank has been synced successfully!");
                eb.addField("Rank", result.groupDisplay, true);
                eb.addField("Nickname Set", result.nickname, true);
                hook.editOriginalEmbeds(eb.build()).queue();
            } else {
                eb.setColor(EmbedConfig.color(plugin, "error", EmbedConfig.RED()));
                eb.setDescription("Sync failed: " + result.errorMessage);
                hook.editOriginalEmbeds(eb.build()).queue();
            }
        });
    }


    /**
     * Returns null unless JDA is connected. The bot-wide cache is checked first, then each guild,
     * and a warning is logged only when both miss.
     */
    public TextChannel getChannel(String channelId) {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return null;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            return channel;
        }

        for (Guild guild : jda.getGuilds()) {
            channel = guild.getTextChannelById(channelId);
            if (channel != null) {
                return channel;
            }
        }

        plugin.getLogger().warning("[DiscordManager] Channel not found for ID: " + channelId
                + " | Guilds: " + jda.getGuilds().size()
                + " | Tip: Make sure bot has VIEW_CHANNEL permission and GUILD_MEMBERS intent is enabled.");
        return null;
    }

    /**
     * The embed must not be null. Non-empty text is sent in the same message as the embed.
     */
    public void sendToChannelById(String channelId, String content, EmbedBuilder embed) {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel != null) {
            if (content != null && !content.isEmpty()) {
                channel.sendMessage(content).addEmbeds(embed.build()).queue();
            } else {
                channel.sendMessageEmbeds(embed.build()).queue();
            }
        } else {
            plugin.getLogger().warning("[DiscordManager] Cannot send to channel " + channelId + " - not found in cache. Check bot permissions.");
        }
    }


    public boolean sendUpdateAvailableEmbed(String newVersion, String changelog, String updateUrl) {
        return sendUpdateAvailableEmbed(newVersion, changelog, updateUrl, "release", null);
    }

    public boolean sendUpdateAvailableEmbed(String newVersion, String changelog, String updateUrl,
                                         String versionType, String supportedVersions) {
        // An empty or placeholder update-channel-id falls back to announce-channel-id. If both are
        // unusable, only the webhook is tried.
        String channelId = discordConfig.getString("update-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            channelId = discordConfig.getString("announce-channel-id", "");
        }

        String type = normalizeVersionType(versionType);
        Color color = colorForVersionType(type);
        String supported = (supportedVersions != null && !supportedVersions.isBlank()) ? supportedVersions : "Unknown";

        boolean sentViaBot = false;
        if (!channelId.isEmpty() && !channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            if (jda != null && jda.getStatus() == JDA.Status.CONNECTED) {
                TextChannel channel = getChannel(channelId);
                if (channel != null) {
                    String currentVersion = plugin.getDescription().getVersion();
                    EmbedBuilder eb = new EmbedBuilder();
                    eb.setColor(color);
                    eb.setTitle("StaffModeration New Update");
                    eb.addField("Current Version", currentVersion, true);
                    eb.addField("New Version", newVersion, true);
                    eb.addField("Release Type", capitalize(type), true);
                    eb.addField("Supported Versions", supported, false);

                    // The changelog is limited to 1024 characters, which is Discord's embed field
                    // value limit. Blank input and a null formatter result both become the
                    // placeholder text.
                    String chunkedChangelog = ChangelogFormatter.forEmbed(
                            (changelog == null || changelog.isBlank()) ? "No changelog provided." : changelog, 1024);
                    String safeChangelog = (chunkedChangelog != null) ? chunkedChangelog : "No changelog provided.";
                    eb.addField("Changelogs", safeChangelog, false);
                    eb.setFooter("StaffModeration");
                    eb.setTimestamp(Instant.now());

                    channel.sendMessageEmbeds(eb.build())
                            .addActionRow(Button.link(updateUrl, "Click here to update"))
                            .queue();
                    sentViaBot = true;
                } else {
                    plugin.getLogger().warning("[DiscordManager] Update notice: channel " + channelId + " not found in cache, falling back to webhook.");
                }
            } else {
                plugin.getLogger().warning("[DiscordManager] Update notice: JDA not connected, falling back to webhook.");
            }
        } else {
            plugin.getLogger().warning("[DiscordManager] Update notice: no update-channel-id/announce-channel-id set, falling back to webhook.");
        }

        // The webhook is used whenever the bot path did not queue a message. The method returns
        // false only when no valid webhook is configured either.
        if (!sentViaBot) {
            return sendUpdateAvailableWebhook(newVersion, changelog, updateUrl, type, supported, color);
        }
        return true;
    }

    /**
     * Input is trimmed and lowercased. Anything other than alpha, beta or release becomes release,
     * e.g. " Beta " gives "beta" and "rc" gives "release".
     */
    private String normalizeVersionType(String versionType) {
        if (versionType == null || versionType.isBlank()) return "release";
        String lower = versionType.trim().toLowerCase();
        if (lower.equals("alpha") || lower.equals("beta") || lower.equals("release")) return lower;
        return "release";
    }

    /**
     * Each type reads its own colour key from the config, and the built-in colour is used when
     * that key is unset.
     */
    private Color colorForVersionType(String type) {
        switch (type) {
            case "beta":  return EmbedConfig.color(plugin, "update-beta",  EmbedConfig.ORANGE());
            case "alpha": return EmbedConfig.color(plugin, "update-alpha", EmbedConfig.RED());
            default:      return EmbedConfig.color(plugin, "update-release", EmbedConfig.GREEN());
        }
    }

    /**
     * Null and empty strings are returned unchanged; "alpha" becomes "Alpha".
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private boolean sendUpdateAvailableWebhook(String newVersion, String changelog, String updateUrl,
                                            String type, String supported, Color color) {
        String webhookUrl = discordConfig.getString("update-webhook", "");
        // A value containing the placeholder text counts as unset.
        if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.contains("YOUR_WEBHOOK")) {
            plugin.getLogger().warning("[DiscordManager] Update notice: no valid update-webhook configured in discord.yml -- notice not sent anywhere.");
            return false;
        }

        String currentVersion = plugin.getDescription().getVersion();
        String chunkedChangelog = ChangelogFormatter.forEmbed(
                (changelog == null || changelog.isBlank()) ? "No changelog provided." : changelog, 1024);
        String safeChangelog = (chunkedChangelog != null) ? chunkedChangelog : "No changelog provided.";

        // The payload is built on the calling thread and posted later, so the return value only
        // means the request was scheduled; the HTTP outcome is only logged. The colour is masked
        // to its low 24 bits because getRGB() carries alpha in the top byte, e.g. 0x55FF55 gives
        // getRGB() 0xFF55FF55 (negative) and masks to 5635925.
        String jsonPayload = "{"
                + "\"username\":\"StaffModeration\","
                + "\"embeds\":[{"
                + "\"title\":\"StaffModeration New Update\","
                + "\"color\":" + (color.getRGB() & 0xFFFFFF) + ","
                + "\"fields\":["
                + "{\"name\":\"Current Version\",\"value\":\"" + escapeJson(currentVersion) + "\",\"inline\":true},"
                + "{\"name\":\"New Version\",\"value\":\"" + escapeJson(newVersion) + "\",\"inline\":true},"
                + "{\"name\":\"Release Type\",\"value\":\"" + escapeJson(capitalize(type)) + "\",\"inline\":true},"
                + "{\"name\":\"Supported Versions\",\"value\":\"" + escapeJson(supported) + "\",\"inline\":false},"
                + "{\"name\":\"Changelogs\",\"value\":\"" + escapeJson(safeChangelog) + "\",\"inline\":false},"
                + "{\"name\":\"Update Link\",\"value\":\"[Click here to update](" + updateUrl + ")\",\"inline\":false}"
                + "],"
                + "\"footer\":{\"text\":\"StaffModeration\"},"
                + "\"timestamp\":\"" + Instant.now() + "\""
                + "}]"
                + "}";

        // The POST runs off the calling thread, and the 5 second connect and read timeouts bound
        // how long that task can hang.
        plugin.getScheduler().runAsync(() -> {
            try {
                URL url = new URL(webhookUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("Content-Type", "application/json");
                conn.addRequestProperty("User-Agent", "Java-Webhook");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input);
                }
                int code = conn.getResponseCode();
                if (code >= 400) {
                    plugin.getLogger().warning("[DiscordManager] Update webhook returned HTTP " + code);
                }
                conn.disconnect();
            } catch (Exception e) {
                plugin.getLogger().warning("[DiscordManager] Failed to send update webhook: " + e.getMessage());
            }
        });
        return true;
    }

    private String escapeJson(String s) {
            // The backslash pass must run first; otherwise the backslashes added for quotes and
            // newlines would be doubled again. Carriage returns are dropped rather than escaped.
            return s.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "");
    }


    /**
     * Returns silently when the announce channel is unset or still the placeholder, or when JDA is
     * disconnected. A hex colour under embed-colors.announce overrides colorValue.
     */
    public void sendMaintenanceEmbed(String server, String reason, String estimatedTime, String timeLeft, String priority, String status, String thumbnailUrl, String footer, int colorValue) {
        String channelId = discordConfig.getString("announce-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;

        EmbedBuilder eb = EmbedConfig.of(plugin, "announce",
                EmbedConfig.parseHex(discordConfig.getString("embed-colors.announce", null), new Color(colorValue)),
                EmbedConfig.msg(plugin, "announce.title", server + " | Announcement"));

        eb.setDescription("# Server Maintenance");
        eb.addField("Reason", reason, false);
        eb.addField("Estimated Time", estimatedTime, true);
        eb.addField("Time Left", timeLeft, true);
        eb.addField("Status", status, true);
        eb.addField("Priority", priority, true);

        if (isValidUrl(thumbnailUrl)) eb.setThumbnail(thumbnailUrl);
        eb.setFooter(footer);
        eb.setTimestamp(Instant.now());
        sendToChannelById(channelId, null, eb);
    }

    /**
     * Uses the same silent early returns as the maintenance embed.
     */
    public void sendMaintenanceStopEmbed(String server, String stoppedBy, String thumbnailUrl, String footer) {
        String channelId = discordConfig.getString("announce-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;

        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "maintenance",
                EmbedConfig.color(plugin, "maintenance", new Color(0xFF55)),
                EmbedConfig.msg(plugin, "maintenance.title", server + " | Maintenance"));
        eb.addField("Status", "Open", true);
        eb.addField("Stopped By", stoppedBy, true);

        if (isValidUrl(thumbnailUrl)) eb.setThumbnail(thumbnailUrl);
        eb.setFooter(footer);
        eb.setTimestamp(Instant.now());
        sendToChannelById(channelId, null, eb);
    }

    /**
     * Rejects placeholder values starting with "YOUR_". The "http" prefix check accepts both http
     * and https.
     */
    private boolean isValidUrl(String url) {
        return url != null && !url.isEmpty() && !url.startsWith("YOUR_") && url.startsWith("http");
    }


    /**
     * Entries are copied before sorting, so the caller's list is not reordered.
     */
    public void postBaltopEmbed(TextChannel channel, List<Map.Entry<OfflinePlayer, Double>> entries, int page, boolean sortAscending) {
        List<Map.Entry<OfflinePlayer, Double>> sorted = sortBaltop(entries, sortAscending);
        EmbedBuilder eb = buildBaltopEmbed(sorted, page, sortAscending);
        ActionRow[] rows = buildBaltopButtons(page, totalBaltopPages(sorted), sortAscending, "pending");


        // Button ids carry the message id, so the buttons are rebuilt once the message exists
        channel.sendMessageEmbeds(eb.build()).setComponents(rows.length > 0 ? List.of(rows) : Collections.emptyList())
                .queue(msg -> {
            // The snapshot is stored under the real message id before the buttons are rewritten,
            // so it exists by the time those ids are shown. It holds the list in the order it was
            // sorted at post time.
            baltopCache.put(msg.getId(), new BaltopSnapshot(sorted));

            ActionRow[] finalRows = buildBaltopButtons(page, totalBaltopPages(sorted), sortAscending, msg.getId());
            // Failures of this edit are ignored, in which case the message keeps the buttons
            // carrying the "pending" id.
            channel.editMessageEmbedsById(msg.getId(), eb.build())
                    .setComponents(List.of(finalRows)).queue(edited -> {}, err -> {});
        }, err -> {
            plugin.getLogger().warning("[DiscordManager] Failed to post /baltop embed: " + err.getMessage());
        });
    }

    private List<Map.Entry<OfflinePlayer, Double>> sortBaltop(List<Map.Entry<OfflinePlayer, Double>> entries, boolean sortAscending) {
        List<Map.Entry<OfflinePlayer, Double>> sorted = new ArrayList<>(entries);
        if (sortAscending) {
            sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        } else {
            sorted.sort((a, b) -> Double.compare(a.getValue(), b.getValue()));
        }
        return sorted;
    }

    private int totalBaltopPages(List<?> sorted) {
        int perPage = Math.max(1, plugin.getConfig().getInt("baltop.players-per-page", 10));
        // perPage is at least 1, which rules out division by zero, and there is always at least
        // one page. For example, 23 entries at 10 per page gives ceil(2.3) = 3 pages, and 0
        // entries gives 1.
        return Math.max(1, (int) Math.ceil(sorted.size() / (double) perPage));
    }

    private EmbedBuilder buildBaltopEmbed(List<Map.Entry<OfflinePlayer, Double>> entries, int page, boolean sortAscending) {
        int perPage = Math.max(1, plugin.getConfig().getInt("baltop.players-per-page", 10));
        int totalPages = totalBaltopPages(entries);
        // Out-of-range pages are clamped rather than rejected. For example, page 5 of 3 shows page
        // 3: start = 20, end = min(30, 23) = 23, and the ranks printed are 21 to 23.
        int safePage = Math.max(1, Math.min(page, totalPages));

        String titleTemplate = EmbedConfig.msg(plugin, "baltop.title", "Baltop %current_page%/%max_page%");
        String title = titleTemplate
                .replace("%current_page%",  String.valueOf(safePage))
                .replace("%max_page%",     String.valueOf(totalPages));

        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EmbedConfig.color(plugin, "baltop", EmbedConfig.GREEN()));
        eb.setTitle(title);

        if (entries.isEmpty()) {
            eb.setDescription(EmbedConfig.msg(plugin, "baltop.empty", "No player balances found."));
        } else {
            int start = (safePage - 1) * perPage;
            int end = Math.min(start + perPage, entries.size());
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                Map.Entry<OfflinePlayer, Double> row = entries.get(i);
                // A player with no known name is listed as "Unknown" but still keeps their rank
                // number.
                String name = row.getKey().getName() != null ? row.getKey().getName() : "Unknown";
                sb.append(i + 1).append(". ").append(name)
                        .append(" - ").append(EconomyHook.formatCompact(row.getValue())).append("\n");
            }
            eb.setDescription(sb.toString().trim());
        }

        eb.setFooter(EmbedConfig.msg(plugin, "baltop.footer", plugin.getServerName() + " | Balance Top"));
        eb.setTimestamp(Instant.now());
        return eb;
    }

    private ActionRow[] buildBaltopButtons(int page, int totalPages, boolean sortAscending, String messageId) {
        // Button ids follow "baltop:<messageId>:<action>:<page>:<sortAscending>", with the page
        // and direction as they were when the buttons were built.
        ActionRow nav = ActionRow.of(
                Button.secondary("baltop:" + messageId + ":first:" + page + ":" + sortAscending,
                        EmbedConfig.msg(plugin, "baltop.button-first", "First")),
                Button.secondary("baltop:" + messageId + ":prev:" + page + ":" + sortAscending,
                        EmbedConfig.msg(plugin, "baltop.button-previous", "Previous")),
                Button.secondary("baltop:" + messageId + ":next:" + page + ":" + sortAscending,
                        EmbedConfig.msg(plugin, "baltop.button-next", "Next")),
                Button.secondary("baltop:" + messageId + ":last:" + page + ":" + sortAscending,
                        EmbedConfig.msg(plugin, "baltop.button-last", "Last")));

        String sortLabel = sortAscending
                ? EmbedConfig.msg(plugin, "baltop.button-sort-asc", "Sort: Lowest First")
                : EmbedConfig.msg(plugin, "baltop.button-sort-desc", "Sort: Highest First");

        ActionRow sort = ActionRow.of(
                Button.primary("baltop:" + messageId + ":sort:" + page + ":" + sortAscending,
                        sortLabel));

        return new ActionRow[]{ nav, sort };
    }

    private static final class BaltopSnapshot {
        final List<Map.Entry<OfflinePlayer, Double>> entries;
        final long expiresAt;

        BaltopSnapshot(List<Map.Entry<OfflinePlayer, Double>> entries) {
            this.entries = entries;
            this.expiresAt = System.currentTimeMillis() + BALTOP_CACHE_TTL_MS;
        }

        /**
         * A snapshot counts as expired only once the current time is strictly past expiresAt.
         */
        boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
    }
}
