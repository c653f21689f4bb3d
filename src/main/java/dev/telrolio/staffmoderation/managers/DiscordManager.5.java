package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Message;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.emoji.Emoji;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.message.MessageReceivedEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Listens to Discord events and routes each guild message through automod, the AI handlers, the
 * Minecraft chat bridge and the utility commands. The order of those checks decides which handler
 * wins when a message matches more than one.
 */
public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;
    private FileConfiguration discordConfig;

    private List<Pattern> autoModPatterns = new ArrayList<>();
    /**
     * Warning counts are keyed by Discord user id and kept only in memory. A ConcurrentHashMap is
     * used because merge() below must increment atomically even when message events are handled on
     * more than one thread.
     */
    private final Map<String, Integer> autoModWarnings = new ConcurrentHashMap<>();
    /**
     * Holds role ids, not role names. It is compared against Role.getId() in the automod check.
     */
    private final Set<String> autoModExemptRoles = new HashSet<>();
    private boolean autoModEnabled = false;
    private int autoModTimeoutMinutes = 5;



    /**
     * Immutable snapshot of host load for the !serverabout embed. A negative cpuLoadPercent means
     * the load could not be read.
     */
    public static final class SystemStats {
        public final double cpuLoadPercent;
        public final int    cpuCores;
        public final long   usedRamBytes;
        public final long   totalRamBytes;

        public SystemStats(double cpuLoadPercent, int cpuCores, long usedRamBytes, long totalRamBytes) {
            this.cpuLoadPercent = cpuLoadPercent;
            this.cpuCores       = cpuCores;
            this.usedRamBytes   = usedRamBytes;
            this.totalRamBytes  = totalRamBytes;
        }

        public String cpuFormatted() {
            // A negative load prints "N/A". Otherwise one decimal is shown, so 12.345 becomes
            // "12.3%".
            return cpuLoadPercent < 0 ? "N/A" : String.format("%.1f%%", cpuLoadPercent);
        }

        public String ramFormatted() {
            // Converts binary gigabytes. With 2147483648 used and 8589934592 total bytes this
            // gives "2.00gb/8gb"; the total is rounded to a whole number by %.0f.
            double usedGb  = usedRamBytes  / (1024.0 * 1024 * 1024);
            double totalGb = totalRamBytes / (1024.0 * 1024 * 1024);
            return String.format("%.2fgb/%.0fgb", usedGb, totalGb);
        }
    }

    /**
     * AutoMod: deletes a message that matches a banned-word pattern and times out its author.
     * Owners, exempt roles and staff are skipped.
     * Returns true if the message was handled and further processing should stop.
     */
    private boolean checkAndHandleBadWord(MessageReceivedEvent event,
                                           String content) {
    
        // Only guild text channels are moderated. Any other channel type returns false, so the
        // message carries on to the normal handlers.
        if (!(event.getChannel() instanceof TextChannel channel)) return false;
        Member member = event.getMember();
        if (member == null) return false;

        
        if (isOwner(event.getAuthor())) return false;

        
        if (!autoModExemptRoles.isEmpty()) {
            for (Role r : member.getRoles()) {
                if (autoModExemptRoles.contains(r.getId())) return false;
            }
        }

        
        if (hasStaffModerationRole(member)) return false;

        
        // Matching runs on a lowercased copy, so a pattern written in lowercase still catches
        // mixed-case input.
        String lower = content.toLowerCase();
        String matchedWord = null;
        for (Pattern p : autoModPatterns) {
            if (p.matcher(lower).find()) {
                // Turns the matching pattern back into a readable word for the timeout reason and
                // the log. "(?i)\\b" must be removed before "\\b", or a leftover "(?i)" would
                // remain. For example, "(?i)\\b\\Qfoo\\E\\b" becomes "foo".
                matchedWord = p.pattern().replace("(?i)\\b", "").replace("\\b", "").replace("\\Q","").replace("\\E","");
                break;
            }
        }
        if (matchedWord == null) return false;
        final String word = matchedWord;

        String authorId  = event.getAuthor().getId();
        final String mention = "<@" + authorId + ">";
        final String tag     = event.getAuthor().getAsTag();
        
        // Deletion is queued and does not wait for a result. If it fails, the error is only logged
        // and the timeout still goes ahead.
        event.getMessage().delete().queue(
                null,
                err -> plugin.getLogger().warning("[AutoMod] Could not delete message: " + err.getMessage())
        );

        
        // The first offence by an author yields 1. Nothing in this class ever lowers the count.
        int warnings = autoModWarnings.merge(authorId, 1, Integer::sum);

        
        channel.getGuild();
        // Both callbacks post a notice in the channel. The failure notice leaves out the mute
        // line, because no timeout was applied.
        member.timeoutFor(autoModTimeoutMinutes, TimeUnit.MINUTES)
                .reason("AutoMod: banned word used (" + word + ")")
                .queue(
                        // Success — timeout applied
                        ok -> {
                            EmbedBuilder eb = new EmbedBuilder();
                            eb.setColor(Color.decode("#e85050"));
                            eb.setTitle("🚫 AutoMod — Message Removed");
                            eb.setDescription(
                                    mention + " **Your message was removed** for containing prohibited language.\n\n" +
                                            "You have been **muted for " + autoModTimeoutMinutes + " minute(s)**.");
                            eb.addField("⚠️ Warnings",
                                    "This is warning **#" + warnings + "**.",
                                    false);
                            eb.addField("📋 Reminder",
                                    "Please follow the server's rules and keep the chat respectful.\nRepeated violations may result in a permanent ban.",
                                    false);
                            eb.setFooter("SampleCraft AutoMod", null);
                            eb.setTimestamp(Instant.now());
                            channel.sendMessageEmbeds(eb.build()).queue();
                            plugin.getLogger().info("[AutoMod] Timed out " + tag
                                    + " for " + autoModTimeoutMinutes + "m (warning #" + warnings + ", word: " + word + ")");
                        },
                        // Failure — timeout could not be applied
                        err -> {
                            EmbedBuilder eb = new EmbedBuilder();
                            eb.setColor(Color.decode("#e85050"));
                            eb.setTitle("🚫 AutoMod — Message Removed");
                            eb.setDescription(
                                    mention + " **Your message was removed** for containing prohibited language.\n\n" +
                                            "⚠️ Warning **#" + warnings + "** — continued violations may result in a ban.");
                            eb.setFooter("SampleCraft AutoMod", null);
                            eb.setTimestamp(Instant.now());
                            channel.sendMessageEmbeds(eb.build()).queue();
                            plugin.getLogger().warning("[AutoMod] Could not timeout " + tag
                                    + ": " + err.getMessage()
                                    + " — does the bot have Moderate Members permission?");
                        }
                );
        // Returns true as soon as the actions are queued, before their outcome is known. The
        // message is treated as handled even if the delete or the timeout later fails, so it never
        // reaches the AI or bridge handlers.
        return true; 
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignoring bots, this one included, keeps the bot's own replies from triggering handlers
        // again.
        if (event.getAuthor().isBot()) return;
        // Direct messages are dropped here, so every handler below can assume a guild context.
        if (!event.isFromGuild()) return;

        String raw = event.getMessage().getContentRaw();

        
        // Automod runs first so that a flagged message is removed before any AI, bridge or command
        // handling sees it.
        if (autoModEnabled) {
            if (checkAndHandleBadWord(event, raw)) return;
        }

        // ── Dedicated AI channel ─────────────────────────────────────────────
        String aiChannelId = discordConfig.getString("ai.dedicated-channel-id", "");
        // The placeholder id counts as unset, just like an empty value.
        if (!aiChannelId.isEmpty() && !aiChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
            if (event.getChannel().getId().equals(aiChannelId)) {
                handleDedicatedAiChannel(event, raw);
                return;
            }
        }

        // Owner @mention guard
        if (handleOwnerMentionGuard(event, raw)) return;

        // Protected user @mention guard
        if (handleProtectedUserMentionGuard(event)) return;

        // ── AI: ?<question> ────────────────────────────────────────
        if (raw.startsWith("?") && raw.length() > 1) {
            // "?" with only spaces after it gives an empty question and falls through to the later
            // checks.
            String question = raw.substring(1).trim();
            if (!question.isEmpty()) {
                handleQuickQuestion(event, question);
                return;
            }
        }

        // ── AI Image: !generate / !gen ─────────────────────────────────────
        if (raw.startsWith("!generate ") || raw.startsWith("!gen ")) {
            // 10 and 5 are the lengths of "!generate " and "!gen ". Both prefixes are
            // case-sensitive and need the trailing space.
            handleImageGeneration(event, raw.startsWith("!generate ")
                    ? raw.substring(10).trim() : raw.substring(5).trim());
            return;
        }

        // ── AI TTS: !speak <text> ──────────────────────────────────────────
        if (raw.startsWith("!speak ")) {
            // 7 is the length of "!speak ".
            handleTtsSpeak(event, raw.substring(7).trim());
            return;
        }

        // ── AI: image, TTS (English or Tagalog) or reply via @mention ─────
        if (jda != null && event.getMessage().getMentions()
                .isMentioned(jda.getSelfUser(), Message.MentionType.USER)) {
            // Removes both the <@id> and <@!id> mention forms. The lowercased copy is used only to
            // pick the action, and the prompts below keep the original case.
            String stripped = raw.replaceAll("<@!?\\d+>", "").trim().toLowerCase();
            if (stripped.startsWith("generate ") || stripped.startsWith("gumawa ng larawan")
                    || stripped.startsWith("gen ") || stripped.startsWith("create image")
                    || stripped.startsWith("make image") || stripped.startsWith("draw ")) {
                // Uses (?i) because raw is not lowercased. "generate" is listed before "gen", so
                // "generate cat" becomes "cat" and not "erate cat".
                String imgPrompt = raw.replaceAll("<@!?\\d+>", "").trim()
                        .replaceFirst("(?i)^(gumawa ng larawan|generate|gen|create image|make image|draw)\\s*", "").trim();
                handleImageGeneration(event, imgPrompt);
                return;
            }
            if (stripped.startsWith("sabihin ") || stripped.startsWith("say ")
                    || stripped.startsWith("speak ") || stripped.startsWith("basahin ")) {
                String ttsText = raw.replaceAll("<@!?\\d+>", "").trim()
                        .replaceFirst("(?i)^(sabihin|say|speak|basahin)\\s*", "").trim();
                handleTtsSpeak(event, ttsText);
                return;
            }
            // Plain @mention → AI response
            handleAiMention(event);
            return;
        }

        // ── AI: Ticket channel auto-respond ────────────────────────────────
        if (event.getChannel() instanceof TextChannel tc
                && isTicketChannel(tc) && isTicketActionMessage(raw)) {
            handleTicketAiMessage(event, raw);
            return;
        }

        // Minecraft Chat Bridge
        String mcChatId = discordConfig.getString("minecraft-chat-channel-id", "");
        if (!mcChatId.isEmpty() && !mcChatId.equals("YOUR_CHANNEL_ID_HERE")
                && event.getChannel().getId().equals(mcChatId)) {

            String discordId = event.getAuthor().getId();
            UUID mcUuid = plugin.getLinkManager().getMcUuid(discordId);

            // Must be linked
            if (mcUuid == null) {
                // Messages from unlinked accounts are deleted. DM failures are ignored on purpose,
                // since a user may have DMs closed.
                event.getMessage().delete().queue();
                event.getAuthor().openPrivateChannel().queue(ch ->
                        ch.sendMessage("❌ **Only linked accounts can chat in this channel.**\n"
                                + "Link your Minecraft account first using `/link <code>` in Discord (get the code in-game with `/link`).")
                                .queue(),
                        __ -> {});
                return;
            }

            // Block @everyone and @here from mc-chat channel
            if (raw.contains("@everyone") || raw.contains("@here")) {
                event.getMessage().delete().queue();
                event.getAuthor().openPrivateChannel().queue(ch ->
                        ch.sendMessage("❌ **You cannot use `@everyone` or `@here` in the Minecraft chat channel.**")
                                .queue(),
                        __ -> {});
                return;
            }

            // Block advertising and punish the linked player in-game
            if (plugin.getAntiAdvertiseManager().isEnabled()
                    && plugin.getAntiAdvertiseManager().findMatch(raw) != null) {
                event.getMessage().delete().queue();
                event.getAuthor().openPrivateChannel().queue(ch ->
                        ch.sendMessage("❌ **Your message was blocked (advertising) and you were muted in-game.**")
                                .queue(),
                        __ -> {});
                // Punishment goes by player name and falls back to the UUID string when the server
                // has never seen that name. It runs on the global scheduler because it touches
                // server state.
                OfflinePlayer punishTarget = Bukkit.getOfflinePlayer(mcUuid);
                final String punishName = punishTarget.getName() != null ? punishTarget.getName() : mcUuid.toString();
                plugin.getScheduler().runGlobal(() ->
                        plugin.getAntiAdvertiseManager().punish(punishName));
                return;
            }

            final OfflinePlayer mcPlayer = Bukkit.getOfflinePlayer(mcUuid);
            final String mcName = mcPlayer.getName() != null ? mcPlayer.getName() : mcUuid.toString();

            final String primaryGroup = plugin.getLinkManager().getPrimaryGroupDisplayName(mcUuid);

            // Line breaks are collapsed to one space and section signs are removed. This text is
            // appended after color(), so "&" codes typed on Discord are not translated.
            final String finalMsg = raw.replaceAll("[\\r\\n]+", " ").replace("\u00A7", "");
            // The broadcast must run on the global scheduler. It is not sent from the JDA event
            // thread.
            plugin.getScheduler().runGlobal(() -> {
                String msg = plugin.getMessageManager().color(
                        "&8[&b&lDiscord&8] &7[&f" + primaryGroup + "&7] &f" + mcName + " &8» &7") + finalMsg;
                Bukkit.broadcastMessage(msg);
                plugin.getLogger().info("[DiscordChat] " + primaryGroup + " " + mcName + " " + "» " + finalMsg);
            });

            // React with ✅ to confirm
            event.getMessage().addReaction(Emoji.fromUnicode("✅")).queue(v -> {}, __ -> {});
            return;
        }

        // Utility commands
                if (raw.equalsIgnoreCase("!ip")) {
            // Server values are read on the global scheduler. The embed is then built and sent
            // from an async task, so the server thread does not wait on Discord.
            plugin.getScheduler().runGlobal(() -> {
                // Only the first entry of getTPS() is used, and it is capped at 20 for display.
                double tps = Math.min(Bukkit.getTPS()[0], 20.0);

                
                double mspt = getMspt();

                int online  = Bukkit.getOnlinePlayers().size();
                int max     = Bukkit.getMaxPlayers();

                
                long ping = getPingMs();

                // Build list of online staff
                StringBuilder staffSb = new StringBuilder();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("staffmod.staff")) {
                        if (staffSb.length() > 0) staffSb.append(", ");
                        staffSb.append(p.getName());
                    }
                }
                String staffList = staffSb.length() > 0 ? staffSb.toString() : "None";

                String serverName = discordConfig.getString("server-name", plugin.getServerName());
                String ip         = discordConfig.getString("status-settings.server-ip",   "play.samplecraft.example");
                int    port       = discordConfig.getInt   ("status-settings.server-port", 25565);
                String logoUrl    = discordConfig.getString("status-settings.server-logo-url", "");
                discordConfig.getString("status-settings.footer-text", serverName);

                // Final copies so the async lambda can capture them.
                final double   fTps    = tps;
                final double   fMspt   = mspt;
                final long     fPing   = ping;
                final int      fOnline = online;
                final int      fMax    = max;
                final String   fStaff  = staffList;

                plugin.getScheduler().runAsync(() -> {
                    EmbedBuilder eb = EmbedConfig.withFooter(plugin, "status", EmbedConfig.color(plugin, "status", EmbedConfig.BLUE()), EmbedConfig.msg(plugin, "status.title", serverName));
                    eb.addField(EmbedConfig.msg(plugin, "status.field-ip",   "IP"),    ip,                   true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-port", "Port"),  String.valueOf(port), true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-tps",  "TPS"),   String.format("%.2f", fTps),    true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-mspt", "MSPT"),  String.format("%.2f ms", fMspt), true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-ping", "Ping"),  fPing + "ms",         true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-players", "Players Online"), fOnline + "/" + fMax,  true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-staff", "Staff"), fStaff,            true);
                    // The placeholder URL counts as no logo.
                    if (!logoUrl.isEmpty() && !logoUrl.equals("YOUR_SERVER_LOGO_URL_HERE")) eb.setThumbnail(logoUrl);
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                });
            });

        } else if (raw.equalsIgnoreCase("!online")) {
            plugin.getScheduler().runGlobal(() -> {
                int online = Bukkit.getOnlinePlayers().size();
                int max    = Bukkit.getMaxPlayers();
                String names = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.joining(", "));
                // Replaces the empty join result so the list field has visible text.
                if (names.isEmpty()) names = "No players online.";

                String serverName = discordConfig.getString("server-name", plugin.getServerName());
                String logoUrl    = discordConfig.getString("status-settings.server-logo-url", "");
                discordConfig.getString("status-settings.footer-text", serverName);

                final String fNames = names;
                final int fOnline2 = online;
                final int fMax2    = max;
                plugin.getScheduler().runAsync(() -> {
                    EmbedBuilder eb = EmbedConfig.withFooter(plugin, "status", EmbedConfig.color(plugin, "status", EmbedConfig.BLUE()), EmbedConfig.msg(plugin, "status.title", serverName));
                    eb.addField(EmbedConfig.msg(plugin, "status.field-players", "Players Online"), fOnline2 + "/" + fMax2, false);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-list", "List"), fNames, false);
                    if (!logoUrl.isEmpty() && !logoUrl.equals("YOUR_SERVER_LOGO_URL_HERE")) eb.setThumbnail(logoUrl);
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                });
            });

        } else if (raw.equalsIgnoreCase("!serverabout")) {
            // Restricted to members with the server-about role
            if (!hasServerAboutRole(event.getMember())) {
                event.getChannel().sendMessage("❌ You don't have permission to use `!serverabout`.").queue();
                return;
            }
            plugin.getScheduler().runGlobal(() -> {
                double tps  = Math.min(Bukkit.getTPS()[0], 20.0);
                double mspt = getMspt();
                int online  = Bukkit.getOnlinePlayers().size();
                int max     = Bukkit.getMaxPlayers();

                String serverName    = discordConfig.getString("server-name", plugin.getServerName());
                String logoUrl       = discordConfig.getString("status-settings.server-logo-url", "");
                String version       = discordConfig.getString("serverabout-settings.server-version", "1.21.x");
                discordConfig.getString("serverabout-settings.cpu-usage",      "N/A");
                discordConfig.getString("serverabout-settings.cpu-cores",      "N/A");
                discordConfig.getString("serverabout-settings.memory-used",    "N/A");
                String storage       = discordConfig.getString("serverabout-settings.storage",        "N/A");

                final double   fTps    = tps;
                final double   fMspt   = mspt;
                final int      fOnline = online;
                final int      fMax    = max;

                plugin.getScheduler().runAsync(() -> {
                    // Host stats are gathered in the async task and not on the server thread.
                    SystemStats stats = getSystemStats();
                    String cpuUsageFinal  = stats.cpuFormatted();
                    String cpuCoresFinal  = String.valueOf(stats.cpuCores);
                    String memFinal       = String.format("%.2f GB / %.2f GB",
                            stats.usedRamBytes  / (1024.0 * 1024 * 1024),
                            stats.totalRamBytes / (1024.0 * 1024 * 1024));

                    EmbedBuilder eb = EmbedConfig.withFooter(plugin, "status", EmbedConfig.color(plugin, "status", EmbedConfig.BLUE()), EmbedConfig.msg(plugin, "status.title", serverName));
                    eb.addField("TPS",            String.format("%.2f", fTps),        true);
                    eb.addField("MSPT",           String.format("%.2f ms", fMspt),    true);
                    // Zero-width spacer fields fill each inline row out to three columns, so CPU
                    // and memory start on their own rows.
                    eb.addField("\u200B",          "\u200B",                           true);
                    eb.addField("CPU Usage",      cpuUsageFinal,                      true);
                    eb.addField("CPU Cores",      cpuCoresFinal,                      true);
                    eb.addField("\u200B",          "\u200B",                           true);
                    eb.addField("Memory Used",    memFinal,                           false);
                    eb.addField("Storage",        storage,                            true);
                    eb.addField("Version",        version,                            true);
                    eb.addField("Players Online", fOnline + "/" + fMax,               true);
                    if (!logoUrl.isEmpty() && !logoUrl.equals("YOUR_SERVER_LOGO_URL_HERE")) eb.setThumbnail(logoUrl);
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                });
            });

        } else if (raw.toLowerCase().startsWith("!announce ")) {
            // The prefix is matched ignoring case. Cutting by the literal's length is still
            // correct because any casing has the same length.
            String msg = raw.substring("!announce ".length()).trim();
            if (!msg.isEmpty()) sendAnnounceEmbed(event, msg);
            else event.getChannel().sendMessage("Usage: `!announce <message>`").queue();

        } else if (raw.toLowerCase().startsWith("!suggest ")) {
            String msg = raw.substring("!suggest ".length()).trim();
            if (!msg.isEmpty()) handleSuggestCommand(event, msg);
            else event.getChannel().sendMessage("Usage: `!suggest <message>`").queue();
        }
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Any exception is caught, logged and answered with an error reply. Without this, the
        // interaction would be left without a response.
        try {
            handleSlashCommandInteraction(event);
        } catch (Exception e) {
            plugin.getLogger().severe("[StaffModeration] Error handling slash command '"
                    + event.getName() + "': " + e.getMessage());
            e.printStackTrace();
            safeReplyError(event);
        }
    }
}
