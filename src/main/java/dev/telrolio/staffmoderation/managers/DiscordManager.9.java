package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Turns Discord slash commands and embeds into calls to the plugin's managers. Replies are sent
 * through JDA and the work runs on the plugin scheduler.
 */
public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;

    /**
     * A point-in-time snapshot of CPU and RAM usage used to build the server stats embed.
     */
    public static final class SystemStats {
        public final double cpuLoadPercent; // negative = unavailable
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
            // A negative load means the value is unavailable and shows as "N/A". Otherwise one
            // decimal and a literal percent sign is used, so 12.345 becomes "12.3%".
            return cpuLoadPercent < 0 ? "N/A" : String.format("%.1f%%", cpuLoadPercent);
        }

        public String ramFormatted() {
            // Converts bytes to GiB by dividing by 1024³. For example, 3758096384 used of
            // 17179869184 total gives "3.50gb/16gb". The total is shown with no decimals.
            double usedGb = usedRamBytes / (1024.0 * 1024.0 * 1024.0);
            double totalGb = totalRamBytes / (1024.0 * 1024.0 * 1024.0);
            return String.format("%.2fgb/%.0fgb", usedGb, totalGb);
        }
    }

    /**
     * Builds the "📊 Server Stats" embed from a snapshot of live server data.
     */
    private EmbedBuilder buildServerStatsEmbed(
            double tps, double mspt, long pingMs,
            SystemStats systemStats,
            int playersOnline, int maxPlayers,
            String topMoney, String topKills, String topDeaths,
            String topPlaytime,
            String uptimeFormatted,
            String region,
            String hostingLabel
    ) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(EmbedConfig.color(plugin, "serverstats", new Color(52, 232, 235)));
        embed.setTitle(EmbedConfig.msg(plugin, "serverstats.title", "📊 Server Stats"));

        // Rounded to one decimal, so 19.96 becomes "20.0".
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-tps", "Tps"), String.format("%.1f", tps), true);
        // Rounded to a whole number, so 12.6 becomes "13".
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-mspt", "MSPT"), String.format("%.0f", mspt), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-latency", "Latency"), pingMs + "ms", true);

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-ram", "Ram"), systemStats.ramFormatted(), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-cpu", "CPU"), systemStats.cpuFormatted(), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-core", "Core"), systemStats.cpuCores + "vcore", true);

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-players", "Players Online"), playersOnline + "/" + maxPlayers, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-money", "Top Money Player"), topMoney, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-kills", "Top Kills Player"), topKills, true);

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-deaths", "Top Deaths Player"), topDeaths, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-uptime", "Server Uptime"), uptimeFormatted, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-playtime", "Top Playtime Player"), topPlaytime, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-region", "Region"), region, true);

        if (hostingLabel != null && !hostingLabel.isBlank()) {
            // A zero-width space is used as the field name so the hosting line shows with no
            // visible title. It is not inline, so it takes a full row. The field is skipped when
            // the label is null or blank.
            embed.addField("\u200B", hostingLabel, false);
        }

        embed.setFooter(EmbedConfig.msg(plugin, "serverstats.footer", "%server% | Live Stats"));
        embed.setTimestamp(Instant.now());
        return embed;
    }

    // ── Coinflip ─────────────────────────────────────────────────────────────────

    private void handleCoinflipSlash(SlashCommandInteractionEvent event) {
        CoinflipManager coinflip = plugin.getCoinflipManager();
        // Null when the command arrives without a subcommand, which is answered as an error.
        String sub = event.getSubcommandName();
        if (sub == null) {
            safeReplyError(event);
            return;
        }

        // These subcommands need the StaffModeration role. Only 'close'/'open'
        // stay usable while coinflip is disabled.
        Set<String> staffOnlySubcommands = Set.of("close", "open", "delete", "history");

        if (staffOnlySubcommands.contains(sub) && !hasStaffModerationRole(event.getMember())) {
            event.reply(EmbedConfig.msg(plugin, "ai-reply.no-permission", "❌ You need the **StaffModeration** role to use this command."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // Checked after the staff check, and 'close'/'open' skip it so staff can still reopen
        // coinflip while it is disabled.
        if (!sub.equals("close") && !sub.equals("open") && !coinflip.isEnabled()) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.disabled", "❌ Coinflip is currently closed."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        switch (sub) {
            case "balance" -> handleCoinflipBalance(event);
            case "create" -> handleCoinflipCreate(event);
            case "join" -> handleCoinflipJoin(event);
            case "list" -> handleCoinflipList(event);
            case "luck" -> handleCoinflipLuck(event);
            case "backup" -> handleCoinflipBackup(event);
            case "delete" -> handleCoinflipDelete(event);
            case "history" -> handleCoinflipHistory(event, 0);
            case "close" -> {
                coinflip.setEnabled(false);
                event.reply(EmbedConfig.msg(plugin, "coinflip.close-success", "✅ Coinflip is now **closed**."))
                        .setEphemeral(true)
                        .queue();
            }
            case "open" -> {
                coinflip.setEnabled(true);
                event.reply(EmbedConfig.msg(plugin, "coinflip.open-success", "✅ Coinflip is now **open**."))
                        .setEphemeral(true)
                        .queue();
            }
            default -> safeReplyError(event);
        }
    }

    /**
     * Accepts a blank value, a Discord mention, or an offline MC username and
     * resolves it to a UUID/name pair. Returns {@code null} when nothing valid
     * could be resolved (e.g. a mention for an unlinked Discord user, or a
     * username that's never been seen).
     */
    private ResolvedTarget resolveCoinflipTarget(String raw, String senderDiscordId) {
        // A null value is treated the same as blank.
        String value = raw == null ? "" : raw.trim();

        // Blank: default to the sender, only if their Discord is actually linked.
        if (value.isEmpty()) {
            UUID uuid = plugin.getLinkManager().getMcUuid(senderDiscordId);
            if (uuid == null) return null;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            // The offline player may have no cached name, so "Unknown" is shown instead of null.
            String name = offline.getName() != null ? offline.getName() : "Unknown";
            return new ResolvedTarget(uuid, name, senderDiscordId);
        }

        // Accepts only a value that is a mention and nothing else, in either the <@id> or <@!id>
        // form. Group 1 is the numeric Discord id.
        Matcher mention = Pattern.compile("^<@!?(\\d+)>$").matcher(value);
        if (mention.matches()) {
            String discordId = mention.group(1);
            UUID uuid = plugin.getLinkManager().getMcUuid(discordId);
            if (uuid == null) return null;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String name = offline.getName() != null ? offline.getName() : "Unknown";
            return new ResolvedTarget(uuid, name, discordId);
        }

        // Offline MC username lookup.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(value);
        // A name the server has no record of, with no cached name and no prior join, resolves to
        // nothing.
        if (offline.getName() == null && !offline.hasPlayedBefore()) return null;
        UUID uuid = offline.getUniqueId();
        // The result may be null when this Minecraft account has no linked Discord account.
        String discordId = plugin.getLinkManager().getDiscordId(uuid);
        // Uses the typed name when the server holds no cached name for the player.
        String name = offline.getName() != null ? offline.getName() : value;
        return new ResolvedTarget(uuid, name, discordId);
    }

    /**
     * The discordId can be null when the target was found by username and is not linked.
     */
    private record ResolvedTarget(UUID uuid, String name, String discordId) {}

    private void handleCoinflipBalance(SlashCommandInteractionEvent event) {
        String raw = event.getOption("player") != null ? event.getOption("player").getAsString() : "";
        // Acknowledges the interaction before the scheduled work runs, because Discord requires an
        // answer within a few seconds. Every later message goes through the hook.
        event.deferReply().queue();

        plugin.getScheduler().runGlobal(() -> {
            ResolvedTarget target = resolveCoinflipTarget(raw, event.getUser().getId());
            if (target == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            // The link and player lookup finishes on the global scheduler first. The economy query
            // then runs async so it doesn't hold up that thread.
            plugin.getScheduler().runAsync(() -> {
                EconomyHook economy = plugin.getEconomyHook();
                if (economy == null || !economy.isAvailable()) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.economy-unavailable",
                            "❌ The server's economy plugin isn't available right now.")).queue();
                    return;
                }
                double balance = economy.getBalance(Bukkit.getOfflinePlayer(target.uuid()));
                String balanceStr = EconomyHook.formatCompact(balance);
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(), EmbedConfig.msg(plugin, "coinflip.balance-title", "💰 Balance"));
                embed.setDescription(EmbedConfig.msg(plugin, "coinflip.balance-desc", "**%target%**'s balance: **%amount%**")
                        .replace("%target%", target.name())
                        .replace("%amount%", balanceStr));
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    private void handleCoinflipLuck(SlashCommandInteractionEvent event) {
        String raw = event.getOption("player") != null ? event.getOption("player").getAsString() : "";
        event.deferReply().queue();

        plugin.getScheduler().runGlobal(() -> {
            ResolvedTarget target = resolveCoinflipTarget(raw, event.getUser().getId());
            if (target == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            // Luck is looked up by player name, not by UUID.
            int luck = plugin.getCoinflipManager().getLuck(target.name());
            EmbedBuilder embed = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(), EmbedConfig.msg(plugin, "coinflip.luck-title", "🍀 Luck"));
            embed.setDescription(EmbedConfig.msg(plugin, "coinflip.luck-desc", "**%target%**'s luck: **%luck%%**")
                    .replace("%target%", target.name())
                    .replace("%luck%", String.valueOf(luck)));
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        });
    }

    private void handleCoinflipCreate(SlashCommandInteractionEvent event) {
        String rawAmount = event.getOption("amount").getAsString();
        double amount = CoinflipManager.parseAmount(rawAmount);
        CoinflipManager coinflip = plugin.getCoinflipManager();
        // A negative result from parseAmount means the text could not be parsed. It is rejected
        // before the minimum check so it is not reported as "below minimum".
        if (amount < 0) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.invalid-amount", "❌ That's not a valid amount. Try something like `1000`, `1k`, `2.5m`, `1b`, or `1t`."))
                    .setEphemeral(true).queue();
            return;
        }
        // All amount checks run before deferReply so their errors can still be ephemeral. Once a
        // reply is deferred, its visibility is fixed and follow-ups through the hook share it.
        if (amount < coinflip.minBet()) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.below-min", "❌ That's below the minimum bet of **%amount%**.")
                            .replace("%amount%", EconomyHook.formatCompact(coinflip.minBet())))
                    .setEphemeral(true).queue();
            return;
        }
        // A maxBet of zero or less means there is no upper limit.
        if (coinflip.maxBet() > 0 && amount > coinflip.maxBet()) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.above-max", "❌ That's above the maximum bet of **%amount%**.")
                            .replace("%amount%", EconomyHook.formatCompact(coinflip.maxBet())))
                    .setEphemeral(true).queue();
            return;
        }

        event.deferReply().queue();
        String senderId = event.getUser().getId();
        // The channel id is stored with the bet so later results can be posted back to the channel
        // it was created in.
        String channelId = event.getChannel().getId();

        plugin.getScheduler().runGlobal(() -> {
            UUID uuid = plugin.getLinkManager().getMcUuid(senderId);
            if (uuid == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            // Falls back to "Unknown" when the linked UUID has no cached name.
            final String playerName = name != null ? name : "Unknown";

            plugin.getScheduler().runAsync(() -> {
                CoinflipManager.CreateOutcome outcome = coinflip.createBet(uuid, playerName, senderId, amount, channelId);
                // Any result other than SUCCESS is reported as plain text, and no created embed is
                // sent.
                if (outcome.result != CoinflipManager.CreateResult.SUCCESS) {
                    event.getHook().sendMessage(coinflipCreateErrorMessage(outcome.result, coinflip)).queue();
                    return;
                }
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(), EmbedConfig.msg(plugin, "coinflip.create-success-title", "Coinflip Created"));
                embed.setDescription(EmbedConfig.msg(plugin, "coinflip.create-success-desc",
                                "**%target%** opened a coinflip for **%amount%**.\nID: `%id%`\nUse `/coinflip join` to fight it, or `/coinflip list` to see it.")
                        .replace("%target%", playerName)
                        .replace("%amount%", EconomyHook.formatCompact(amount))
                        .replace("%id%", outcome.cfId));
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    private String coinflipCreateErrorMessage(CoinflipManager.CreateResult result, CoinflipManager coinflip) {
        return switch (result) {
            case DISABLED -> EmbedConfig.msg(plugin, "coinflip.disabled", "❌ Coinflip is currently closed.");
            case DB_UNHEALTHY -> EmbedConfig.msg(plugin, "coinflip.db-unhealthy", "❌ Coinflip is temporarily unavailable — the database needs attention. Try again later or contact an admin.");
            case ECONOMY_UNAVAILABLE -> EmbedConfig.msg(plugin, "coinflip.economy-unavailable", "❌ The server's economy plugin isn't available right now.");
            case INSUFFICIENT_FUNDS -> EmbedConfig.msg(plugin, "coinflip.insufficient-funds", "❌ You don't have enough money for that bet.");
            case WITHDRAW_FAILED -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
            case DB_WRITE_FAILED -> EmbedConfig.msg(plugin, "coinflip.db-write-failed", "❌ Something went wrong saving your bet — you were **not** charged. Try again.");
            default -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
        };
    }

    private void handleCoinflipJoin(SlashCommandInteractionEvent event) {
        String rawTarget = event.getOption("user").getAsString();
        event.deferReply().queue();
        // Both callbacks reply through the deferred hook. Exactly one of them fires for each join
        // attempt.
        resolveAndJoinCoinflip(rawTarget, event.getUser().getId(), event.getChannel().getId(),
                embed -> event.getHook().sendMessageEmbeds(embed.build()).queue(),
                msg -> event.getHook().sendMessage(msg).queue());
    }

    /**
     * Resolves a bet by id or creator name and joins it, posting the flipping
     * embed only on a successful join. Exactly one of {@code onEmbed} or
     * {@code onMessage} is invoked.
     */
    private void resolveAndJoinCoinflip(String rawTarget, String joinerId, String channelId,
                                        Consumer<EmbedBuilder> onEmbed,
                                        Consumer<String> onMessage) {
        CoinflipManager coinflip = plugin.getCoinflipManager();
        String input = rawTarget == null ? "" : rawTarget.trim();

        plugin.getScheduler().runGlobal(() -> {
            UUID uuid = plugin.getLinkManager().getMcUuid(joinerId);
            if (uuid == null) {
                onMessage.accept(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first."));
                return;
            }
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            final String joinerName = name != null ? name : "Unknown";

            // Resolve the bet by id first, then by the resolved player, then by the raw name.
            CoinflipManager.OpenBetView open = coinflip.getOpenBet(input);
            if (open == null) {
                // A null sender id is passed because a blank or unresolved value must not default
                // to the joiner's own account here.
                ResolvedTarget target = resolveCoinflipTarget(input, null);
                if (target != null) {
                    open = coinflip.findOpenBetByPlayer(target.name());
                }
                if (open == null) {
                    // Falls back to the raw text for creators whose name could not be resolved
                    // through the offline-player lookup.
                    open = coinflip.findOpenBetByPlayer(input);
                }
            }
            if (open == null) {
                onMessage.accept(EmbedConfig.msg(plugin, "coinflip.bet-not-found", "❌ Couldn't find an open coinflip with that ID/player."));
                return;
            }
            // Copied into a final local so the async lambda can capture it, since open is
            // reassigned above.
            final CoinflipManager.OpenBetView bet = open;
            plugin.getScheduler().runAsync(() -> {
                // The bet can be taken or removed between the lookup and this call, so joinBet's
                // result is what counts. It may still report BET_NOT_FOUND.
                CoinflipManager.JoinOutcome outcome = coinflip.joinBet(bet.cfId, uuid, joinerName, joinerId);
                if (outcome.result != CoinflipManager.JoinResult.SUCCESS) {
                    onMessage.accept(coinflipJoinErrorMessage(outcome.result));
                    return;
                }
                postCoinflipFlip(bet, uuid, joinerName, joinerId, outcome.joinerWon, channelId, onEmbed);
            });
        });
    }

    private String coinflipJoinErrorMessage(CoinflipManager.JoinResult result) {
        return switch (result) {
            case DISABLED -> EmbedConfig.msg(plugin, "coinflip.disabled", "❌ Coinflip is currently closed.");
            case DB_UNHEALTHY -> EmbedConfig.msg(plugin, "coinflip.db-unhealthy", "❌ Coinflip is temporarily unavailable — the database needs attention. Try again later or contact an admin.");
            case ECONOMY_UNAVAILABLE -> EmbedConfig.msg(plugin, "coinflip.economy-unavailable", "❌ The server's economy plugin isn't available right now.");
            case BET_NOT_FOUND -> EmbedConfig.msg(plugin, "coinflip.bet-not-found", "❌ Couldn't find an open coinflip with that ID/player.");
            case CANNOT_JOIN_OWN_BET -> EmbedConfig.msg(plugin, "coinflip.cannot-join-own-bet", "❌ You can't join your own coinflip.");
            case INSUFFICIENT_FUNDS -> EmbedConfig.msg(plugin, "coinflip.insufficient-funds", "❌ You don't have enough money for that bet.");
            case WITHDRAW_FAILED -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
            default -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
        };
    }

    /** Shows the flipping embed, waits the flip delay, then posts the result (+ DMs). */
    private void postCoinflipFlip(CoinflipManager.OpenBetView bet, UUID joinerId, String joinerName,
                                  String joinerDiscordId, boolean joinerWon, String channelId,
                                  Consumer<EmbedBuilder> onEmbed) {
        CoinflipManager coinflip = plugin.getCoinflipManager();

        // Uses the fixed orange color, unlike the configurable coinflip color used for the other
        // coinflip embeds.
        EmbedBuilder flipping = EmbedConfig.withFooter(plugin, "coinflip", EmbedConfig.ORANGE(), EmbedConfig.msg(plugin, "coinflip.flipping-title", "🪙 Coinflip"));
        flipping.setDescription(EmbedConfig.msg(plugin, "coinflip.flipping-desc", "Flipping the coin..."));
        flipping.addField(EmbedConfig.msg(plugin, "coinflip.flipping-field-bet1", "%target%'s Bet").replace("%target%", bet.creatorName), EconomyHook.formatCompact(bet.amount), true);
        flipping.addField(EmbedConfig.msg(plugin, "coinflip.flipping-field-bet2", "%target%'s Bet").replace("%target%", joinerName), EconomyHook.formatCompact(bet.amount), true);
        // The flipping embed is sent right away through the caller's callback. The result comes
        // later as separate channel messages and DMs.
        onEmbed.accept(flipping);

        // The winner is already fixed by joinBet before this point. The delay only holds back the
        // announcement; it does not decide anything.
        final String winnerName = joinerWon ? joinerName : bet.creatorName;
        final String winnerDiscord = joinerWon ? joinerDiscordId : bet.creatorDiscordId;
        final String loserName = joinerWon ? bet.creatorName : joinerName;
        final String loserDiscord = joinerWon ? bet.creatorDiscordId : joinerDiscordId;
        // Both players stake the same amount, so the pot is twice one stake. For example, 1000
        // each makes a pot of 2000.
        final double pot = bet.amount * 2;

        plugin.getScheduler().runAsyncLater(() -> {
            // Both players staked bet.amount, so "your bet" and "enemy bet" are the same value for
            // both DMs.
            sendCoinflipResultDm(winnerDiscord, true, bet.amount, bet.amount, bet.cfId);
            sendCoinflipResultDm(loserDiscord, false, bet.amount, bet.amount, bet.cfId);
            postCoinflipChannelResult(channelId, winnerName, winnerDiscord, loserName, loserDiscord, bet.amount, pot);
            logCoinflipToWebhook(bet.cfId, winnerName, loserName, bet.amount, pot);
        }, coinflip.flipDelaySeconds() * 20L);
    }

    /** DMs a single user their coinflip outcome plus the bet ID backup info. */
    private void sendCoinflipResultDm(String discordId, boolean won, double yourBet, double enemyBet, String betId) {
        // A null id means that player has no linked Discord account, so no DM is sent.
        if (discordId == null) return;
        // Resolving the user, opening the DM channel and sending are three separate async steps. A
        // failure at any of them is only logged, and the other player's DM and the channel result
        // still go out.
        jda.retrieveUserById(discordId).queue(user ->
                user.openPrivateChannel().queue(channel -> {
                    EmbedBuilder dm = new EmbedBuilder();
                    dm.setColor(won ? EmbedConfig.GREEN() : EmbedConfig.RED());
                    dm.setTitle(EmbedConfig.msg(plugin, "coinflip.dm-title", "Coinflip"));
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-your-bet", "Your bet"), EconomyHook.formatCompact(yourBet), true);
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-enemy-bet", "Enemy Bet"), EconomyHook.formatCompact(enemyBet), true);
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-status", "Status"), won ? EmbedConfig.msg(plugin, "coinflip.dm-status-win", "Win") : EmbedConfig.msg(plugin, "coinflip.dm-status-lose", "Lose"), true);
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-id", "ID"), "`" + betId + "`", false);
                    dm.setDescription(EmbedConfig.msg(plugin, "coinflip.dm-note",
                                    "This ID is for backup — if you ever need it, `/coinflip backup id:%id%` refunds your bet (only works before someone joins).")
                            .replace("%id%", betId));
                    dm.setTimestamp(Instant.now());
                    // A successful send needs no action. A failure, such as closed DMs, is only
                    // logged.
                    channel.sendMessageEmbeds(dm.build()).queue(
                            ok -> {},
                            err -> plugin.getLogger().info("[CoinflipManager] Couldn't DM coinflip result to Discord user " + discordId + " (DMs likely closed).")
                    );
                }, err -> plugin.getLogger().info("[CoinflipManager] Couldn't open DM with Discord user " + discordId + " for coinflip result."))
        , err -> plugin.getLogger().info("[CoinflipManager] Couldn't resolve Discord user " + discordId + " for coinflip result DM."));
    }
}
