package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.User;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import dev.telrolio.staffmoderation.utils.WebhookUtil;

import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Listens for JDA slash-command events and answers them with embeds. Work that touches server
 * state is sent to the global region, and slower lookups run on the async scheduler.
 */
public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private FileConfiguration discordConfig;
    /**
     * Keyed by Discord message id, so each posted leaderboard pages through its own frozen
     * ranking. It is written from a JDA callback thread, which is why a concurrent map is used.
     */
    private final Map<String, BaltopSnapshot> baltopCache = new ConcurrentHashMap<>();

    /** Sorted baltop entries cached per Discord message, valid until {@code expiresAt}. */
    private static final class BaltopSnapshot {
        final List<Map.Entry<OfflinePlayer, Double>> entries;
        final long expiresAt;

        BaltopSnapshot(List<Map.Entry<OfflinePlayer, Double>> entries) {
            this.entries = entries;
            // The expiry is fixed when the snapshot is built. Reusing a snapshot does not extend
            // its life.
            expiresAt = System.currentTimeMillis() + DiscordManager.BALTOP_CACHE_TTL_MS;
        }

        boolean isExpired() {
            // The comparison is strict, so a snapshot still counts as valid at exactly expiresAt.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Current server health snapshot used by {@code /serverstats}. A negative
     * {@code cpuLoadPercent} means the CPU load is unavailable.
     */
    public static final class SystemStats {
        public final double cpuLoadPercent;
        public final int cpuCores;
        public final long usedRamBytes;
        public final long totalRamBytes;

        public SystemStats(double cpuLoadPercent, int cpuCores,
                           long usedRamBytes, long totalRamBytes) {
            this.cpuLoadPercent = cpuLoadPercent; this.cpuCores = cpuCores;
            this.usedRamBytes = usedRamBytes; this.totalRamBytes = totalRamBytes;
        }

        public String cpuFormatted() {
            return cpuLoadPercent < 0 ? "N/A" : String.format("%.1f%%", cpuLoadPercent);
        }

        public String ramFormatted() {
            // Divides by 2^30 to get gigabytes. Used RAM keeps two decimals and total RAM is
            // rounded to a whole number. For example, 3221225472 used of 8589934592 gives
            // "3.00gb/8gb".
            return String.format("%.2fgb/%.0fgb",
                    usedRamBytes / 1073741824.0, totalRamBytes / 1073741824.0);
        }
    }

    private void sendRatingWebhook(User user, String discordId, String linkedName,
            int rating, String message) {
        String webhookUrl = discordConfig != null
                ? discordConfig.getString("rating-webhook", "") : "";
        // An empty URL, or one still set to a "YOUR_" placeholder, skips the webhook without any
        // log line.
        if (webhookUrl.isEmpty() || webhookUrl.startsWith("YOUR_")) return;

        String mention   = "<@" + discordId + ">";
        String ign       = linkedName != null ? linkedName : EmbedConfig.msg(plugin, "rating.not-linked", "Not linked");
        // Clamps to 1..5 stars. A rating of 0 or below still shows one star, and 7 shows five.
        String stars     = "⭐".repeat(Math.max(1, Math.min(5, rating)));
        // Masks off the alpha byte because the embed colour is a plain 24-bit RGB integer. For
        // example, getRGB() 0xFFE85050 (a negative int) becomes 0xE85050 = 15224912.
        int    colorInt  = EmbedConfig.ratingColor(plugin, rating).getRGB() & 0x00FFFFFF;

        // The JSON is built by hand. Every text that can vary goes through escapeJson. The star
        // string is left unescaped because it only ever holds the star character.
        String json = "{"
            + "\"username\": \"StaffModeration\","
            + "\"embeds\": [{"
            +   "\"color\": " + colorInt + ","
            +   "\"thumbnail\": {\"url\": \"" + WebhookUtil.escapeJson(user.getEffectiveAvatarUrl()) + "\"},"
            +   "\"fields\": ["
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-discord", "Discord"))
            +       "\", \"value\": \"" + WebhookUtil.escapeJson(mention) + "\", \"inline\": true},"
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-ign", "In game name(IGN)"))
            +       "\", \"value\": \"" + WebhookUtil.escapeJson(ign) + "\", \"inline\": true},"
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-ratings", "Ratings"))
            +       "\", \"value\": \"" + stars + "\", \"inline\": false},"
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-message", "Message:"))
            +       "\", \"value\": \"" + WebhookUtil.escapeJson(message.isBlank() ? "*(no message)*" : message) + "\", \"inline\": false}"
            +   "],"
            +   "\"footer\": {\"text\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.footer", "%server% | Server Rating").replace("%server%", plugin.getServerName())) + "\"},"
            +   "\"timestamp\": \"" + Instant.now().toString() + "\""
            + "}]"
            + "}";

        WebhookUtil.postJson(plugin, webhookUrl, json);
    }

    // ── /baltop — public top-players leaderboard ─────────────────────────────

    private void handleBaltopSlash(SlashCommandInteractionEvent event) {
        EconomyHook econ = plugin.getEconomyHook();
        // This is checked before deferring, so the error can still be an ephemeral reply visible
        // only to the caller.
        if (econ == null || !econ.isAvailable()) {
            event.reply("❌ No economy plugin is hooked (Vault + an economy plugin required for /baltop).")
                    .setEphemeral(true).queue();
            return;
        }
        // Deferring acknowledges the interaction within Discord's three-second window before the
        // slow balance lookup runs.
        event.deferReply().queue();
        plugin.getScheduler().runAsync(() -> {
            java.util.List<Map.Entry<OfflinePlayer, Double>> entries = sortBaltop(econ.getTopBalances(-1), true);
            EmbedBuilder embed = buildBaltopEmbed(entries, 1, true);
            // The message id is not known until the message is sent. The first buttons carry
            // "pending", and they are replaced once the id exists.
            ActionRow[] buttons = buildBaltopButtons(1, totalBaltopPages(entries), true, "pending");
            event.getHook().sendMessageEmbeds(embed.build())
                    .addComponents(buttons.length > 0 ? java.util.List.of(buttons) : Collections.emptyList())
                    .queue(msg -> {
                        // The snapshot is cached before the buttons are rewritten. That way, any
                        // button carrying this message id can already find its entries.
                        baltopCache.put(msg.getId(), new BaltopSnapshot(entries));
                        ActionRow[] perMsg = buildBaltopButtons(1, totalBaltopPages(entries), true, msg.getId());
                        msg.editMessageEmbeds(embed.build())
                                .setComponents(java.util.List.of(perMsg))
                                .queue(ok -> {}, fail -> {});
                    }, err -> plugin.getLogger().warning("[DiscordManager] Failed to post /baltop embed: " + err.getMessage()));
        });
    }

    // ── Moderation slash commands ─────────────────────────────────────────────

    /**
     * Handles {@code /ban /tempban /mute /unmute /tempmute /kick /freeze /invsee /screenshare
     * /vanish}. The action runs on the global region and the result is sent as an embed.
     */
    private void handleModerationSlash(SlashCommandInteractionEvent event) {
        String staffUser = event.getUser().getName();
        String target    = event.getOption("player") != null
                ? event.getOption("player").getAsString() : null;
        String reason    = event.getOption("reason") != null
                ? event.getOption("reason").getAsString() : null;
        // A blank or missing reason falls back to the configured default text.
        if (reason == null || reason.isBlank()) {
            reason = EmbedConfig.msg(plugin, "moderation.reason-default", "No reason given");
        }

        // A missing target is rejected before deferring, so the reply can still be ephemeral.
        if (target == null || target.isBlank()) {
            event.replyEmbeds(moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-missing", "❌ Couldn't resolve a target for that command.")).build())
                    .setEphemeral(true).queue();
            return;
        }

        event.deferReply().queue();
        // This copy exists because reason is reassigned above, and the lambda needs an effectively
        // final value.
        String finalReason = reason;
        // Bans, mutes and player lookups touch server state, so they run on the global region
        // rather than on the JDA thread.
        plugin.getScheduler().runGlobal(() -> {
            // This is null when the player is offline. Ban and mute work by name either way, but
            // kick, freeze, invsee, screenshare and vanish require the player to be online.
            Player bukkitPlayer = Bukkit.getPlayer(target);
            EmbedBuilder embed;
            switch (event.getName()) {
                case "ban" -> {
                    // Passes -1 where the tempban branch passes a parsed expiry. The embed gets no
                    // duration field.
                    plugin.getBanManager().ban(target, finalReason, staffUser, -1);
                    embed = moderationEmbed("moderation.ban-title", "Player Banned", "moderation.ban-desc", "**%target%** has been banned by **%staff%**.", target, staffUser, finalReason, null);
                }
                case "tempban" -> {
                    String dur = event.getOption("duration").getAsString();
                    long expiry = parseDurationToExpiry(dur);
                    plugin.getBanManager().ban(target, finalReason, staffUser, expiry);
                    embed = moderationEmbed("moderation.tempban-title", "Player Temp-Banned", "moderation.tempban-desc", "**%target%** has been temp-banned by **%staff%** (%expiry%).", target, staffUser, finalReason, plugin.getBanManager().formatExpiry(expiry));
                }
                case "mute" -> {
                    plugin.getMuteManager().mute(target, finalReason, staffUser, -1);
                    embed = moderationEmbed("moderation.mute-title", "Player Muted", "moderation.mute-desc", "**%target%** has been muted by **%staff%**.", target, staffUser, finalReason, null);
                }
                case "unmute" -> {
                    // A false result means nothing was removed, so an error embed is shown instead
                    // of a success embed.
                    boolean removed = plugin.getMuteManager().unmute(target);
                    if (!removed) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.unmute-not-muted", "❌ **%target%** isn't muted.").replace("%target%", target));
                    } else {
                        embed = moderationEmbed("moderation.unmute-title", "Player Unmuted", "moderation.unmute-desc", "**%target%** has been unmuted by **%staff%**.", target, staffUser, null, null);
                    }
                }
                case "tempmute" -> {
                    String dur = event.getOption("duration").getAsString();
                    long expiry = parseDurationToExpiry(dur);
                    plugin.getMuteManager().mute(target, finalReason, staffUser, expiry);
                    embed = moderationEmbed("moderation.tempmute-title", "Player Temp-Muted", "moderation.tempmute-desc", "**%target%** has been temp-muted by **%staff%** (%expiry%).", target, staffUser, finalReason, plugin.getMuteManager().formatExpiry(expiry));
                }
                case "kick" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        plugin.getKickManager().kick(bukkitPlayer, finalReason, staffUser);
                        embed = moderationEmbed("moderation.kick-title", "Player Kicked", "moderation.kick-desc", "**%target%** has been kicked by **%staff%**.", target, staffUser, finalReason, null);
                    }
                }
                case "freeze" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        plugin.getFreezeManager().toggle(bukkitPlayer);
                        // The state is read after toggling, so the embed and the alert describe
                        // the new state.
                        boolean nowFrozen = plugin.getFreezeManager().isFrozen(bukkitPlayer);
                        embed = nowFrozen
                                ? moderationEmbed("moderation.freeze-title", "Player Frozen", "moderation.freeze-desc", "**%target%** has been frozen by **%staff%**.", target, staffUser, null, null)
                                : moderationEmbed("moderation.unfreeze-title", "Player Unfrozen", "moderation.unfreeze-desc", "**%target%** has been unfrozen by **%staff%**.", target, staffUser, null, null);
                        plugin.getDiscordManager().sendModAlert("Freeze", staffUser + (nowFrozen ? " froze " : " unfroze ") + target + " via Discord.");
                    }
                }
                case "invsee" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        embed = buildInvSeeEmbed(bukkitPlayer);
                    }
                }
                case "screenshare" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        // Unlike freeze and vanish, the state is read before toggling. A true
                        // value here means this call ends the screenshare.
                        boolean wasInSS = plugin.getSSManager().isInSS(bukkitPlayer);
                        // The staff member is looked up by their Discord user name among online
                        // players. The result may be null and is passed to toggleSS as is.
                        Player resolvedStaff = Bukkit.getPlayerExact(staffUser);
                        plugin.getSSManager().toggleSS(bukkitPlayer, resolvedStaff);
                        embed = wasInSS
                                ? moderationEmbed("moderation.screenshare-stop-title", "Screenshare Ended", "moderation.screenshare-stop-desc", "**%staff%** ended the screenshare on **%target%**.", target, staffUser, null, null)
                                : moderationEmbed("moderation.screenshare-start-title", "Screenshare Started", "moderation.screenshare-start-desc", "**%staff%** started a screenshare on **%target%**.", target, staffUser, null, null);
                    }
                }
                case "vanish" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        plugin.getVanishManager().toggle(bukkitPlayer);
                        boolean vanished = plugin.getVanishManager().isVanished(bukkitPlayer);
                        embed = vanished
                                ? moderationEmbed("moderation.vanish-on-title", "Vanish Enabled", "moderation.vanish-on-desc", "**%target%**'s vanish is now **ON**.", target, staffUser, null, null)
                                : moderationEmbed("moderation.vanish-off-title", "Vanish Disabled", "moderation.vanish-off-desc", "**%target%**'s vanish is now **OFF**.", target, staffUser, null, null);
                        plugin.getDiscordManager().sendModAlert("Vanish", staffUser + " toggled vanish " + (vanished ? "ON" : "OFF") + " for " + target + " via Discord.");
                    }
                }
                // Command names not listed above get the generic error embed.
                default -> embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-missing", "❌ Couldn't resolve a target for that command."));
            }
            // Send failures are ignored. The deferred reply is then left without a follow-up.
            event.getHook().sendMessageEmbeds(embed.build()).queue(ok -> {}, fail -> {});
        });
    }

    private EmbedBuilder moderationEmbed(String titleKey, String titleDefault, String descKey, String descDefault, String target, String staff, String reason, String expiry) {
        String title       = EmbedConfig.msg(plugin, titleKey, titleDefault);
        String description = EmbedConfig.msg(plugin, descKey, descDefault)
                .replace("%target%", target).replace("%staff%", staff)
                .replace("%expiry%", expiry != null ? expiry : "");
        EmbedBuilder e = new EmbedBuilder();
        e.setColor(EmbedConfig.color(plugin, "moderation", new java.awt.Color(0xE85050)));
        e.setTitle(title);
        e.setDescription(description);
        // The reason and duration fields are added only when their values are non-null. Unmute,
        // freeze, screenshare and vanish therefore show neither.
        if (reason != null) e.addField(EmbedConfig.msg(plugin, "moderation.field-reason", "Reason"), reason, false);
        if (expiry != null) e.addField(EmbedConfig.msg(plugin, "moderation.field-duration", "Duration"), expiry, true);
        e.setFooter(EmbedConfig.msg(plugin, "moderation.footer", "%server% | Moderation"));
        e.setTimestamp(Instant.now());
        return e;
    }

    private EmbedBuilder moderationErrorEmbed(String description) {
        EmbedBuilder e = new EmbedBuilder();
        e.setColor(EmbedConfig.color(plugin, "moderation", new java.awt.Color(0xE85050)));
        e.setDescription(description);
        return e;
    }

    private EmbedBuilder buildInvSeeEmbed(Player target) {
        StringBuilder sb = new StringBuilder();
        for (org.bukkit.inventory.ItemStack item : target.getInventory().getContents()) {
            // Empty slots (null or AIR) are skipped. An inventory with no items shows the
            // configured empty text.
            if (item == null || item.getType() == org.bukkit.Material.AIR) continue;
            sb.append("• ").append(item.getType().name()).append(" x").append(item.getAmount()).append('\n');
        }
        String body = sb.length() == 0 ? EmbedConfig.msg(plugin, "moderation.invsee-empty", "*(empty)*") : sb.toString();
        // Keeps the description under Discord's 4096-character embed limit. Cutting to 3950 and
        // adding the 14-character marker gives 3964.
        if (body.length() > 4000) body = body.substring(0, 3950) + "\n*(truncated)*";
        EmbedBuilder e = new EmbedBuilder();
        e.setColor(EmbedConfig.color(plugin, "moderation", new java.awt.Color(0xE85050)));
        e.setTitle(EmbedConfig.msg(plugin, "moderation.invsee-title", "Inventory — %target%").replace("%target%", target.getName()));
        e.setDescription(body);
        e.setFooter(EmbedConfig.msg(plugin, "moderation.footer", "%server% | Moderation"));
        e.setTimestamp(Instant.now());
        return e;
    }

    // ── /serverstats — TPS/MSPT/ping/health + leaders + AI one-liner ─────────

    private void handleServerStatsSlash(SlashCommandInteractionEvent event) {
        event.deferReply().queue();
        // Server state is read on the global region; the rest is gathered asynchronously.
        plugin.getScheduler().runGlobal(() -> {
            // Uses the first TPS average, capped at 20 so a catch-up spike never shows above the
            // normal rate.
            double tps = Math.min(Bukkit.getTPS()[0], 20.0);
            double mspt = getMspt();
            long ping = getPingMs();
            int online = Bukkit.getOnlinePlayers().size();
            int max = Bukkit.getMaxPlayers();
            // This is JVM uptime, so it restarts from zero with each process.
            long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();

            // System stats, leaderboards and the AI call run off the global region. Only values
            // already captured are carried over.
            plugin.getScheduler().runAsync(() -> {
                SystemStats stats = getSystemStats();

                String topBalance = "N/A";
                if (plugin.getEconomyHook() != null && plugin.getEconomyHook().isAvailable()) {
                    List<Map.Entry<OfflinePlayer, Double>> b = plugin.getEconomyHook().getTopBalances(1);
                    if (!b.isEmpty()) {
                        topBalance = b.get(0).getKey().getName() + " (" + EconomyHook.formatCompact(b.get(0).getValue()) + ")";
                    }
                }
                // The leader strings are copied into effectively final variables so the AI
                // callback can reuse them.
                String balanceLeader = topBalance;
                String topKills = "N/A";
                var k = plugin.getPlayerStatsManager().getTopKills(1);
                if (!k.isEmpty()) topKills = k.get(0).playerName + " (" + k.get(0).value + ")";
                String killsLeader = topKills;
                String topDeaths = "N/A";
                var d = plugin.getPlayerStatsManager().getTopDeaths(1);
                if (!d.isEmpty()) topDeaths = d.get(0).playerName + " (" + d.get(0).value + ")";
                String deathsLeader = topDeaths;
                String topPlaytime = "N/A";
                if (plugin.getEssentialsHook() != null) {
                    var pt = plugin.getEssentialsHook().getTopPlaytime(1);
                    if (!pt.isEmpty()) topPlaytime = pt.get(0).playerName + " (" + pt.get(0).formatted() + ")";
                }
                String playtimeLeader = topPlaytime;

                String region = discordConfig.getString("serverabout-settings.region", "N/A");
                String uptime = formatUptime(uptimeMs);

                EmbedBuilder embed = buildServerStatsEmbed(tps, mspt, ping, stats, online, max,
                        balanceLeader, killsLeader, deathsLeader, playtimeLeader, uptime, region, null);
                // The embed is first sent without the AI line. The AI text is added later by
                // editing this same message.
                event.getHook().sendMessageEmbeds(embed.build()).queue(ok -> {}, fail -> {});

                if (plugin.getAiHelper() != null && plugin.getAiHelper().isEnabled()) {
                    String context = "TPS " + String.format("%.2f", tps)
                            + ", MSPT " + String.format("%.2f", mspt) + "ms"
                            + ", ping " + ping + "ms"
                            + ", RAM " + stats.ramFormatted()
                            + ", CPU " + stats.cpuFormatted()
                            + ", players " + online + "/" + max
                            + ", uptime " + uptime;
                    plugin.getAiHelper()
                          .ask("Give one short, casual sentence commenting on the current server health/stats.", context)
                          .orTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                          .exceptionally(e -> null)
                          .thenAccept(aiText -> {
                              if (aiText == null || aiText.isBlank()) return;
                              EmbedBuilder updated = buildServerStatsEmbed(tps, mspt, ping, stats, online, max,
                                      balanceLeader, killsLeader, deathsLeader, playtimeLeader, uptime, region, aiText.trim());
                              event.getHook().editOriginalEmbeds(updated.build()).queue(ok -> {}, fail -> {});
                          });
                }
            });
        });
    }

    /**
     * Shows only the two largest units. For example, 90061000 ms is "1d 1h", 3720000 ms is "1h
     * 2m", and anything under a minute is "0m".
     */
    private static String formatUptime(long ms) {
        long total = ms / 1000;
        long days    = TimeUnit.SECONDS.toDays(total);
        long hours   = TimeUnit.SECONDS.toHours(total) % 24;
        long minutes = TimeUnit.SECONDS.toMinutes(total) % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

}
