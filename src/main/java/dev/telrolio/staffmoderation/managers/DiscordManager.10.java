package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.emoji.Emoji;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.ModalInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.message.MessageReceivedEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.buttons.Button;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.text.TextInput;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.text.TextInputStyle;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.modals.Modal;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import dev.telrolio.staffmoderation.utils.WebhookUtil;

import java.awt.Color;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Bridges the Discord bot to the plugin. It handles coinflip commands, buttons and modals, the
 * tier-queue and Chat Code modals, and relayed announcements, and it posts results to channels and
 * the webhook.
 */
public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;
    private FileConfiguration discordConfig;

    /**
     * Chat Code state. A claim is accepted only while chatCodeActive is true and activeChatCode is
     * non-null.
     */
    private String activeChatCode = null;
    private boolean chatCodeActive = false;
    /**
     * Insertion order is kept, so winners stay in the order they claimed, which matches the order
     * of the slots.
     */
    private final Map<String, String> winners = new LinkedHashMap<>();
    /**
     * Holds lower-cased IGNs, so one player can claim only once per round whatever casing they
     * type.
     */
    private final Set<String> answeredIgNs = ConcurrentHashMap.newKeySet();

    private record ResolvedTarget(UUID uuid, String name, String discordId) {}

    /**
     * Posts a coinflip result embed to the given Discord channel.
     */
    private void postCoinflipChannelResult(String channelId, String winnerLabel, String winnerDiscordId,
                                           String loserLabel, String loserDiscordId, double amount, double total) {
        TextChannel chan = getChannel(channelId);
        if (chan == null) return;

        // A linked Discord ID is shown as a `<@id>` mention. Otherwise the plain label is shown.
        String winnerShown = winnerDiscordId != null ? "<@" + winnerDiscordId + ">" : winnerLabel;
        String loserShown = loserDiscordId != null ? "<@" + loserDiscordId + ">" : loserLabel;

        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "coinflip", EmbedConfig.GREEN(),
                EmbedConfig.msg(plugin, "coinflip.channel-result-title", "Coinflip"));
        eb.addField(EmbedConfig.msg(plugin, "coinflip.channel-result-field-winner", "Winner    Bet"),
                winnerShown + "    " + EconomyHook.formatCompact(amount), false);
        eb.addField(EmbedConfig.msg(plugin, "coinflip.channel-result-field-loser", "Lose"),
                loserShown + " - " + EconomyHook.formatCompact(amount), false);
        eb.addField(EmbedConfig.msg(plugin, "coinflip.channel-result-field-total", "Total Money"),
                EconomyHook.formatCompact(total), false);
        eb.setTimestamp(Instant.now());
        // Send failures are swallowed, so a missing permission or a deleted channel never surfaces
        // here.
        chan.sendMessageEmbeds(eb.build()).queue(
                success -> {}, failure -> {});
    }

    /**
     * Posts a coinflip result to a Discord webhook as an embed, if
     * the `cf-logs-webhook` URL is configured in discord.yml.
     */
    private void logCoinflipToWebhook(String requestId, String winnerLabel, String loserLabel,
                                      double amount, double total) {
        String webhookUrl = discordConfig.getString("cf-logs-webhook", "");
        // Skips posting when the URL is blank or still holds a `YOUR_` placeholder value.
        if (webhookUrl.isEmpty() || webhookUrl.startsWith("YOUR_")) return;
        // getRGB puts alpha in the top byte, but the embed colour must be plain 24-bit RGB. For
        // example, opaque (245,197,66) gives 0xFFF5C542, which becomes 0xF5C542 (16106818).
        int color = coinflipColor().getRGB() & 0xFFFFFF;
        // Names and the request ID are escaped as one string so quotes or backslashes in them
        // cannot break the JSON.
        String json = "{\"embeds\":[{"
                + "\"title\":\"Coinflip Settled\","
                + "\"description\":\"" + WebhookUtil.escapeJson("**" + winnerLabel + "** beat **" + loserLabel + "** \u2014 "
                + EconomyHook.formatCompact(amount) + " each, total "
                + EconomyHook.formatCompact(total) + " (`" + requestId + "`)") + "\","
                + "\"color\":" + color
                + "}]}";
        WebhookUtil.postJson(plugin, webhookUrl, json);
    }

    // ─── Shared coinflip config helpers ─────────────────────────────────────

    private Color coinflipColor() {
        return EmbedConfig.color(plugin, "coinflip", new Color(245, 197, 66));
    }

    // ─── /coinflip list ───────────────────────────────────────────────────────

    /**
     * Lists every open bet, newest first, in an "ID — target — amount" format,
     * with a button to fight one of them.
     */
    private void handleCoinflipList(SlashCommandInteractionEvent event) {
        CoinflipManager coinflipManager = plugin.getCoinflipManager();
        List<CoinflipManager.OpenBetView> bets = coinflipManager.listOpenBets();
        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(),
                EmbedConfig.msg(plugin, "coinflip.list-title", "\ud83d\udccb Open Coinflips"));
        if (bets.isEmpty()) {
            eb.setDescription(EmbedConfig.msg(plugin, "coinflip.list-empty", "No open coinflips right now."));
            event.replyEmbeds(eb.build()).queue();
            return;
        }
        // Sorts the list from listOpenBets in place, newest createdAt first.
        bets.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        StringBuilder desc = new StringBuilder();
        for (CoinflipManager.OpenBetView bet : bets) {
            desc.append(EmbedConfig.msg(plugin, "coinflip.list-entry", "`%id%` \u2014 **%target%** \u2014 %amount%")
                            .replace("%id%", bet.cfId)
                            .replace("%target%", bet.creatorName)
                            .replace("%amount%", EconomyHook.formatCompact(bet.amount)))
                    .append('\n');
        }
        eb.setDescription(desc.toString());
        // The zero-width space stands in for the field name, so only the help text shows.
        eb.addField("\u200b", EmbedConfig.msg(plugin, "coinflip.list-button-help",
                "Type the coinflip ID, an @mention, or an IGN to fight that bet."), false);
        ActionRow row = ActionRow.of(
                Button.success("coinflip_fight",
                        EmbedConfig.msg(plugin, "coinflip.list-button-fight", "Fight")));
        event.replyEmbeds(eb.build()).addComponents(row).queue();
    }

    // ─── /coinflip backup / delete ──────────────────────────────────────────

    /**
     * Non-staff self-service: cancels the caller's own open bet by refunding
     * their balance. The caller's Discord account must be linked to the
     * Minecraft account that owns the bet.
     */
    private void handleCoinflipBackup(SlashCommandInteractionEvent event) {
        String cfId = event.getOption("id").getAsString().trim();
        // Acknowledges within Discord's reply window before the slower link and database work. The
        // result is visible only to the caller.
        event.deferReply().setEphemeral(true).queue();
        String discordUserId = event.getUser().getId();
        // The link lookup runs on the global scheduler, and the bet lookup and refund then run
        // async. An unlinked caller never reaches the database.
        plugin.getScheduler().runGlobal(() -> {
            UUID mcUuid = plugin.getLinkManager().getMcUuid(discordUserId);
            if (mcUuid == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "\u274c Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            plugin.getScheduler().runAsync(() -> {
                CoinflipManager coinflipManager = plugin.getCoinflipManager();
                CoinflipManager.OpenBetView bet = coinflipManager.getOpenBet(cfId);
                if (bet == null) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.backup-not-found",
                            "\u274c No open bet found with that ID \u2014 it may have already been joined or cancelled.")).queue();
                    return;
                }
                // Only the creator's Minecraft UUID may cancel through this path. Staff use
                // /coinflip delete instead.
                if (!bet.creatorUuid.equals(mcUuid)) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.backup-not-yours",
                            "\u274c That coinflip isn't yours to cancel.")).queue();
                    return;
                }
                // Read before the refund, so the success message reports the amount seen at
                // lookup.
                double refund = bet.amount;
                // A false result ends the command without a success message or webhook log.
                if (!coinflipManager.refundOpenBet(cfId)) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-failed",
                            "\u274c Couldn't refund that bet \u2014 check the console.")).queue();
                    return;
                }
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.backup-success",
                        "\u2705 Your bet on `%id%` was cancelled and **%amount%** was refunded.")
                        .replace("%id%", cfId)
                        .replace("%amount%", EconomyHook.formatCompact(refund))).queue();
            });
        });
    }

    /**
     * Cancels any open bet (by ID, or by the player's name) and refunds the
     * creator, DMing them if their Discord account is known.
     */
    private void handleCoinflipDelete(SlashCommandInteractionEvent event) {
        String target = event.getOption("target").getAsString().trim();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            CoinflipManager coinflipManager = plugin.getCoinflipManager();
            // Lookup order is an exact coinflip ID first, then the name of a resolved mention or
            // IGN, then the raw text as a player name.
            CoinflipManager.OpenBetView bet = coinflipManager.getOpenBet(target);
            if (bet == null) {
                ResolvedTarget resolved = resolveCoinflipTarget(target, null);
                if (resolved != null) bet = coinflipManager.findOpenBetByPlayer(resolved.name());
                if (bet == null) bet = coinflipManager.findOpenBetByPlayer(target);
            }
            if (bet == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-not-found",
                        "\u274c No open coinflip found for that ID/player.")).queue();
                return;
            }
            // The lambda needs an effectively final copy because bet is reassigned above.
            final CoinflipManager.OpenBetView finalBet = bet;
            plugin.getScheduler().runAsync(() -> {
                double refund = finalBet.amount;
                String resolvedCfId = finalBet.cfId;
                String creatorName = finalBet.creatorName;
                String creatorDiscordId = finalBet.creatorDiscordId;
                if (!coinflipManager.refundOpenBet(resolvedCfId)) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-failed",
                            "\u274c Couldn't refund that bet \u2014 check the console.")).queue();
                    return;
                }
                // The DM is best effort. Every failure (unknown user, closed DMs) is ignored, and
                // the staff reply is still sent.
                if (creatorDiscordId != null) {
                    final String cfId = resolvedCfId;
                    final double refundCopy = refund;
                    jda.retrieveUserById(creatorDiscordId).queue(
                            user -> user.openPrivateChannel().queue(dm -> {
                                EmbedBuilder eb = new EmbedBuilder();
                                eb.setColor(EmbedConfig.GREEN());
                                eb.setTitle(EmbedConfig.msg(plugin, "coinflip.dm-title", "Coinflip"));
                                eb.setDescription(EmbedConfig.msg(plugin, "coinflip.backup-success",
                                        "\u2705 Your bet on `%id%` was cancelled and **%amount%** was refunded.")
                                        .replace("%id%", cfId)
                                        .replace("%amount%", EconomyHook.formatCompact(refundCopy)));
                                dm.sendMessageEmbeds(eb.build()).queue(success -> {}, failure -> {});
                            }, failure -> {}), failure -> {});
                }
                // The webhook has no winner for a staff cancel, so the label marks it. Amount and
                // total are both the single refund.
                logCoinflipToWebhook(resolvedCfId, "(cancelled by staff)", creatorName, refund, refund);
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-success",
                        "\u2705 Deleted coinflip `%id%` and refunded **%amount%** to **%target%**.")
                        .replace("%id%", resolvedCfId)
                        .replace("%amount%", EconomyHook.formatCompact(refund))
                        .replace("%target%", creatorName)).queue();
            });
        });
    }

    // ─── /coinflip history ────────────────────────────────────────────────────

    private void handleCoinflipHistory(SlashCommandInteractionEvent event, int initialPage) {
        // The reply is deferred because counting and loading history hits the database off the
        // main thread.
        event.deferReply().queue();
        plugin.getScheduler().runAsync(() -> {
            EmbedBuilder embed = buildCoinflipHistoryEmbed(initialPage);
            int totalPages = coinflipHistoryTotalPages();
            event.getHook().sendMessageEmbeds(embed.build())
                    .addComponents(buildCoinflipHistoryButtons(initialPage, totalPages))
                    .queue();
        });
    }

    /**
     * Pages are counted with double division and rounded up, with a minimum of one. For example,
     * 23 rows at 10 per page give 3 pages, and 0 rows give 1.
     */
    private int coinflipHistoryTotalPages() {
        CoinflipManager cm = plugin.getCoinflipManager();
        long total = cm.getDatabase().countHistory();
        return Math.max(1, (int) Math.ceil((double) total / cm.historyPageSize()));
    }

    private EmbedBuilder buildCoinflipHistoryEmbed(int page) {
        CoinflipManager cm = plugin.getCoinflipManager();
        int perPage = cm.historyPageSize();
        List<CoinflipDatabaseManager.HistoryEntry> entries =
                cm.getDatabase().loadHistoryPage(perPage, page * perPage);
        int totalPages = coinflipHistoryTotalPages();

        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(),
                EmbedConfig.msg(plugin, "coinflip.history-title", "\ud83d\udcdc Coinflip History"));
        if (entries.isEmpty()) {
            eb.setDescription(EmbedConfig.msg(plugin, "coinflip.history-empty", "No coinflip history yet."));
        } else {
            StringBuilder desc = new StringBuilder();
            for (CoinflipDatabaseManager.HistoryEntry entry : entries) {
                desc.append(EmbedConfig.msg(plugin, "coinflip.history-entry", "`%id%` \u2014 **%winner%** beat **%loser%** \u2014 %total%")
                                .replace("%id%", entry.cfId)
                                .replace("%winner%", entry.winnerName)
                                .replace("%loser%", entry.loserName)
                                .replace("%total%", EconomyHook.formatCompact(entry.total)))
                        .append('\n');
            }
            eb.setDescription(desc.toString());
        }
        eb.setFooter(EmbedConfig.msg(plugin, "coinflip.history-footer", "Page %page%/%pages%")
                .replace("%page%", String.valueOf(page + 1))
                .replace("%pages%", String.valueOf(totalPages)));
        return eb;
    }

    private ActionRow buildCoinflipHistoryButtons(int page, int totalPages) {
        // Each button ID has the form `cfhistory:<action>:<page>` and carries the page being
        // viewed. The actions differ, so the IDs stay unique within the message. All four buttons
        // are always present, even on the first and last page.
        return ActionRow.of(
                Button.secondary("cfhistory:first:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-first", "First")),
                Button.secondary("cfhistory:prev:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-prev", "Prev")),
                Button.secondary("cfhistory:next:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-next", "Next")),
                Button.secondary("cfhistory:last:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-last", "Last")));
    }

    private void handleCoinflipHistoryButton(ButtonInteractionEvent event, String customId) {
        String[] parts = customId.split(":");
        // Expects exactly three colon-separated parts. Anything else, or a non-numeric page, gets
        // an error reply.
        if (parts.length != 3) { safeReplyError(event); return; }
        String action = parts[1];
        int currentPage;
        try { currentPage = Integer.parseInt(parts[2]); } catch (NumberFormatException e) { safeReplyError(event); return; }

        // Acknowledges as an edit, so the same message is updated in place rather than a new reply
        // being posted.
        event.deferEdit().queue();
        plugin.getScheduler().runAsync(() -> {
            // The count is taken again on each click, so "next" and "last" clamp to the current
            // history size. For example, with 3 pages, "next" on page 2 stays on 2.
            int totalPages = coinflipHistoryTotalPages();
            int targetPage = switch (action) {
                case "first" -> 0;
                case "prev" -> Math.max(0, currentPage - 1);
                case "next" -> Math.min(totalPages - 1, currentPage + 1);
                case "last" -> totalPages - 1;
                // An unknown action re-renders the current page.
                default -> currentPage;
            };
            EmbedBuilder embed = buildCoinflipHistoryEmbed(targetPage);
            event.getHook().editOriginalEmbeds(embed.build())
                    .setComponents(buildCoinflipHistoryButtons(targetPage, totalPages))
                    .queue();
        });
    }

    private void handleCoinflipFightButton(ButtonInteractionEvent event) {
        // Input is limited to 1–32 characters.
        TextInput input = TextInput.create("cf_target", "Coinflip ID, @mention, or IGN", TextInputStyle.SHORT)
                .setPlaceholder("e.g. 247hds2, @Player, or SampleUser")
                .setMinLength(1).setMaxLength(32).setRequired(true)
                .build();
        Modal modal = Modal.create("coinflip_fight_modal", "Fight a Coinflip")
                .addComponents(ActionRow.of(input))
                .build();
        // The modal must be the first response to the click. If it cannot be shown, an error reply
        // is attempted instead.
        event.replyModal(modal).queue(success -> {}, failure -> safeReplyError(event));
    }

    private void handleCoinflipFightModal(ModalInteractionEvent event) {
        String targetRaw = event.getValue("cf_target").getAsString();
        // Deferred because resolving the target and joining the bet may take longer than Discord's
        // reply window.
        event.deferReply().setEphemeral(true).queue();
        String discordUserId = event.getUser().getId();
        String channelId = event.getChannel().getId();
        resolveAndJoinCoinflip(targetRaw, discordUserId, channelId,
                embed -> event.getHook().sendMessageEmbeds(embed.build()).queue(),
                text -> event.getHook().sendMessage(text).queue());
    }

    private void handleTierQueueModal(ModalInteractionEvent event) {
        String input = event.getValue("player_name").getAsString().trim();
        // Only online players resolve, so queueing from Discord needs the player to be on the
        // server.
        Player p = Bukkit.getPlayer(input);

        if (p == null) {
            event.reply("Player **" + input + "** is not online. Join the server first and use `/tiertest queue` in-game.")
                    .setEphemeral(true).queue();
            return;
        }

        TierManager tm = plugin.getTierManager();
        if (tm.isInQueue(p)) {
            event.reply("**" + input + "** is already in the queue.").setEphemeral(true).queue();
            return;
        }
        if (tm.isBeingTested(p)) {
            event.reply("**" + input + "** is currently being tested.").setEphemeral(true).queue();
            return;
        }

        // The Discord ID is recorded before the player enters the queue, so it is already set when
        // the queue entry exists.
        tm.setQueueDiscordId(p.getUniqueId(), event.getUser().getId());
        tm.addToQueue(p);
        // The in-game notice runs on the player's own scheduler rather than on the Discord thread.
        plugin.getScheduler().runAtEntity(p, () ->
                p.sendMessage(plugin.getMessageManager().color(
                        "&#34e8eb&l\u2756 &7You were added to the tier queue via Discord by &f"
                                + event.getUser().getName() + "&7.")));

        event.reply("**" + input + "** has been added to the tier test queue.")
                .setEphemeral(true).queue();
    }

    private void handleChatCodeModal(ModalInteractionEvent event) {
        if (!chatCodeActive || activeChatCode == null) {
            event.reply("There is no active Chat Code event right now.").setEphemeral(true).queue();
            return;
        }
        // A round has at most 10 winners.
        if (winners.size() >= 10) {
            event.reply("All slots are already taken.").setEphemeral(true).queue();
            return;
        }

        String ign = event.getValue("ign_input").getAsString().trim();
        if (answeredIgNs.contains(ign.toLowerCase())) {
            event.reply("**" + ign + "** has already claimed a reward this round.")
                    .setEphemeral(true).queue();
            return;
        }
        if (Bukkit.getPlayer(ign) == null) {
            event.reply("**" + ign + "** is not online on the server right now.")
                    .setEphemeral(true).queue();
            return;
        }

        // The IGN is marked as claimed before the reward is rolled and granted.
        answeredIgNs.add(ign.toLowerCase());
        String reward = rollReward();
        winners.put(ign, reward);

        // The reward is granted on the global scheduler, not on the Discord thread.
        plugin.getScheduler().runGlobal(() -> giveReward(ign, reward));

        String channelId = discordConfig.getString("chatcode-channel-id", "");
        // The channel is looked up only when the bot exists and a channel ID is configured.
        // Otherwise the slots embed is not updated.
        TextChannel chan = (jda != null && !channelId.isEmpty()) ? getChannel(channelId) : null;

        if (chan != null) updateSlotsEmbed(chan);

        event.reply("Your reward is **" + reward + "**").setEphemeral(true).queue();

        // The round is ended here only when the 10th slot fills and the channel resolved.
        if (winners.size() >= 10 && chan != null) {
            endChatCode(chan);
        }
    }

    private void sendAnnounceEmbed(MessageReceivedEvent event, String rawMessage) {
        String channelIdStr = discordConfig.getString("announce-channel-id", "");

        // Rejects a blank ID and the literal placeholder value.
        if (channelIdStr.isEmpty() || channelIdStr.equals("YOUR_CHANNEL_ID_HERE")) {
            event.getChannel().sendMessage("\u26a0\ufe0f `announce-channel-id` is not set in discord.yml!").queue();
            return;
        }

        // Refuses unless the bot is fully connected, so the staff member gets a clear message
        // instead of a silent failure.
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            event.getChannel().sendMessage("\u26a0\ufe0f Bot is not connected. Check `bot-token` in discord.yml.").queue();
            return;
        }

        String serverName = discordConfig.getString("server-name", plugin.getServerName());
        String logoUrl = discordConfig.getString("status-settings.server-logo-url", "");
        String footerText = discordConfig.getString("status-settings.footer-text", serverName);
        String sender = event.getAuthor().getName();

        EmbedBuilder eb = EmbedConfig.of(plugin, "announce", EmbedConfig.BLUE(),
                EmbedConfig.msg(plugin, "announce.title", plugin.getServerName() + " | Announcement"));
        eb.setDescription(rawMessage);
        eb.setFooter("Announced by: " + sender, event.getAuthor().getAvatarUrl());
        // The thumbnail is set only when the configured logo URL passes validation.
        if (isValidUrl(logoUrl)) eb.setThumbnail(logoUrl);
        eb.setTimestamp(Instant.now());

        TextChannel targetChannel = getChannel(channelIdStr);
        if (targetChannel != null) {
            targetChannel.sendMessageEmbeds(eb.build()).queue(
                    s -> {
                        // The check-mark reaction and the in-game broadcast happen only after
                        // Discord accepts the embed.
                        event.getMessage().addReaction(Emoji.fromUnicode("\u2705")).queue();
                        // Broadcast the announcement in-game as well
                        plugin.getScheduler().runGlobal(() -> Bukkit.broadcastMessage(plugin.getMessageManager().color(
                                "&#34e8eb&l\u00bb ANNOUNCEMENT \u00ab\n&f" + rawMessage + "\n&8- Announced by Discord staff: &7" + sender)));
                    },
                    f -> event.getChannel().sendMessage("\u274c Failed to send: " + f.getMessage()).queue()
            );
        } else {
            // The ID is given but the channel is not in the bot's cache, so a checklist of likely
            // causes is posted back in the source channel.
            event.getChannel().sendMessage(
                    "\u26a0\ufe0f Channel ID `" + channelIdStr + "` not found in bot cache. Check that:\n" +
                            "1. Bot is in the correct server\n" +
                            "2. Bot has `View Channel` permission in that channel\n" +
                            "3. The channel ID in discord.yml is correct"
            ).queue();
        }
    }
}
