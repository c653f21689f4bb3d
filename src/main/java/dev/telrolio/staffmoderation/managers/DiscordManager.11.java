package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.Permission;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.emoji.Emoji;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.message.MessageReceivedEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.OptionMapping;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages the JDA bot connection and event handling.
 */
public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    /**
     * May be null or disconnected; handleSuggestCommand checks this before use.
     */
    private JDA jda;
    /**
     * Settings from discord.yml. Channel and role IDs are read as strings, with "" meaning unset.
     */
    private FileConfiguration discordConfig;

    /** Posts a suggestion embed to the configured suggest channel. */
    private void handleSuggestCommand(MessageReceivedEvent event, String suggestion) {
        String channelId = discordConfig.getString("suggest-channel-id", "");
        // An unset value and the shipped placeholder are both treated as missing, so nothing is
        // sent to a bogus channel ID.
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            event.getChannel().sendMessage("⚠️ `suggest-channel-id` is not set in discord.yml!").queue();
            return;
        }

        // A null or not-yet-connected client cannot resolve channels, so this stops before the
        // lookup below.
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            event.getChannel()
                    .sendMessage("⚠️ Bot is not connected. Check `bot-token` in discord.yml.").queue();
            return;
        }

        // Try to get the MC name from the linked account
        String userIgn = null;

        if (plugin.getLinkManager() != null) {
            UUID mcUuid = plugin.getLinkManager().getMcUuid(event.getAuthor().getId());
            if (mcUuid != null) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(mcUuid);
                // getName() can be null for a UUID this server has never seen. In that case the
                // embed falls back to the "not linked" text.
                if (op.getName() != null) {
                    userIgn = op.getName();
                }
            }
        }

        if (userIgn == null) {
            userIgn = EmbedConfig.msg(plugin, "rating.not-linked", "Not linked");
        }

        EmbedBuilder embed = EmbedConfig.of(plugin, "suggest",
                new Color(52, 152, 219),
                EmbedConfig.msg(plugin, "suggest.title", "New Suggestion"))
                .addField(EmbedConfig.msg(plugin, "suggest.field-discord", "Discord User"),
                        event.getAuthor().getAsMention(), false)
                .addField(EmbedConfig.msg(plugin, "suggest.field-ign", "In Game Name"),
                        userIgn, false)
                .addField(EmbedConfig.msg(plugin, "suggest.field-suggestion", "Suggestions"),
                        suggestion, false)
                .setFooter(EmbedConfig.msg(plugin, "suggest.footer",
                        plugin.getServerName() + " | Suggestions"),
                        event.getAuthor().getAvatarUrl())
                .setTimestamp(Instant.now());

        // The channel is looked up by ID, so a null result covers a wrong ID, a bot outside that
        // server, and a channel the bot cannot see.
        TextChannel channel = getChannel(channelId);
        if (channel != null) {
            channel.sendMessageEmbeds(embed.build()).queue(message -> {
                // Reaction failures are swallowed by empty handlers, so a missing reaction
                // permission never reports an error after the suggestion was posted.
                message.addReaction(Emoji.fromUnicode("👍")).queue(
                        s -> {
                        },
                        e -> {
                        });
                message.addReaction(Emoji.fromUnicode("👎")).queue(
                        s -> {
                        },
                        e -> {
                        });

                // The check mark on the user's message is added only after the suggestion embed
                // was sent successfully.
                event.getMessage().addReaction(Emoji.fromUnicode("✅")).queue(
                        s -> {
                        },
                        e -> {
                        });
            }, error -> event.getChannel().sendMessage("❌ Failed to send: " + error.getMessage()).queue());
        } else {
            event.getChannel().sendMessage(
                    "⚠️ Channel ID `" + channelId + "` not found in bot cache. Check that:\n"
                            + "1. Bot is in the correct server\n"
                            + "2. Bot has `View Channel` permission in that channel\n"
                            + "3. The channel ID in discord.yml is correct")
                    .queue();
        }
    }

    /** /feedback submit */
    private void handleFeedbackSubmitSlash(
            SlashCommandInteractionEvent event, FeedbackManager mgr, String label) {
        // "message" is read without a null check, so the option must be required. Whitespace-only
        // input is trimmed to empty and rejected.
        String text = event.getOption("message").getAsString().trim();
        if (text.isEmpty()) {
            event.reply("⚠️ Your " + label + " can't be empty.").setEphemeral(true).queue();
            return;
        }
        String ignName = null;
        if (plugin.getLinkManager() != null) {
            UUID mcUuid =
                    plugin.getLinkManager().getMcUuid(event.getUser().getId());
            if (mcUuid != null) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(mcUuid);
                if (op.getName() != null)
                    ignName = op.getName();
            }
        }
        // The in-game name is preferred if the account is linked, and the Discord username is used
        // otherwise. For example, a linked player Steve is stored as "Steve (Discord)".
        final String author = (ignName != null ? ignName : event.getUser().getName()) + " (Discord)";
        // The reply is deferred before the async work so the interaction is acknowledged right
        // away. The later message goes through the hook because a deferred interaction cannot be
        // replied to a second time.
        event.deferReply(true).queue();
        plugin.getScheduler().runAsync(() -> {
            mgr.addEntry(author, text);
            event.getHook()
                    .sendMessage("✅ Your " + label + " has been submitted. Thanks for the feedback!")
                    .queue();
        });
    }

    /**
     * Shared implementation for the feedback/suggestion management subcommands
     * (resolved/observed/rejected/list).
     */
    private void handleFeedbackSlashCommand(
            SlashCommandInteractionEvent event, FeedbackManager mgr, String label) {
        // The permission check runs before anything else, so non-staff can neither list nor change
        // entries. A null member, as in a DM, is refused.
        if (!hasStaffModerationRole(event.getMember())) {
            event.reply("⚠️ You don't have permission to manage " + label.toLowerCase() + "s.")
                    .setEphemeral(true)
                    .queue();
            return;
        }
        String subcommand = event.getSubcommandName();
        List<FeedbackManager.FeedbackEntry> entries = mgr.getAll();

        // This branch must come before the "id" option is read, because list takes no ID.
        if ("list".equals(subcommand)) {
            handleFeedbackListSlash(event, mgr, label, entries);
            return;
        }

        // IDs are positions in the list returned by getAll() for this call, not stored keys. "id"
        // is read without a null check, so every subcommand except list must declare it as
        // required.
        int id = event.getOption("id").getAsInt();
        // Out-of-range IDs are rejected before any manager call. For example, with 3 entries the
        // valid range is #0-#2, and ID 3 or -1 gets an ephemeral error. With no entries, the reply
        // says there are none instead of printing a range.
        if (id < 0 || id >= entries.size()) {
            String suffix =
                    entries.isEmpty()
                            ? "there are no " + label.toLowerCase() + "s right now"
                            : "valid range is #0-#" + (entries.size() - 1);
            event.reply(
                            "⚠️ "
                                    + label
                                    + " ID #"
                                    + id
                                    + " not found — "
                                    + suffix
                                    + ". Use `/"
                                    + event.getName()
                                    + " list` to see current IDs.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        String moderator = event.getUser().getName();
        if ("resolved".equals(subcommand)) {
            mgr.updateStatus(id, "RESOLVED", moderator);
            // Removing the entry shifts every later entry down by one index. Because IDs are list
            // positions, an ID copied from an earlier `/list` can point at a different entry after
            // any resolve. The status is written with the moderator before the removal, while the
            // ID still names the intended entry.
            mgr.removeEntry(id);
            event.reply(label + " #" + id + " marked as RESOLVED and removed.").queue();
        } else if ("observed".equals(subcommand)) {
            mgr.updateStatus(id, "OBSERVING", moderator);
            event.reply(label + " #" + id + " is now being OBSERVED by " + moderator + ".").queue();
        } else if ("rejected".equals(subcommand)) {
            mgr.updateStatus(id, "REJECTED", moderator);
            event.reply(label + " #" + id + " marked as REJECTED by " + moderator + ".").queue();
        }
    }

    /** Lists the logged reports, split into pending and already actioned. */
    private void handleReportListSlash(
            SlashCommandInteractionEvent event, List<ReportManager.ReportEntry> entries) {
        if (entries.isEmpty()) {
            event.reply("There are no reports logged right now.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        EmbedBuilder embed =
                EmbedConfig.withFooter(
                        plugin,
                        "report-list",
                        EmbedConfig.BLUE(),
                        plugin.getServerName() + " | Reports");

        StringBuilder pending = new StringBuilder();
        StringBuilder actioned = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            ReportManager.ReportEntry entry = entries.get(i);
            // Reasons longer than 60 characters become their first 57 plus "...", giving exactly
            // 60. For example, a 75-character reason is shown as 57 + 3 = 60 characters.
            String reason =
                    entry.getReason().length() > 60
                            ? entry.getReason().substring(0, 57) + "..."
                            : entry.getReason();
            // #i is the entry's position in the list, which is the ID the management subcommands
            // take.
            String line = "**#" + i + "** — " + entry.getReporter() + " → " + entry.getTargetName()
                    + ": " + reason + "\n";
            // The status match ignores case. Any other status, including a null one, lands in the
            // actioned bucket with its status shown in brackets.
            if ("PENDING".equalsIgnoreCase(entry.getStatus())) {
                pending.append(line);
            } else {
                actioned.append("**#" + i + "** [" + entry.getStatus() + "] — " + entry.getReporter()
                        + " → " + entry.getTargetName() + ": " + reason + "\n");
            }
        }

        // Every appended line ends in '\n', so countLines gives the number of pending entries in
        // this bucket.
        if (!pending.isEmpty()) {
            embed.addField(
                    "Pending (" + countLines(pending) + ")", truncateField(pending.toString()), false);
        } else {
            embed.addField("Pending", "None", false);
        }
        if (!actioned.isEmpty())
            embed.addField("Already actioned", truncateField(actioned.toString()), false);

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    private void handleFeedbackListSlash(
            SlashCommandInteractionEvent event,
            FeedbackManager mgr,
            String label,
            List<FeedbackManager.FeedbackEntry> entries) {
        if (entries.isEmpty()) {
            event.reply("There are no " + label.toLowerCase() + "s logged right now.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // The config key comes from the command name, so for example "feedback" reads
        // "feedback-list". This lets each command that shares this handler style its list
        // separately.
        EmbedBuilder embed =
                EmbedConfig.withFooter(
                        plugin,
                        event.getName() + "-list",
                        EmbedConfig.BLUE(),
                        plugin.getServerName() + " | " + label + "s");

        StringBuilder pending = new StringBuilder();
        StringBuilder actioned = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            FeedbackManager.FeedbackEntry entry = entries.get(i);
            // Same cut as reports but at 80. For example, a 100-character message becomes 77
            // characters plus "...", giving 80.
            String msg =
                    entry.getMessage().length() > 80
                            ? entry.getMessage().substring(0, 77) + "..."
                            : entry.getMessage();
            String line = "**#" + i + "** — " + entry.getAuthor() + ": " + msg + "\n";
            if ("PENDING".equalsIgnoreCase(entry.getStatus())) {
                pending.append(line);
            } else {
                actioned
                        .append("**#")
                        .append(i)
                        .append("** [")
                        .append(entry.getStatus())
                        .append("] — ")
                        .append(entry.getAuthor())
                        .append(": ")
                        .append(msg)
                        .append("\n");
            }
        }

        if (!pending.isEmpty()) {
            embed.addField(
                    "Pending (" + countLines(pending) + ")", truncateField(pending.toString()), false);
        } else {
            embed.addField("Pending", "None", false);
        }
        if (!actioned.isEmpty())
            embed.addField("Already actioned", truncateField(actioned.toString()), false);

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /**
     * Counts the newline-terminated lines in the builder.
     */
    private int countLines(StringBuilder s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                count++;
        return count;
    }

    /** Safely truncates a field value so it stays within Discord's 1024-char limit. */
    private String truncateField(String value) {
        // A value up to 1024 characters is returned unchanged.
        if (value.length() <= 1024)
            return value;
        // Longer values are cut at 970 characters, which can fall in the middle of an entry line,
        // and a note is appended. The field title's count still reflects every entry, not just the
        // visible ones.
        return value.substring(0, 970) + "\n*(list truncated — resolve some entries to see the rest)*";
    }

    /**
     * Checks the StaffModeration role by name ("StaffModeration" or "Staff") or by
     * the configured ID.
     * Also accepts users with the Administrator permission.
     */
    private boolean hasStaffModerationRole(Member member) {
        if (member == null)
            return false;
        // Check Administrator permission first (always trust admins)
        if (member.hasPermission(Permission.ADMINISTRATOR))
            return true;

        // Optional ID-based check: set staffmod-role-id in discord.yml if the role name
        // can differ.
        String modRoleId = discordConfig.getString("staffmod-role-id", "");

        // Role names match ignoring case, so "staff" or "STAFFMODERATION" also pass. The ID check
        // applies only when staffmod-role-id is non-empty, and any one match is enough.
        for (Role role : member.getRoles()) {
            // Main check: role named "StaffModeration"
            if (role.getName().equalsIgnoreCase("StaffModeration"))
                return true;
            // Alternative: role named "Staff"
            if (role.getName().equalsIgnoreCase("Staff"))
                return true;
            // Explicit ID check (optional)
            if (!modRoleId.isEmpty() && role.getId().equals(modRoleId))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the user has the Tester role by name ("Tester") or by the
     * configured ID.
     */
    private boolean hasTesterRole(Member member) {
        if (member == null)
            return false;
        String testerRoleId = discordConfig.getString("tester-role-id", "");
        for (Role role : member.getRoles()) {
            if (role.getName().equalsIgnoreCase("Tester"))
                return true;
            // ID-based check as a fallback.
            if (!testerRoleId.isEmpty() && !testerRoleId.equals("YOUR_TESTER_ROLE_ID_HERE")
                    && role.getId().equals(testerRoleId))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the user holds one of the roles in `serverabout-allowed-roles`
     * (by ID or name).
     */
    private boolean hasServerAboutRole(Member member) {
        if (member == null)
            return false;
        List<String> allowed = discordConfig.getStringList("serverabout-allowed-roles");
        // An empty or missing list denies everyone rather than allowing everyone.
        if (allowed.isEmpty())
            return false;
        for (Role role : member.getRoles()) {
            for (String entry : allowed) {
                // Entries match a role ID exactly or a role name ignoring case, so one list can
                // mix both.
                if (entry.equals(role.getId()) || entry.equalsIgnoreCase(role.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Handles `/link <code>` from Discord as a slash command.
     */
    private void handleLinkSlash(SlashCommandInteractionEvent event) {
        // The code is trimmed and upper-cased before lookup, so " ab12cd" and "AB12CD" are handled
        // the same way.
        String code = event.getOption("code").getAsString().trim().toUpperCase();
        String discordId = event.getUser().getId();

        // This is checked before reading anything else about the link, so a missing manager gets
        // its own message.
        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("The link system is currently unavailable. Try again shortly.")
                 .setEphemeral(true).queue();
            return;
        }

        LinkManager.LinkResult result = lm.handleDiscordLink(discordId, code);

        // The ephemeral reply is sent first, and the DM repeats the same result message for both
        // success and failure.
        event.reply(result.message).setEphemeral(true).queue();

        // Send an enriched DM to the member
        final String serverName = discordConfig.getString("server-name", plugin.getServerName());
        event.getUser().openPrivateChannel().queue(dm -> {
            EmbedBuilder dmEmbed = EmbedConfig.of(plugin,
                    result.success ? "link" : "error",
                    result.success ? EmbedConfig.GREEN() : EmbedConfig.RED(),
                    EmbedConfig.msg(plugin, "link.title",
                            plugin.getServerName() + " | Account Linking"));
            dmEmbed.setDescription(result.message);

            // The account fields are added only on success. A failed link gets just the message on
            // a red embed.
            if (result.success) {
                dmEmbed.addField("Minecraft Account", result.playerName, true)
                       .addField("Discord Account", event.getUser().getName(), true)
                       .addField("Link Reward", lm.describeLinkRewards(), false)
                       .addField("Next Steps",
                               "Your Discord nickname has been updated to reflect your in-game rank.\n"
                               + "Rank changes in-game will sync automatically.",
                               false);
            }

            dmEmbed.setFooter(serverName + " | Powered by StaffModeration")
                   .setTimestamp(Instant.now());

            // A failed DM, for example when the member blocks DMs, is only logged and does not
            // change the link result.
            dm.sendMessageEmbeds(dmEmbed.build()).queue(
                    s -> { /* DM sent */ },
                    e -> plugin.getLogger().warning("[LinkManager] Could not DM user: "
                            + event.getUser().getName()));
        });
    }

    /** /link-help — full explanation of how account linking works. */
    private void handleLinkHelpSlash(SlashCommandInteractionEvent event) {
        EmbedBuilder embed = EmbedConfig.of(plugin, "link", EmbedConfig.CYAN(),
                plugin.getServerName() + " | Account Linking Guide")
                .setDescription("Linking connects your **Minecraft** account to your **Discord** account, "
                        + "so your rank and roles stay in sync both ways.")
                .addField("Step 1 — In-game", "Run `/link` in-game. This generates a one-time 6-character code.", false)
                .addField("Step 2 — In Discord", "Run `/link code:<the code>` right here in Discord.", false)
                .addField("Step 3 — Confirmation", "The bot DMs you a confirmation embed, and your "
                        + "Discord nickname updates automatically to match your in-game rank.", false)
                .addField("Step 4 — Auto-sync", "Future rank changes in-game sync to your Discord role "
                        + "automatically. Staff can also force this with `/syncrank` or `/syncrankplayer`.", false)
                .addField("Related commands",
                        "`/unlink` — unlink your own account (Discord or in-game)\n"
                        + "`/syncrank` — force-sync your own rank\n"
                        + "`/syncrankplayer` — (staff) force-sync another player", false)
                .addField("⚠️ For server owners — role name requirement",
                        "Auto rank/role sync only works if the **Discord role name** is spelled **exactly the "
                        + "same** as the **LuckPerms group's displayName** (color codes aside). Example: if the "
                        + "rank's displayName is `StaffModeration`, the Discord role must also be named "
                        + "`StaffModeration` — not `Staff Mod`, not `staffmoderation`, etc. Mismatched names "
                        + "mean the bot can't find a role to assign.", false)
                .setFooter(plugin.getServerName() + " | Powered by StaffModeration")
                .setTimestamp(Instant.now());

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /** /help — full guide of what the Discord bot can do and how to use it. */
    private void handleHelpSlash(SlashCommandInteractionEvent event) {
        EmbedBuilder embed = EmbedConfig.of(plugin, "status", EmbedConfig.CYAN(),
                plugin.getServerName() + " | Discord Bot — Full Guide")
                .setDescription("Everything the Discord bot can do and how to use it.")
                .addField("🔗 Account Linking",
                        "`/link code:<code>` — link Minecraft ↔ Discord (get the code with in-game `/link`)\n"
                        + "`/unlink` — unlink your account\n"
                        + "`/syncrank` — force-sync your own rank/role\n"
                        + "Use `/link-help` for the full step-by-step guide.\n"
                        + "⚠️ **Requirement:** the Discord role name must match the rank's LuckPerms "
                        + "displayName exactly (e.g. displayName `StaffModeration` → Discord role also named "
                        + "`StaffModeration`), or auto rank/role sync won't find a role to assign.", false)
                .addField("🎁 Rewards & Ranks",
                        "`/dailyrewards ign:<name>` — claim your daily in-game reward\n"
                        + "Ranks are purchased by opening a support ticket in-game/Discord.", false)
                .addField("🥊 Tier Test Queue",
                        "`/tier start` — (tester) open a new Tier Test queue\n"
                        + "`/tier stop` — (tester) close the active queue", false)
                .addField("📣 Staff Tools",
                        "`/announce message:<text>` — broadcast to Discord + in-game\n"
                        + "`/maintenance reason:<...> estimated_time:<...> priority:<...>` — start maintenance\n"
                        + "`/maintenancestop` — stop active maintenance\n"
                        + "`/report resolved|observed id:<#>` — manage in-game player reports\n"
                        + "`/syncrankplayer ign:<name>` — force-sync a specific player's rank\n"
                        + "`/dm user:<@user> message:<...>` — DM a member\n"
                        + "`/dmall message:<...>` — DM every member in the server\n"
                        + "`/message channel:<#channel> message:<...>` — post anonymously in a channel", false)
                .addField("🤖 AI Assistant",
                        "@mention the bot anywhere to ask it a question.\n"
                        + "Type `?<question>` in any channel for a quick answer.\n"
                        + "Inside ticket channels, the bot auto-replies to ticket/rank questions.\n"
                        + "If a **dedicated AI channel** is configured, every message there gets an "
                        + "automatic reply — no @mention needed.\n"
                        + "`/aicredits` — (staff) check remaining AI API quota.", false)
                .addField("🖼️ Media & Voice",
                        "`!generate <prompt>` or `!gen <prompt>` — AI image generation\n"
                        + "`!speak <text>` — text-to-speech in your voice channel", false)
                .addField("🌟 Pre-Registration",
                        "`/pre-register` — register interest before launch\n"
                        + "`/pre-register-link` — (staff) post the pre-register embed\n"
                        + "`/release` — (staff) notify all pre-registered players at launch", false)
                .addField("💬 Chat Relay",
                        "The configured `minecraft-chat-channel-id` relays Discord messages into in-game chat. "
                        + "Only **linked** accounts can send messages there.", false)
                .addField("🛠️ Server owners — bot setup",
                        "In-game, run `/staffhelp bot-setup` for the full checklist (bot creation, gateway "
                        + "intents, token, channel/role IDs).", false)
                .setFooter(plugin.getServerName() + " | Powered by StaffModeration")
                .setTimestamp(Instant.now());

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /** /dailyrewards — claim daily reward from Discord */
    private void handleDailyRewardsSlash(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();
        OptionMapping ignOption = event.getOption("ign");
        // "ign" is null-checked because the option may be omitted, unlike "code" and "message".
        if (ignOption == null) {
            event.reply("Please provide your Minecraft username. Usage: `/dailyrewards ign:<YourIGN>`").setEphemeral(true).queue();
            return;
        }
        String ign = ignOption.getAsString().trim();
        final String serverName = discordConfig.getString("server-name", plugin.getServerName());

        // If the manager is absent, the command replies and stops before any claim is attempted.
        DailyRewardManager drm = plugin.getDailyRewardManager();
        if (drm == null) {
            event.reply("The reward system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        // The claim result decides both the ephemeral reply and the DM, and the DM is sent whether
        // or not the claim succeeded.
        DailyRewardManager.ClaimResult result = drm.claim(discordId, ign);
        event.reply(result.message).setEphemeral(true).queue();

        event.getUser().openPrivateChannel().queue(dm -> {
            EmbedBuilder dmEmbed = EmbedConfig.of(plugin,
                    result.success ? "daily-reward" : "error",
                    result.success ? EmbedConfig.CYAN() : EmbedConfig.RED(),
                    EmbedConfig.msg(plugin, "daily-reward.title",
                            plugin.getServerName() + " | Daily Reward"));
            dmEmbed.setDescription(result.message);

            // These field values are fixed text and are not taken from the claim result.
            if (result.success) {
                dmEmbed.addField("Minecraft Account", ign, true)
                       .addField("Reward", "$1,000,000", true)
                       .addField("Next Claim", "Available in 12 hours", false);
            }

            dmEmbed.setFooter(serverName + " | Daily Rewards")
                   .setTimestamp(Instant.now());

            dm.sendMessageEmbeds(dmEmbed.build()).queue(
                    s -> { /* DM sent */ },
                    e -> plugin.getLogger().warning("[DailyRewardManager] Could not DM user: "
                            + event.getUser().getName()));
        });
    }

    /** /unlink — unlink from Discord side */
    private void handleUnlinkSlash(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();
        discordConfig.getString("server-name", plugin.getServerName());

        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("The link system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        // Checked up front so an unlinked user gets a plain reply instead of an unlink attempt.
        if (!lm.isLinkedByDiscord(discordId)) {
            event.reply("Your Discord account is not linked to any Minecraft account.")
                 .setEphemeral(true).queue();
            return;
        }

        LinkManager.UnlinkResult result = lm.handleDiscordUnlink(discordId);

        // withFooter sets an initial red color, which both branches below then override from
        // config: "unlink" on success and "error", defaulting to grey, on failure.
        EmbedBuilder embed = EmbedConfig.withFooter(plugin, "unlink", EmbedConfig.RED(),
                EmbedConfig.msg(plugin, "unlink.title",
                        plugin.getServerName() + " | Link Status"));
        if (result.success) {
            embed.setColor(EmbedConfig.color(plugin, "unlink", EmbedConfig.RED()));
            embed.setDescription(EmbedConfig.msg(plugin, "unlink.desc-success",
                    "Your Minecraft account has been successfully unlinked."));
            embed.addField(EmbedConfig.msg(plugin, "unlink.field-account", "Minecraft Account"),
                    result.playerName, true);
        } else {
            embed.setColor(EmbedConfig.color(plugin, "error", EmbedConfig.GREY()));
            embed.setDescription(result.message);
        }

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

}
