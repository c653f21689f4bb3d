package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Activity;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.Command;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.OptionMapping;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.buttons.Button;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;
import dev.telrolio.staffmoderation.utils.AIHelper;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;

    private SchedulerAdapter.SchedulerTask statusTask;
    private SchedulerAdapter.SchedulerTask chatCodeTask;
    private FileConfiguration discordConfig;
    private static final SecureRandom RANDOM = new SecureRandom();

    private String  activeChatCode  = null;
    private boolean chatCodeActive  = false;
    private final Map<String, String> winners = new LinkedHashMap<>();
    private final Set<String> answeredIgNs = ConcurrentHashMap.newKeySet();
    private SchedulerAdapter.SchedulerTask chatCodeEndTask;

    // Tracks the Discord message ID + channel of the active Chat Code embed so
    // we can edit it in real-time as winners are added.
    private String chatCodeMessageId = null;
    private String chatCodeChannelId = null;

    private static final String[] KEY_TYPES   = {"Common", "Crimson", "Amethyst", "Prime"};
    private static final int[]    KEY_WEIGHTS  = { 70,      40,            25,         10  };
    private static final int[]    MONEY_OPTIONS = { 10_000, 25_000, 50_000, 100_000, 200_000, 300_000 };
    private static final int[]    MONEY_WEIGHTS = { 70,     60,     50,     30,       15,       5     };

    /**
     * Joins names with ", ": [a, b, c] gives "a, b, c". An empty list gives "".
     */
    private String summarizeCommandNames(List<Command> commands) {
        StringBuilder builder = new StringBuilder();
        for (Command command : commands) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(command.getName());
        }
        return builder.toString();
    }

    private int statusTick = 0; // cycles between player count / AI credits
    /**
     * Runs every 1200 ticks (about 60 seconds), starting at once. statusTick is incremented before
     * the check, so credits first show on the 5th run.
     */
    private void startStatusUpdater() {
        statusTask = plugin.getScheduler().runAsyncTimer(() -> {
            if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
            statusTick++;
            // Every 5 ticks (~5 min), fetch AI credits to show in bot status.
            boolean showCredits = (statusTick % 5 == 0)
                && plugin.getAiHelper() != null
                && plugin.getAiHelper().isEnabled();
            if (showCredits) {
                plugin.getAiHelper().fetchCreditStatus().thenAccept(balance -> {
                    String creditText = AIHelper.formatCreditStatusShort(balance);
                    // The credit callback runs later on another thread, so connection is checked
                    // again before using the text.
                    if (creditText != null && jda.getStatus() == JDA.Status.CONNECTED) {
                        jda.getPresence().setActivity(Activity.watching(creditText));
                    } else {
                        // Fall back to player count if credit fetch fails
                        int online = org.bukkit.Bukkit.getOnlinePlayers().size();
                        jda.getPresence().setActivity(
                            Activity.playing("Watching | " + online + " Players")
                        );
                    }
                });
            } else {
                int online = org.bukkit.Bukkit.getOnlinePlayers().size();
                jda.getPresence().setActivity(
                    Activity.playing("Watching | " + online + " Players")
                );
            }
        }, 0L, 1200L);
    }
    /**
     * The first round fires 6000 ticks after start, not immediately. A tick is skipped while a
     * round is still open.
     */
    private void startChatCodeScheduler() {
        // Fire every 5 minutes (6000 ticks, 20 ticks per second)
        chatCodeTask = plugin.getScheduler().runAsyncTimer(() -> {
            if (!chatCodeActive) fireChatCode();
        }, 6000L, 6000L);

        // Prune stale entries from the AI cooldown map every hour.
        plugin.getScheduler().runAsyncTimer(this::pruneCooldownMap, 72000L, 72000L);
    }
    public void forceChatCode() { plugin.getScheduler().runAsync(this::fireChatCode); }
    /**
     * Starts a new round even if one is running: the winner map and answered set are cleared, and
     * the code is replaced.
     */
    private void fireChatCode() {
        String channelId = discordConfig.getString("chatcode-channel-id", "");
        // The template placeholder is treated the same as an empty ID, and nothing is sent.
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        // Round state is set before the embed is sent, because the send and its message-ID
        // callback complete later.
        activeChatCode = generateCode();
        chatCodeActive = true;
        winners.clear();
        answeredIgNs.clear();
        chatCodeChannelId = channelId;

        // Double bars are Discord spoiler markup, so the code stays hidden until clicked.
        String codeSpoiler = "||" + activeChatCode + "||";

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "chat-code", EmbedConfig.PURPLE(), plugin.getServerName() + " | Chat Code Event");
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"),
                    EmbedConfig.msg(plugin, "chat-code.status-open", "Open"), true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-code", "Code"), codeSpoiler, true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-slots", "Slots Left"), String.valueOf(10), false);
        em.setTimestamp(Instant.now());

        channel.sendMessageEmbeds(em.build())
            .addActionRow(Button.primary("chatcode_answer", "Answer"))
            .queue(msg -> chatCodeMessageId = msg.getId());

        // Cancels the previous round's timer. Otherwise that timer would see chatCodeActive still
        // true and end this new round early.
        if (chatCodeEndTask != null) chatCodeEndTask.cancel();
        // 20 ticks * 60 = 1200 ticks, so the round closes after about 60 seconds.
        chatCodeEndTask = plugin.getScheduler().runAsyncLater(() -> {
            if (chatCodeActive) endChatCode(channel);
        }, 20L * 60);
    }

    /**
     * Posts a separate result message instead of editing the open-round embed.
     */
    private void endChatCode(TextChannel channel) {
        chatCodeActive = false;
        activeChatCode = null;

        if (winners.isEmpty()) {
            EmbedBuilder em = EmbedConfig.withFooter(
                plugin, "chat-code", EmbedConfig.GREY(), plugin.getServerName() + " | Chat Code Event");
            em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"), EmbedConfig.msg(plugin, "chat-code.status-ended", "Ended"), false);
            em.addField(EmbedConfig.msg(plugin, "chat-code.field-winners", "Winners"), EmbedConfig.msg(plugin, "chat-code.no-winners", "No winners this round."), false);
            em.setTimestamp(Instant.now());
            channel.sendMessageEmbeds(em.build()).queue();
            return;
        }

        StringBuilder winnersText = new StringBuilder();
        // The map keeps insertion order, so winners are listed in the order they were recorded.
        // trim() removes the final newline.
        for (Map.Entry<String, String> entry : winners.entrySet())
            winnersText.append("- ").append(entry.getKey()).append(" - ").append(entry.getValue()).append("\n");

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "chat-code", EmbedConfig.PURPLE(), plugin.getServerName() + " | Chat Code Event");
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"), EmbedConfig.msg(plugin, "chat-code.status-ended", "Ended"), true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-winners", "Winner | Prize"), winnersText.toString().trim(), false);
        em.setTimestamp(Instant.now());
        channel.sendMessageEmbeds(em.build()).queue();
    }

    /**
     * Slots left is 10 minus the current winner count: 3 winners shows 7.
     */
    private void updateSlotsEmbed(TextChannel channel) {
        if (chatCodeMessageId == null) return;
        int slotsLeft = 10 - winners.size();
        String codeSpoiler = "||" + activeChatCode + "||";

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "chat-code", EmbedConfig.PURPLE(), plugin.getServerName() + " | Chat Code Event");
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"), EmbedConfig.msg(plugin, "chat-code.status-open", "Open"), true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-code", "Code"), codeSpoiler, true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-slots", "Slots Left"), String.valueOf(slotsLeft), false);
        em.setTimestamp(Instant.now());

        channel.editMessageEmbedsById(chatCodeMessageId, em.build()).queue();
    }

    private String generateCode() {
        final String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Even odds of a key or money. Key results always end in " Key", which giveReward relies on to
     * tell the two kinds apart.
     */
    private String rollReward() {
        if (RANDOM.nextBoolean()) return rollKey() + " Key";
        return formatMoney(rollMoney());
    }

    /**
     * Weighted pick over a total of 70+40+25+10 = 145. A pick in [0,145) returns the first type
     * whose running sum exceeds it; for example pick 115 passes 70 and 110 and stops at 135,
     * giving "Amethyst". Odds are 70/145 for Common down to 10/145 for Prime.
     */
    private String rollKey() {
        int totalWeight = 0; for (int w : KEY_WEIGHTS) totalWeight += w;
        int pick = RANDOM.nextInt(totalWeight), cumulative = 0;
        for (int i = 0; i < KEY_TYPES.length; i++) {
            cumulative += KEY_WEIGHTS[i];
            if (pick < cumulative) return KEY_TYPES[i];
        }
        // Reached only if the weights sum to zero or less; with the positive weights above the
        // loop always returns first.
        return "Common";
    }

    /**
     * Same cumulative scheme as rollKey over a total of 230. For example pick 200 passes 70, 130
     * and 180 and stops at 210, giving 100_000. 300_000 comes up 5 times in 230.
     */
    private int rollMoney() {
        int totalWeight = 0; for (int w : MONEY_WEIGHTS) totalWeight += w;
        int pick = RANDOM.nextInt(totalWeight), cumulative = 0;
        for (int i = 0; i < MONEY_OPTIONS.length; i++) {
            cumulative += MONEY_WEIGHTS[i];
            if (pick < cumulative) return MONEY_OPTIONS[i];
        }
        return 10_000;
    }

    /**
     * Integer division truncates: 25_000 gives "25k Money", and 1_500_000 would give "1M Money".
     * Every value in MONEY_OPTIONS is a multiple of 1_000, so those format exactly.
     */
    private String formatMoney(int amount) {
        if (amount >= 1_000_000) return (amount / 1_000_000) + "M Money";
        if (amount >= 1_000)     return (amount / 1_000)     + "k Money";
        return amount + " Money";
    }
    /**
     * Rebuilds the numeric amount from the formatted string: "25k Money" becomes "25", then
     * "25000". Changing formatMoney's suffixes or rounding changes what is paid. The work runs on
     * the global scheduler, not on the calling thread.
     */
    private void giveReward(String mcUsername, String reward) {
        plugin.getScheduler().runGlobal(() -> {
            boolean isKey = reward.endsWith("Key");
            String keyType = isKey ? reward.replace(" Key", "") : "";
            String amount  = !isKey ? reward
                    .replace(" Money", "").replace("k", "000").replace("M", "000000") : "";

            List<String> cmds = isKey
                ? discordConfig.getStringList("chat-code.reward-commands.key")
                : discordConfig.getStringList("chat-code.reward-commands.money");

            // An empty or missing command list in the config falls back to one built-in command
            // per reward kind.
            if (cmds == null || cmds.isEmpty()) {
                cmds = isKey
                    ? List.of("crate givekey %player% %key_type% 1")
                    : List.of("eco give %player% %amount%");
            }

            for (String cmd : cmds) {
                String resolved = cmd
                    .replace("%player%", mcUsername)
                    .replace("%reward%", reward)
                    .replace("%key_type%", keyType)
                    .replace("%amount%", amount);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
            }

            // Reward commands are dispatched even when the winner is offline. Only the chat notice
            // needs an online player.
            Player target = Bukkit.getPlayer(mcUsername);
            if (target != null) {
                String winMsg = discordConfig.getString("chat-code.win-message",
                    "&#b434eb&l[Event] &7Your reward is &f%reward%&7. Claimed via Discord Chat Code!");
                target.sendMessage(plugin.getMessageManager().color(winMsg
                        .replace("%player%", mcUsername)
                        .replace("%reward%", reward)
                        .replace("%key_type%", keyType)
                        .replace("%amount%", amount)));
            }
        });
    }

    public void sendSSAlert(String playerName, String staffName) {
        String channelId = discordConfig.getString("ss-alert-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "screenshare", EmbedConfig.PURPLE(), plugin.getServerName() + " | SS Alert");
        em.setDescription(EmbedConfig.msg(plugin, "screenshare.desc-disconnect",
            "**%player%** left the server while under screenshare.").replace("%player%", playerName));
        em.addField(EmbedConfig.msg(plugin, "screenshare.field-player", "Player"), playerName, true);
        em.addField(EmbedConfig.msg(plugin, "screenshare.field-staff", "Staff"), staffName != null ? staffName : "Unknown", true);
        em.addField(EmbedConfig.msg(plugin, "screenshare.field-status", "Status"), EmbedConfig.msg(plugin, "screenshare.status-text", "Player disconnected during inspection"), false);
        em.setThumbnail("https://api.mineatar.io/body/" + playerName + "?scale=4");

        channel.sendMessageEmbeds(em.build()).queue();
    }

    public void sendStartTestingEmbed(String testerName, String subjectName, String server) {
        String channelId = discordConfig.getString("tier-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "tier", EmbedConfig.BLUE(), plugin.getServerName() + " | Tier System");
        em.setDescription(EmbedConfig.msg(plugin, "tier.desc-start",
            "**%tester%** is now testing **%subject%** on %server%.")
            .replace("%tester%", testerName).replace("%subject%", subjectName)
            .replace("%server%", server != null ? server : ""));
        em.addField(EmbedConfig.msg(plugin, "tier.field-tester", "Online Tester"), testerName, true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-mode",   "Mode"),         "SwordPvP", true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-subject","Player Being Tested"), subjectName, false);
        em.addField(EmbedConfig.msg(plugin, "tier.field-info",   "Info"),
            EmbedConfig.msg(plugin, "tier.info-text", "Join now on the server and queue for the test"), false);
        em.setThumbnail("https://api.mineatar.io/body/" + testerName + "?scale=4");

        channel.sendMessageEmbeds(em.build())
            .addActionRow(Button.primary("tier_join_queue", "Join Queue"))
            .queue();
    }

    private void handleTierStartSlash(SlashCommandInteractionEvent event) {
        var tm = plugin.getTierManager();
        if (tm == null) {
            event.reply("The tier system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        String tierChannelId = discordConfig.getString("tier-channel-id", "");
        if (tierChannelId.isEmpty() || tierChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
            event.reply("`tier-channel-id` is not set in discord.yml!").setEphemeral(true).queue();
            return;
        }
        TextChannel tierChannel = getChannel(tierChannelId);
        if (tierChannel == null) {
            event.reply("Tier Test channel not found. Check `tier-channel-id` in discord.yml.").setEphemeral(true).queue();
            return;
        }

        var linkManager = plugin.getLinkManager();
        String discordId = event.getUser().getId();
        if (linkManager == null || !linkManager.isLinkedByDiscord(discordId)) {
            event.reply("You need to link your Minecraft account first. Use `/link` before starting a Tier Test.")
                .setEphemeral(true).queue();
            return;
        }

        // If the server has no name for the linked UUID, the tester's Discord username is used
        // instead.
        java.util.UUID linkedUuid = linkManager.getMcUuid(discordId);
        String testerName = Bukkit.getOfflinePlayer(linkedUuid).getName();
        if (testerName == null) testerName = event.getUser().getName();

        // Optional max slots override
        OptionMapping maxOpt = event.getOption("max");
        // A supplied "max" is raised to at least 1, so 0 or negative values become 1. Without the
        // option, the config default (10) is used.
        int maxSlots = maxOpt != null ? Math.max(1, maxOpt.getAsInt())
                      : discordConfig.getInt("tier-test.default-max", 10);

        tm.setDiscordTester(testerName, discordId);
        tm.setMaxSlots(maxSlots);

        // The old message reference is cleared before sending. It is set again only if the send
        // succeeds; on failure it stays null and the error is ignored.
        tm.setQueueMessageRef(null, null);
        EmbedBuilder em = buildTierQueueEmbed();
        // Copied so the DM lambda below can capture an effectively final value.
        String finalName = testerName;
        tierChannel.sendMessageEmbeds(em.build())
            .addActionRow(Button.primary("tier_join_queue", EmbedConfig.msg(plugin, "tier.button-join", "Join Queue")))
            .queue(msg -> tm.setQueueMessageRef(tierChannel.getId(), msg.getId()), err -> {});

        event.reply("Tier Test queue opened in " + tierChannel.getAsMention() + ". You are now the active tester.")
            .setEphemeral(true).queue();

        event.getUser().openPrivateChannel().queue(dmCh -> {
            EmbedBuilder dmEmbed = EmbedConfig.withFooter(
                plugin, "tier", EmbedConfig.BLUE(), EmbedConfig.msg(plugin, "tier.dm-title", plugin.getServerName() + " | You Are Now Testing"));
            dmEmbed.setDescription(EmbedConfig.msg(plugin, "tier.dm-desc",
                "You have been set as the active Tier Tester. Queue updates will be posted in the Tier Test channel as players join."));
            dmEmbed.addField(EmbedConfig.msg(plugin, "tier.field-tester", "Online Tester"), finalName, true);
            dmEmbed.addField(EmbedConfig.msg(plugin, "tier.field-max", "Max Tests"), String.valueOf(maxSlots), true);
            dmEmbed.setThumbnail("https://api.mineatar.io/body/" + finalName + "?scale=4");
            dmCh.sendMessage(event.getUser().getAsMention())
                .addEmbeds(dmEmbed.build())
                .queue(s -> {}, e -> plugin.getLogger().warning("[DiscordManager] Could not DM tier tester: " + event.getUser().getName()));
        });
    }
    private void handleTierStopSlash(SlashCommandInteractionEvent event) {
        var tm = plugin.getTierManager();
        if (tm == null) {
            event.reply("The tier system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        // A tester with no active queue still counts, so a half-started test can still be stopped.
        boolean hadQueue = tm.isDiscordQueueActive() || tm.getDiscordTesterName() != null;
        if (!hadQueue) {
            event.reply("⚠️ There is no active Tier Test queue to stop.").setEphemeral(true).queue();
            return;
        }
        // Both IDs are read before clearing, because setQueueMessageRef(null, null) erases them
        // and the old message could then not be deleted.
        String qChannelId = tm.getQueueChannelId();
        String qMsgId     = tm.getQueueMessageId();
        tm.clearQueue();
        tm.setQueueMessageRef(null, null);
        tm.setDiscordTester(null, null);
        if (qChannelId != null && qMsgId != null && jda != null) {
            TextChannel ch = getChannel(qChannelId);
            if (ch != null) ch.deleteMessageById(qMsgId).queue(s -> {}, e -> {});
        }

        event.reply("✅ Tier Test queue has been closed and the queue cleared.").setEphemeral(true).queue();
    }
    private EmbedBuilder buildTierQueueEmbed() {
        var tm = plugin.getTierManager();
        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "tier", EmbedConfig.BLUE(), EmbedConfig.msg(plugin, "tier.queue-title", plugin.getServerName() + " Tier Test"));
        em.setDescription(EmbedConfig.msg(plugin, "tier.queue-desc",
            "A new Tier Test queue is now open. Read the rules below, then press Join Queue and enter your in-game name."));
        List<String> rules = tm.getTierTestRules();
        StringBuilder rulesText = new StringBuilder();
        for (String rule : rules) {
            rulesText.append("- ").append(rule).append("\n");
        }
        // With no configured rules, one default rule is shown so the field is never empty.
        if (rulesText.length() == 0) rulesText.append("- Follow the tester's instructions at all times.\n");
        em.addField(EmbedConfig.msg(plugin, "tier.field-rules", "Rules"), rulesText.toString().trim(), false);
        String testerName = tm.getDiscordTesterName() != null ? tm.getDiscordTesterName() : "Unassigned";
        em.addField(EmbedConfig.msg(plugin, "tier.field-tester", "Online Tester"), testerName, true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-max",   "Max Tests"),        String.valueOf(tm.getMaxSlots()), true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-status","Status"),           EmbedConfig.msg(plugin, "tier.status-open", "Open"), true);
    
        // Players who are offline are skipped and take no number. Listing stops after
        // getMaxSlots() entries: with a max of 3, at most lines 1-3 appear.
        StringBuilder qBuilder = new StringBuilder();
        int i = 1;
        for (java.util.UUID uuid : tm.getQueue()) {
            var p = Bukkit.getPlayer(uuid);
            if (p == null) continue;
            String did = tm.getQueueDiscordId(uuid);
            if (did != null) {
                // <@id> renders as a Discord mention of the linked user.
                qBuilder.append(i).append(". <@").append(did).append("> - ").append(p.getName()).append("\n");
            } else {
                qBuilder.append(i).append(". ").append(p.getName()).append("\n");
            }
            i++;
            if (i > tm.getMaxSlots()) break;
        }
        if (qBuilder.length() == 0) qBuilder.append(EmbedConfig.msg(plugin, "tier.queue-empty", "*(empty)*"));
        em.addField(EmbedConfig.msg(plugin, "tier.field-queue", "Queue"), qBuilder.toString().trim(), false);
        if (testerName != null && !testerName.equals("Unassigned")) {
            em.setThumbnail("https://api.mineatar.io/body/" + testerName + "?scale=4");
        }
        return em;
    }

    public void refreshTierQueueEmbed() {
        var tm = plugin.getTierManager();
        if (tm == null || !tm.isDiscordQueueActive()) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(tm.getQueueChannelId());
        if (channel == null) return;

        EmbedBuilder em = buildTierQueueEmbed();
        // The Join Queue button is re-attached on every edit. Edit failures are ignored.
        channel.editMessageEmbedsById(tm.getQueueMessageId(), em.build())
            .setActionRow(Button.primary("tier_join_queue", EmbedConfig.msg(plugin, "tier.button-join", "Join Queue")))
            .queue(msg -> {}, err -> {});
    }

    private final Map<String, Long> aiCooldownByChannel = new ConcurrentHashMap<>();

    // Drops cooldown entries older than one hour.
    private void pruneCooldownMap() {
        // 3_600_000 ms is one hour. Entries strictly older than that are removed.
        long cutoff = System.currentTimeMillis() - 3_600_000L;
        aiCooldownByChannel.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }
}
