package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Guild;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.User;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.unions.GuildChannelUnion;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.buttons.Button;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;

public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;
    private FileConfiguration discordConfig;

    // ── Pre-registration — Page 1 ──────────────────────────────────────

    private EmbedBuilder buildPreRegPage1() {
        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle("🌐 Welcome to " + name + " Pre-Registration")
                .setDescription("**AetheriaSMP** is a competitive Survival server with custom PvP, economy, and a unique progression system.\n\nPre-registering lets us notify you **the moment the server goes live** via a direct message from this bot.\n\n📄 **Page 1 of 3** — About the Server")
                .addField("🗺️ Game Mode", "Survival SMP with custom PvP & Economy", false)
                .addField("🌍 Region", discordConfig.getString("status-settings.region", "Asia"), true)
                .addField("🔗 IP", discordConfig.getString("status-settings.server-ip", "Coming Soon"), true)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setFooter(name + " | Pre-Registration")
                .setTimestamp(Instant.now());
        // The logo setting defaults to an empty string. The thumbnail is set only when isValidUrl
        // accepts the value.
        if (isValidUrl(logo)) builder.setThumbnail(logo);
        return builder;
    }

    private ActionRow buildPreRegPage1Buttons() {
        // JDA reports this custom ID back when the button is clicked, so renaming it changes which
        // click is received.
        return ActionRow.of(Button.primary("prereg_page2", "Next ▶"));
    }

    // ── Pre-registration — Page 2 ──────────────────────────────────────

    private EmbedBuilder buildPreRegPage2() {
        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle("📋 What to Expect")
                .setDescription("Here's what you can look forward to when **" + name + "** launches!\n\n📄 **Page 2 of 3** — Server Features")
                .addField("⚔️ Tier PvP System", "Compete in ranked 1v1 duels and earn tier badges.", false)
                .addField("💰 Custom Economy", "Sell items, run shops, and trade with other players.", false)
                .addField("🏆 Events & Rewards", "Regular in-game events with exclusive prizes.", false)
                .addField("🤝 Linked Accounts", "Sync your Discord & Minecraft account for extra perks.", false)
                .setColor(EmbedConfig.color(plugin, "tier", Color.BLUE))
                .setFooter(name + " | Pre-Registration")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) builder.setThumbnail(logo);
        return builder;
    }

    private ActionRow buildPreRegPage2Buttons() {
        return ActionRow.of(
                Button.secondary("prereg_page1_back", "◀ Back"),
                Button.primary("prereg_page3", "Next ▶"));
    }

    // ── Pre-registration — Page 3 ──────────────────────────────────────

    private EmbedBuilder buildPreRegPage3() {
        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        // This is a blocking database read, run each time page 3 is built, so the count shown is
        // current as of that render.
        int count = plugin.getDatabaseManager().getPreRegistrationCount();
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle("✅ Ready to Pre-Register?")
                .setDescription("By clicking **Confirm**, you agree to be notified via DM when **" + name + "** launches.\n\n📌 Make sure your **DMs are open** from server members so the bot can reach you!\n\n📄 **Page 3 of 3** — Confirm")
                .addField("👥 Current Pre-Registrations", "`" + count + "` players", true)
                .addField("🔔 How You'll Be Notified", "DM from this bot on launch day", true)
                .setColor(EmbedConfig.color(plugin, "success", new Color(0x34EB58)))
                .setFooter(name + " | Pre-Registration")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) builder.setThumbnail(logo);
        return builder;
    }

    private ActionRow buildPreRegPage3Buttons() {
        return ActionRow.of(
                Button.secondary("prereg_page2_back", "◀ Back"),
                Button.success("prereg_confirm", "✅ Confirm Pre-Registration"));
    }

    // ── /release ───────────────────────────────────────────────────────

    private void handleReleaseSlash(SlashCommandInteractionEvent event) {
        // The guild is null when the command is run outside a server, for example in a DM with the
        // bot.
        if (event.getGuild() == null) {
            event.reply("❌ Could not retrieve the guild.").setEphemeral(true).queue();
            return;
        }

        List<String> ids = plugin.getDatabaseManager().getAllPreRegisteredIds();
        // This returns before deferring, so the plain reply here is still the first response to
        // the interaction.
        if (ids.isEmpty()) {
            event.reply("⚠️ No players have pre-registered yet.").setEphemeral(true).queue();
            return;
        }

        // The message option is optional. When it is absent, the string is empty and the "Message
        // from Staff" block is left out of the description.
        String customMsg = event.getOption("message") != null
                ? event.getOption("message").getAsString() : "";

        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String ip = discordConfig.getString("status-settings.server-ip", "");
        String port = String.valueOf(discordConfig.getInt("status-settings.server-port", 25565));
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        String staffName = event.getUser().getName();

        String description = "🎉 **" + name + " is now LIVE!**\n\n"
                + "You pre-registered your interest and the wait is finally over — the server is open and ready for players!\n\n"
                + (customMsg.isEmpty() ? "" : "**Message from Staff:**\n" + customMsg + "\n\n")
                + "🔗 **Connect now:** `" + ip + (port.equals("25565") ? "" : ":" + port) + "`";

        EmbedBuilder dm = new EmbedBuilder()
                .setTitle("🚀 " + name + " Launch Announcement!")
                .setDescription(description)
                .addField("🌍 Server IP", "`" + ip + "`", true)
                .addField("🔢 Port", "`" + port + "`", true)
                .addField("📣 Announced by", staffName, true)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setFooter(name + " | Launch Notification")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) dm.setThumbnail(logo);

        // Deferring acknowledges the interaction before the slow fan-out starts. The final summary
        // goes through the hook as an ephemeral follow-up, so this call must come before it.
        event.deferReply(true).queue();

        // Single-element arrays let the lambdas below change the counters. Each array is locked
        // before it is updated because the callbacks run on JDA's threads, not this one.
        int[] sent = {0};
        int[] failed = {0};
        int total = ids.size();

        for (String discordId : ids) {
            // Each of the three stages has its own failure handler, so a user counts as failed
            // whether the lookup, opening the DM channel or the send fails. Each ID adds to
            // exactly one counter, at most once.
            jda.retrieveUserById(discordId).queue(user -> {
                user.openPrivateChannel().queue(dmCh -> {
                    // The same builder is built once for each recipient, so every DM carries
                    // identical content and timestamp.
                    dmCh.sendMessageEmbeds(dm.build()).queue(
                            m -> { synchronized (sent) { sent[0]++; } },
                            e -> { synchronized (failed) { failed[0]++; } }
                    );
                }, e -> { synchronized (failed) { failed[0]++; } });
            }, e -> { synchronized (failed) { failed[0]++; } });
        }

        // The report is a snapshot taken once the delay has passed. A DM still in flight at that
        // moment appears in neither Delivered nor Failed, so Delivered plus Failed can be less
        // than total.
        plugin.getScheduler().runAsyncLater(() ->
                event.getHook().sendMessage(
                        "✅ Launch DMs sent to **" + total + "** pre-registered players.\n" +
                        "📨 Delivered: **" + sent[0] + "** | ❌ Failed: **" + failed[0] + "**"
                ).setEphemeral(true).queue(), 100L);
    }

    // ── /dm user message ───────────────────────────────────────────────

    private void handleDmSlash(SlashCommandInteractionEvent event) {
        // Both options are read without a null check, so the command must declare them as
        // required.
        User target = event.getOption("user").getAsUser();
        String message = event.getOption("message").getAsString();

        EmbedBuilder dm = new EmbedBuilder()
                .setTitle("AetheriaSMP Private Message")
                .setDescription(message)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setTimestamp(Instant.now());

        // Each of the three outcomes replies exactly once. This is a direct reply rather than a
        // deferred one, so one of them has to arrive within Discord's acknowledgement window.
        target.openPrivateChannel().queue(dmCh ->
                dmCh.sendMessageEmbeds(dm.build()).queue(
                        msg -> event.reply("✅ DM sent to **" + target.getName() + "**.").setEphemeral(true).queue(),
                        err -> event.reply("❌ Could not send DM to **" + target.getName() + "**. They may have DMs disabled.").setEphemeral(true).queue()
                ),
                err -> event.reply("❌ Failed to open DM channel with **" + target.getName() + "**.").setEphemeral(true).queue()
        );
    }

    // ── /dmall message ─────────────────────────────────────────────────

    private void handleDmAllSlash(SlashCommandInteractionEvent event) {
        String message = event.getOption("message").getAsString();
        Guild guild = event.getGuild();
        if (guild == null) {
            event.reply("❌ Could not retrieve the guild.").setEphemeral(true).queue();
            return;
        }

        // The deferral comes first because loading every member of a large guild can take longer
        // than the acknowledgement window allows.
        event.deferReply(true).queue();

        EmbedBuilder dm = new EmbedBuilder()
                .setTitle("AetheriaSMP Private Message")
                .setDescription(message)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setTimestamp(Instant.now());

        guild.loadMembers().onSuccess(members -> {
            int[] sent = {0};
            int[] failed = {0};

            // Bot accounts are dropped because they cannot receive DMs from another bot.
            List<User> targets = members.stream()
                    .map(Member::getUser)
                    .filter(u -> !u.isBot())
                    .collect(Collectors.toList());

            for (User u : targets) {
                u.openPrivateChannel().queue(dmCh ->
                        dmCh.sendMessageEmbeds(dm.build()).queue(
                                m -> { synchronized (sent) { sent[0]++; } },
                                e -> { synchronized (failed) { failed[0]++; } }
                        ),
                        e -> { synchronized (failed) { failed[0]++; } }
                );
            }

            // As with /release, the counts are read once when the delay expires, and sends still
            // pending then are not included.
            plugin.getScheduler().runAsyncLater(() ->
                    event.getHook().sendMessage(
                            "✅ DM broadcast complete. Sent: **" + sent[0] + "** | Failed: **" + failed[0] + "**"
                    ).setEphemeral(true).queue(), 60L);
        });
    }

    // ── /message #channel message ─────────────────────────────────────

    private void handleMessageSlash(SlashCommandInteractionEvent event) {
        GuildChannelUnion channelInput = event.getOption("channel").getAsChannel();
        String message = event.getOption("message").getAsString();

        TextChannel target;
        try {
            // JDA throws IllegalStateException when the channel is not a text channel, for example
            // a voice channel or a category.
            target = channelInput.asTextChannel();
        } catch (IllegalStateException e) {
            event.replyEmbeds(messageEmbed(EmbedConfig.msg(plugin, "message.confirm-not-channel", "❌ That has to be a text channel.")).build())
                    .setEphemeral(true).queue();
            return;
        }
        if (target == null) {
            event.replyEmbeds(messageEmbed(EmbedConfig.msg(plugin, "message.confirm-not-found", "❌ Couldn't find that channel.")).build())
                    .setEphemeral(true).queue();
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(EmbedConfig.color(plugin, "message", new Color(0, 102, 255)));
        embed.setTitle(EmbedConfig.msg(plugin, "message.posted-title", "📢 Announcement"));
        embed.setDescription(message);
        embed.setFooter(EmbedConfig.msg(plugin, "message.footer", "%server%"));
        embed.setTimestamp(Instant.now());

        target.sendMessageEmbeds(embed.build()).queue(success -> {
            event.replyEmbeds(messageEmbed(
                    EmbedConfig.msg(plugin, "message.confirm-desc", "✅ Message posted anonymously in %channel%.")
                            .replace("%channel%", target.getAsMention())).build())
                    .setEphemeral(true)
                    .queue();
        }, failure -> event.replyEmbeds(
                messageEmbed(EmbedConfig.msg(plugin, "message.confirm-failed", "❌ Couldn't post there — check the bot's permissions in that channel.")).build())
                .setEphemeral(true)
                .queue());

        // This log line runs right after the send is queued, before its outcome is known, so it is
        // written even when posting fails.
        plugin.getLogger().info("[StaffModeration] /message used by " + event.getUser().getName()
                + " (" + event.getUser().getId() + ") in #" + target.getName() + ": " + message);
    }

    private EmbedBuilder messageEmbed(String description) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(EmbedConfig.color(plugin, "message", new Color(0, 102, 255)));
        embed.setTitle(EmbedConfig.msg(plugin, "message.confirm-title", "Message Posted"));
        embed.setDescription(description);
        embed.setFooter(EmbedConfig.msg(plugin, "message.footer", "%server%"));
        embed.setTimestamp(Instant.now());
        return embed;
    }

    // ── Player stats popups ───────────────────────────────────────────

    private void handleKillsSlash(SlashCommandInteractionEvent event) {
        String name = event.getOption("player").getAsString();
        event.deferReply().queue();
        // Bukkit.getOfflinePlayer is called on the global scheduler thread. The stats lookup is
        // then handed to an async task so the database read stays off that thread.
        plugin.getScheduler().runGlobal(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(name);
            // The player is treated as unknown only when the server knows neither their name nor
            // any previous session.
            if (player.getName() == null && !player.hasPlayedBefore()) {
                event.getHook().sendMessage("❌ Player **" + name + "** has never played on this server.").queue();
                return;
            }
            // This falls back to the name as typed when the server has no stored name for the
            // player.
            String displayName = player.getName() != null ? player.getName() : name;
            plugin.getScheduler().runAsync(() -> {
                DatabaseManager.KillDeathCounts counts = plugin.getPlayerStatsManager().getCounts(player.getUniqueId());
                String desc = EmbedConfig.msg(plugin, "kills.desc", "%player% has %kills% kills")
                        .replace("%player%", displayName)
                        .replace("%kills%", String.valueOf(counts.kills));
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "kills", EmbedConfig.ORANGE(),
                        EmbedConfig.msg(plugin, "kills.title", "%server% | kills"));
                embed.setDescription(desc);
                // The avatar URL uses the display name, so it follows the fallback chosen above.
                embed.setThumbnail("https://mc-heads.net/avatar/" + displayName + "/100");
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    private void handleDeathsSlash(SlashCommandInteractionEvent event) {
        String name = event.getOption("player").getAsString();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(name);
            if (player.getName() == null && !player.hasPlayedBefore()) {
                event.getHook().sendMessage("❌ Player **" + name + "** has never played on this server.").queue();
                return;
            }
            String displayName = player.getName() != null ? player.getName() : name;
            plugin.getScheduler().runAsync(() -> {
                DatabaseManager.KillDeathCounts counts = plugin.getPlayerStatsManager().getCounts(player.getUniqueId());
                String desc = EmbedConfig.msg(plugin, "death.desc", "%player% has %deaths% deaths")
                        .replace("%player%", displayName)
                        .replace("%deaths%", String.valueOf(counts.deaths));
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "death", EmbedConfig.RED(),
                        EmbedConfig.msg(plugin, "death.title", "%server% | death"));
                embed.setDescription(desc);
                embed.setThumbnail("https://mc-heads.net/avatar/" + displayName + "/100");
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    private void handlePlayerInfoSlash(SlashCommandInteractionEvent event) {
        String name = event.getOption("player").getAsString();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(name);
            if (player.getName() == null && !player.hasPlayedBefore()) {
                event.getHook().sendMessage("❌ Player **" + name + "** has never played on this server.").queue();
                return;
            }
            String displayName = player.getName() != null ? player.getName() : name;
            // Online status is read on the global thread, before the async hop, and then carried
            // into the async task.
            boolean online = player.isOnline();
            plugin.getScheduler().runAsync(() -> {
                DatabaseManager.KillDeathCounts counts = plugin.getPlayerStatsManager().getCounts(player.getUniqueId());
                String money = "N/A";
                EconomyHook econ = plugin.getEconomyHook();
                if (econ != null && econ.isAvailable()) {
                    money = EconomyHook.formatCompact(econ.getBalance(player));
                }
                String playtime = "N/A";
                if (plugin.getEssentialsHook() != null) {
                    playtime = plugin.getEssentialsHook().getFormattedPlaytime(player);
                }
                String status = online
                        ? EmbedConfig.msg(plugin, "playerinfo.status-online", "Online")
                        : EmbedConfig.msg(plugin, "playerinfo.status-offline", "Offline");
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "playerinfo", new Color(235, 52, 201),
                        EmbedConfig.msg(plugin, "playerinfo.title", "%server% | Player Info"));
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-ign", "Ign"), displayName, true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-death", "Death"), String.valueOf(counts.deaths), true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-kills", "Kills"), String.valueOf(counts.kills), true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-money", "Money"), money, true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-playtime", "Playtime"), playtime, true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-status", "Status"), status, true);
                embed.setThumbnail("https://mc-heads.net/avatar/" + displayName + "/100");
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    // ── /serverinfo ────────────────────────────────────────────────────

    private void handleServerInfoSlash(SlashCommandInteractionEvent event) {
        FileConfiguration config = plugin.getConfig();
        String serverName = config.getString("serverinfo.server-name", plugin.getServerName());
        String owner = config.getString("serverinfo.server-owner", "Unknown");
        List<String> extraFields = config.getStringList("serverinfo.extra-fields");

        // Only the first entry of getTPS() is used. It is capped at 20 so a brief catch-up above
        // 20 still shows as 20.00.
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);
        String tpsDisplay = String.format("%.2f", tps);

        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = maxMemory - Runtime.getRuntime().freeMemory();
        // Dividing by 1048576 converts bytes to MB. For example, 2147483648 bytes shows as 2048MB.
        String memoryDisplay = String.format("%.0fMB / %.0fMB", usedMemory / 1048576.0, maxMemory / 1048576.0);

        EmbedBuilder embed = EmbedConfig.withFooter(plugin, "serverinfo", EmbedConfig.BLUE(),
                EmbedConfig.msg(plugin, "serverinfo.title", "%server% | Server Info"));
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-server-name", "Server Name"), serverName, true);
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-server-owner", "Server Owner"), owner, true);
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-tps", "TPS"), tpsDisplay, true);
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-memory", "Memory"), memoryDisplay, true);

        for (String line : extraFields) {
            // The split is limited to 2, so only the first '|' separates name from value. "Links |
            // a|b" gives the field "Links" with the value "a|b". A line with no '|' is skipped.
            String[] parts = line.split("\\|", 2);
            if (parts.length == 2) {
                embed.addField(parts[0].trim(), parts[1].trim(), true);
            }
        }

        event.replyEmbeds(embed.build()).queue();
    }

    private void handleServerRateSlash(SlashCommandInteractionEvent event) {
        event.deferReply().queue();
        plugin.getScheduler().runAsync(() -> {
            // Without a database manager, the summary falls back to EMPTY and the count == 0
            // branch handles it.
            DatabaseManager.RatingSummary s = plugin.getDatabaseManager() != null
                    ? plugin.getDatabaseManager().getRatingSummary()
                    : DatabaseManager.RatingSummary.EMPTY;
            EmbedBuilder embed = EmbedConfig.withFooter(plugin, "serverrate",
                    EmbedConfig.ratingColor(plugin, (int) Math.round(s.averageStars)),
                    EmbedConfig.msg(plugin, "serverrate.title", "%server% | Server Rating"));
            if (s.count == 0) {
                embed.setDescription("No ratings submitted yet — be the first with `/serverrate` in-game!");
            } else {
                // The rounded average is clamped to 0..5 stars. For example, an average of 3.6
                // rounds to 4 and shows four stars.
                String stars = "⭐".repeat(Math.max(0, Math.min(5, (int) Math.round(s.averageStars))));
                embed.addField("Average Rating", String.format("%.1f / 5.0  %s", s.averageStars, stars), false);
                embed.addField("Total Ratings", String.valueOf(s.count), true);
            }
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        });
    }

    private void handleServerRateSubmitSlash(SlashCommandInteractionEvent event) {
        // Out-of-range input is clamped to 1..5, so 9 becomes 5 and 0 becomes 1.
        int stars = Math.max(1, Math.min(5, event.getOption("stars").getAsInt()));
        String message = event.getOption("message").getAsString().trim();
        String discordId = event.getUser().getId();

        // Resolve to the linked Minecraft account; unlinked users get a UUID
        // derived from their Discord ID.
        UUID mcUuid = plugin.getLinkManager() != null
                ? plugin.getLinkManager().getMcUuid(discordId)
                : null;
        final boolean linked = mcUuid != null;
        // A linked account can still have a null name when the server has no stored name for that
        // UUID. displayName then falls back to the Discord username.
        final String playerName = linked
                ? Bukkit.getOfflinePlayer(mcUuid).getName()
                : null;
        // nameUUIDFromBytes is deterministic. The same Discord ID always yields the same UUID, so
        // repeat ratings from an unlinked user share one key.
        UUID uuid = linked
                ? mcUuid
                : UUID.nameUUIDFromBytes(
                        ("discord:" + discordId).getBytes(StandardCharsets.UTF_8));
        String displayName = playerName != null ? playerName : event.getUser().getName();

        // The deferral is ephemeral, so the thank-you sent through the hook is visible only to the
        // rater.
        event.deferReply(true).queue();
        plugin.getScheduler().runAsync(() -> {
            plugin.getDatabaseManager().addPlayerRating(uuid, displayName, stars, message);
            sendRatingWebhook(event.getUser(), discordId, playerName, stars, message);
            event.getHook().sendMessage("✅ Thanks for rating **" + plugin.getServerName() + "**!").queue();
        });
    }

}
