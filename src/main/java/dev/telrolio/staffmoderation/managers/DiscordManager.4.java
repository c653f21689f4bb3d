package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.entities.GuildVoiceState;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.events.message.MessageReceivedEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.utils.FileUpload;
import dev.telrolio.staffmoderation.utils.AIHelper;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private FileConfiguration discordConfig;
    // Time of the last AI question per channel id, for the per-channel cooldown.
    private final Map<String, Long> aiCooldownByChannel = new ConcurrentHashMap<>();


private String executeAiAction(AIHelper.ActionRequest action, String actorName) {
        String target = action.target();
        // "-" is the marker for no reason. Every action and reply below sees the substituted text
        // instead.
        String reason = action.reason().equals("-") ? "No reason given" : action.reason();
        try {
            switch (action.type()) {
                case "ban" -> {
                    // A missing ban manager and a blank target give the same reply.
                    if (plugin.getBanManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.ban-missing-target", "❌ Couldn't process the ban — missing target.");
                    // The fixed -1L expiry is what sets this apart from tempban, which passes an
                    // expiry parsed from the duration.
                    plugin.getBanManager().ban(target, reason, actorName, -1L);
                    return EmbedConfig.msg(plugin, "ai-reply.ban-success", "✅ Banned **%target%** — %reason%").replace("%target%", target).replace("%reason%", reason);
                }
                case "tempban" -> {
                    if (plugin.getBanManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.tempban-missing-target", "❌ Couldn't process the tempban — missing target.");
                    long expiry = parseDurationToExpiry(action.duration());
                    plugin.getBanManager().ban(target, reason, actorName, expiry);
                    return EmbedConfig.msg(plugin, "ai-reply.tempban-success", "✅ Temp-banned **%target%** (%expiry%) — %reason%").replace("%target%", target).replace("%expiry%", plugin.getBanManager().formatExpiry(expiry)).replace("%reason%", reason);
                }
                case "unban" -> {
                    if (plugin.getBanManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.unban-missing-target", "❌ Missing target to unban.");
                    boolean unbanned = plugin.getBanManager().unban(target, actorName);
                    return unbanned
                        ? EmbedConfig.msg(plugin, "ai-reply.unban-success", "✅ Unbanned **%target%**.").replace("%target%", target)
                        : EmbedConfig.msg(plugin, "ai-reply.unban-not-banned", "❌ **%target%** isn't banned.").replace("%target%", target);
                }
                case "kick" -> {
                    if (plugin.getKickManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.kick-missing-target", "❌ Missing target to kick.");
                    // Kick only works on a player who is online right now. An offline name gets a
                    // reply and nothing is run.
                    org.bukkit.entity.Player player = Bukkit.getPlayer(target);
                    if (player == null) return EmbedConfig.msg(plugin, "ai-reply.kick-offline", "❌ **%target%** isn't online.").replace("%target%", target);
                    plugin.getKickManager().kick(player, reason, actorName);
                    return EmbedConfig.msg(plugin, "ai-reply.kick-success", "✅ Kicked **%target%** — %reason%").replace("%target%", target).replace("%reason%", reason);
                }
                case "mute" -> {
                    if (plugin.getMuteManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.mute-missing-target", "❌ Missing target to mute.");
                    long expiry = parseDurationToExpiry(action.duration());
                    plugin.getMuteManager().mute(target, reason, actorName, expiry);
                    return EmbedConfig.msg(plugin, "ai-reply.mute-success", "✅ Muted **%target%** (%expiry%) — %reason%").replace("%target%", target).replace("%expiry%", plugin.getMuteManager().formatExpiry(expiry)).replace("%reason%", reason);
                }
                case "unmute" -> {
                    if (plugin.getMuteManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.unmute-missing-target", "❌ Missing target to unmute.");
                    boolean unmuted = plugin.getMuteManager().unmute(target);
                    return unmuted
                        ? EmbedConfig.msg(plugin, "ai-reply.unmute-success", "✅ Unmuted **%target%**.").replace("%target%", target)
                        : EmbedConfig.msg(plugin, "ai-reply.unmute-not-muted", "❌ **%target%** isn't muted.").replace("%target%", target);
                }
                case "freezechat" -> {
                    if (plugin.getChatFreezeManager() == null) return EmbedConfig.msg(plugin, "ai-reply.freezechat-unavailable", "❌ Chat freeze isn't available.");
                    plugin.getChatFreezeManager().setChatFrozen(true);
                    return EmbedConfig.msg(plugin, "ai-reply.freezechat-on", "✅ Chat is now frozen.");
                }
                case "unfreezechat" -> {
                    if (plugin.getChatFreezeManager() == null) return EmbedConfig.msg(plugin, "ai-reply.freezechat-unavailable", "❌ Chat freeze isn't available.");
                    plugin.getChatFreezeManager().setChatFrozen(false);
                    return EmbedConfig.msg(plugin, "ai-reply.freezechat-off", "✅ Chat is now unfrozen.");
                }
                case "vanish", "unvanish" -> {
                    if (plugin.getVanishManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.vanish-missing-target", "❌ Missing target for vanish.");
                    org.bukkit.entity.Player player = Bukkit.getPlayer(target);
                    if (player == null) return EmbedConfig.msg(plugin, "ai-reply.vanish-offline", "❌ **%target%** isn't online.").replace("%target%", target);
                    // One branch serves both types, and the type string decides the direction.
                    boolean vanish = action.type().equals("vanish");
                    plugin.getVanishManager().setVanished(player, vanish);
                    return vanish
                        ? EmbedConfig.msg(plugin, "ai-reply.vanish-on", "✅ Vanished **%target%**.").replace("%target%", target)
                        : EmbedConfig.msg(plugin, "ai-reply.vanish-off", "✅ Unvanished **%target%**.").replace("%target%", target);
                }
                case "announce" -> {
                    // A reason of "-" has already become "No reason given" by this point, so that
                    // text counts as missing announcement text too.
                    if (reason.isBlank() || reason.equals("No reason given")) return EmbedConfig.msg(plugin, "ai-reply.announce-missing-text", "❌ No announcement text given.");
                    Bukkit.broadcastMessage(plugin.getMessageManager().color("&8&m                                    \n&#34e8eb&l» ANNOUNCEMENT «\n&f" + reason + "\n&8&m                                    "));
                    return EmbedConfig.msg(plugin, "ai-reply.announce-success", "✅ Announced: %reason%").replace("%reason%", reason);
                }
                default -> {
                    return EmbedConfig.msg(plugin, "ai-reply.unknown-action", "❌ Unknown action type: %type%").replace("%type%", action.type());
                }
            }
        } catch (Exception e) {
            // Any failure inside an action is logged with only its message, and the asker gets a
            // generic reply.
            plugin.getLogger().warning("[AIHelper] Action execution failed: " + e.getMessage());
            return EmbedConfig.msg(plugin, "ai-reply.action-error", "❌ Something went wrong running that action.");
        }
    }

    /**
     * Builds a context snippet the AI can "read" before answering a question — e.g. the asker's
     * own role/staff status, server status, and ban or tier info for player names found in
     * {@code text} when the question is about bans or tiers.
     */
    private String buildLiveDataContext(MessageReceivedEvent event, String text) {
        try {
            StringBuilder ctx = new StringBuilder();
            String lower = text.toLowerCase();

            // The owner check comes first, so an owner who also holds the staff role is described
            // as the owner.
            boolean asker_isOwner = isOwner(event.getAuthor());
            // JDA gives no Member for messages outside a guild, so those askers always count as
            // regular members.
            boolean asker_isStaff = event.getMember() != null && hasStaffModerationRole(event.getMember());
            ctx.append("- The person asking (").append(event.getAuthor().getAsMention()).append(") is: ")
                .append(asker_isOwner ? "AlexSample, the OWNER." : asker_isStaff ? "STAFF (StaffModeration role)." : "a regular member (not staff).").append("\n");

            // Server status — so the AI can answer "what's the server IP" / "how many are online"
            String serverIp = discordConfig.getString("status-settings.server-ip", "play.example");
            int serverPort = discordConfig.getInt("status-settings.server-port", 25565);
            ctx.append("- Server IP: ").append(serverIp).append("  Port: ").append(serverPort).append("\n");
            int onlinePlayers = Bukkit.getOnlinePlayers().size();
            int maxPlayers = Bukkit.getMaxPlayers();
            ctx.append("- Players online right now: ").append(onlinePlayers).append(" / ").append(maxPlayers).append("\n");
            String region = discordConfig.getString("status-settings.region", "");
            if (!region.isBlank()) ctx.append("- Server region/location: ").append(region).append("\n");

            // Performance data — only collected when the question is actually about performance,
            // to avoid any unnecessary server overhead on every single AI question otherwise.
            boolean performanceQuestion = lower.contains("tps") || lower.contains("lag") || lower.contains("laggy")
                || lower.contains("mspt") || lower.contains("performance") || lower.contains("slow")
                || lower.contains("ping") || lower.contains("latency") || lower.contains("region")
                || lower.contains("bagal") || lower.contains("mabagal");
            // Keywords are matched as substrings, so any word that contains "ping" or "slow" also
            // pulls in performance data.
            if (performanceQuestion) {
                ctx.append(buildPerformanceContext());
            }

            // Link status — allows the bot to answer whether a person is linked to Minecraft.
            if (lower.contains("link") || lower.contains("naka-link") || lower.contains("naka link")) {
                boolean isLinked = plugin.getLinkManager() != null && plugin.getLinkManager().isLinkedByDiscord(event.getAuthor().getId());
                ctx.append("- Account link status for ").append(event.getAuthor().getAsMention())
                   .append(" (the person asking): ").append(isLinked ? "LINKED" : "NOT LINKED").append("\n");
            }

            // Ban info — only looked up when the question mentions bans or punishments
            boolean hasBanKeywords = lower.contains("ban") || lower.contains("punish") || lower.contains("reason")
                || lower.contains("naban") || lower.contains("bakit") || lower.contains("why");
            if (plugin.getBanManager() != null && hasBanKeywords) {
                java.util.Set<String> checkedNames = new java.util.HashSet<>();
                for (String word : text.split("\\s+")) {
                    String cleanWord = word.replaceAll("[^a-zA-Z0-9_]", "");
                    // The set holds lowercased words, so "Steve steve STEVE" is looked up once,
                    // and words under three characters are never looked up.
                    if (cleanWord.length() >= 3 && checkedNames.add(cleanWord.toLowerCase())) {
                        BanManager.BanEntry ban = plugin.getBanManager().getBan(cleanWord);
                        if (ban != null) {
                            ctx.append("- Player \"").append(ban.getName()).append("\" ban status: BANNED")
                               .append(" - Reason: \"").append(ban.getReason()).append("\"")
                               .append(" - Banned by: ").append(ban.getBannedBy())
                               .append(" - Expires: ").append(plugin.getBanManager().formatExpiry(ban.getExpiry())).append("\n");
                        } else if (cleanWord.length() >= 3 && !cleanWord.equalsIgnoreCase("ban") && !cleanWord.equalsIgnoreCase("why") && !cleanWord.equalsIgnoreCase("ang") && !cleanWord.equalsIgnoreCase("yung") && !cleanWord.equalsIgnoreCase("naban") && !cleanWord.equalsIgnoreCase("bakit") && !cleanWord.equalsIgnoreCase("the")) {
                            if (cleanWord.length() >= 4 && cleanWord.matches("[a-zA-Z0-9_]+")) {
                                ctx.append("- Player \"").append(cleanWord).append("\" ban status: NOT BANNED\n");
                            }
                        }
                    }
                }
            }

            // Tier info — only looked up for online players when the question mentions tiers
            boolean hasTierKeywords = lower.contains("tier") || lower.contains("anong tier") || lower.contains("ano tier") || lower.contains("what tier");
            if (plugin.getTierManager() != null && hasTierKeywords) {
                java.util.Set<String> checkedNames = new java.util.HashSet<>();
                java.util.Map<String, UUID> nameToUuid = new java.util.HashMap<>();
                // Only online players are put in the map, so tiers are never reported for offline
                // names. Keys are lowercased so matching ignores case.
                for (Player p : Bukkit.getOnlinePlayers()) nameToUuid.put(p.getName().toLowerCase(), p.getUniqueId());

                for (String word : text.split("\\s+")) {
                    String cleanWord = word.replaceAll("[^a-zA-Z0-9_]", "");
                    if (cleanWord.length() >= 3 && checkedNames.add(cleanWord.toLowerCase())) {
                        // Prevent triggering on common words like "ano ang tier ni..."
                        if (cleanWord.equalsIgnoreCase("tier") || cleanWord.equalsIgnoreCase("rank") || cleanWord.equalsIgnoreCase("ano") || cleanWord.equalsIgnoreCase("what") || cleanWord.equalsIgnoreCase("ang") || cleanWord.equalsIgnoreCase("yung") || cleanWord.equalsIgnoreCase("the") || cleanWord.equalsIgnoreCase("is") || cleanWord.equalsIgnoreCase("ni") || cleanWord.equalsIgnoreCase("ng") || cleanWord.equalsIgnoreCase("anong")) continue;

                        UUID uuid = nameToUuid.get(cleanWord.toLowerCase());
                        if (uuid != null) {
                            // If one player's tier lookup fails, that player is skipped and the
                            // others are still listed.
                            try {
                                String tier = plugin.getTierManager().getTier(uuid);
                                ctx.append("- Player \"").append(cleanWord).append("\" current tier: ").append(tier).append("\n");
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }

            return ctx.toString();
        } catch (Exception e) {
            plugin.getLogger().warning("[DiscordManager] Error building AI live-data context: " + e.getMessage());
            // If anything goes wrong, the context is empty, and the question is still sent without
            // live data.
            return "";
        }
    }

    /**
     * Both probes catch Throwable rather than Exception because a server without these methods
     * fails with NoSuchMethodError, which is an Error and would escape a catch on Exception.
     */
    private String buildPerformanceContext() {
        StringBuilder ctx = new StringBuilder();
        // TPS — Paper-specific API, may not exist on plain Spigot, so we guard it.
        try {
            double[] tps = Bukkit.getServer().getTPS();
            // All three averages are needed for the 1m / 5m / 15m line. A shorter array prints
            // nothing.
            if (tps != null && tps.length >= 3) {
                ctx.append("- TPS (1m / 5m / 15m): ").append(String.format("%.2f", tps[0]))
                   .append(" / ").append(String.format("%.2f", tps[1]))
                   .append(" / ").append(String.format("%.2f", tps[2])).append("\n");
            }
        } catch (Throwable ignored) {}
        // MSPT — Paper-specific too, same guard.
        try {
            double mspt = Bukkit.getServer().getAverageTickTime();
            ctx.append("- MSPT (average tick time): ").append(String.format("%.2f", mspt)).append("ms\n");
        } catch (Throwable ignored) {}
        // Player ping summary
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        if (!online.isEmpty()) {
            // min starts at MAX_VALUE and max at 0, so the first player's ping sets both.
            int minPing = Integer.MAX_VALUE, maxPing = 0, totalPing = 0;
            for (Player p : online) {
                int ping = p.getPing();
                minPing = Math.min(minPing, ping);
                maxPing = Math.max(maxPing, ping);
                totalPing += ping;
            }
            // This is integer division and is safe because the list isn't empty. Pings of 40, 55
            // and 61 give 156 / 3 = 52 ms.
            int avgPing = totalPing / online.size();
            ctx.append("- Player latency right now (min/avg/max): ").append(minPing).append("ms / ")
               .append(avgPing).append("ms / ").append(maxPing).append("ms\n");
        }
        return ctx.toString();
    }

    /**
     * Answers a quick question with the AI helper, using live server data as context.
     * Requests are rate-limited per channel; the reply may also carry a moderation action.
     */
    private void handleQuickQuestion(MessageReceivedEvent event, String question) {
        // When the helper is off, the question is ignored without a reply and no cooldown is
        // recorded.
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;

        // Per-channel cooldown to avoid request flooding by everyone.
        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5L) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastAt = aiCooldownByChannel.get(channelId);
        // With the default of 5 seconds the window is 5000 ms. A second question in the same
        // channel 3000 ms later is dropped without any reply. A cooldown of 0 never drops
        // anything.
        if (lastAt != null && (now - lastAt) < cooldownMs) return; // silently ignore spam
        // The timestamp is stored before the request is sent, so a question whose reply fails or
        // comes back blank still uses up the channel's window.
        aiCooldownByChannel.put(channelId, now);

        // The context is built before the request and reflects the server at the moment of asking.
        String extra = buildLiveDataContext(event, question);
        String requesterDiscordId = event.getAuthor().getId();

        // Keep "Bot is typing..." visible until real AI reply arrives.
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        // whenComplete runs on both success and failure, so typing always stops. thenAccept runs
        // only on success, so a failed request sends nothing.
        plugin.getAiHelper().ask(question, extra, channelId, requesterDiscordId)
            .whenComplete((ignored, throwable) -> stopTyping(typingTask))
            .thenAccept(reply -> {
                if (reply == null || reply.isBlank()) return;
                // Permission to run actions is checked when the reply arrives, not when the
                // question was asked.
                deliverAiReplyWithAction(event, reply, canPerformAiActions(event));
            });
    }

    // ── AI: Image Generation ──────────────────────────────────────────────────

    /**
     * Handles the {@code !generate} command.
     * Calls {@code ImageGenHelper.generate()} asynchronously and uploads the result as a file attachment.
     */
    private void handleImageGeneration(MessageReceivedEvent event, String prompt) {
        if (plugin.getImageGenHelper() == null || !plugin.getImageGenHelper().isEnabled()) {
            event.getMessage().reply("❌ Image generation is not enabled. Ask an admin to set it up in `discord.yml`.")
                .mentionRepliedUser(false).queue();
            return;
        }
        // The enabled check runs first, so a blank prompt on a disabled setup gets the "not
        // enabled" reply.
        if (prompt.isBlank()) {
            event.getMessage().reply("❓ Give me a prompt! Example: `!generate a glowing blue minecraft sword`")
                .mentionRepliedUser(false).queue();
            return;
        }

        // Cap prompt length to avoid giant inputs
        String cappedPrompt = prompt.length() > 500 ? prompt.substring(0, 500) : prompt;

        // Show typing indicator
        event.getChannel().sendTyping().queue(ignored -> {}, err -> {});
        // The prompt used from here on is cut to its first 500 characters, so a 700-character
        // prompt keeps only its first 500. Generation starts only after this status message is
        // sent.
        event.getMessage().reply("🎨 Generating image... this may take up to 30 seconds on the free tier.")
            .mentionRepliedUser(false)
            .queue(statusMsg -> {
                plugin.getImageGenHelper().generate(cappedPrompt).thenAccept(imageBytes -> {
                    // A null result means generation failed. The status message is edited instead
                    // of deleted.
                    if (imageBytes == null) {
                        statusMsg.editMessage("❌ Image generation failed. The model might still be loading — try again in ~30 seconds.").queue();
                        return;
                    }
                    String filename = "generated.png";
                    // The status message is removed before uploading. If the upload fails, a new
                    // reply is sent, because the status message is already gone.
                    statusMsg.delete().queue();
                    // The capped prompt is also used as the caption, so it never exceeds 500
                    // characters.
                    event.getChannel().sendFiles(FileUpload.fromData(imageBytes, filename))
                        .addContent("🖼️ **" + cappedPrompt + "**")
                        .queue(s -> {},
                               err -> event.getMessage().reply("❌ Failed to upload image.").mentionRepliedUser(false).queue());
                });
            });
    }

    // ── AI: Text-to-Speech ────────────────────────────────────────────────────

    /**
     * Handles the {@code !speak} command: speaks the given text in the caller's voice channel
     * via {@code VoiceHelper}.
     */
    private void handleTtsSpeak(MessageReceivedEvent event, String text) {
        if (plugin.getVoiceHelper() == null || !plugin.getVoiceHelper().isEnabled()) {
            event.getMessage().reply("❌ TTS is not enabled. Ask an admin to configure it in `discord.yml`.")
                .mentionRepliedUser(false).queue();
            return;
        }
        if (text.isBlank()) {
            event.getMessage().reply("❓ What should I say? Example: `!speak Welcome to Oakvale!`")
                .mentionRepliedUser(false).queue();
            return;
        }
        Member member = event.getMember();
        // JDA gives no Member outside a guild, so !speak only works in a server channel.
        if (member == null) {
            event.getMessage().reply("❌ Can't resolve your Discord member info.").mentionRepliedUser(false).queue();
            return;
        }
        GuildVoiceState voiceState = member.getVoiceState();
        // The bot joins the caller's current audio channel, so the caller has to be in one before
        // anything is sent.
        if (voiceState == null || !voiceState.inAudioChannel()) {
            event.getMessage().reply("🔊 You need to be in a voice channel first!").mentionRepliedUser(false).queue();
            return;
        }

        // Cap text length before speaking
        String cappedText = text.length() > 500 ? text.substring(0, 500) : text;
        // The text is cut to its first 500 characters, and speaking starts only after this status
        // message is sent.
        event.getMessage().reply("🔊 Joining your VC to speak...")
            .mentionRepliedUser(false)
            .queue(statusMsg -> plugin.getVoiceHelper().speakInMemberVC(member, cappedText).thenAccept(success -> {
                if (success) {
                    statusMsg.editMessage("✅ Done speaking!").queue();
                } else {
                    statusMsg.editMessage("❌ Failed to play audio. Make sure I have permission to join VC, and that `ffmpeg` is installed on the server.").queue();
                }
            }));
    }

}
