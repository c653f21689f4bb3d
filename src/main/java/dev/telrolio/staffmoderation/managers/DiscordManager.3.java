package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.User;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.middleman.MessageChannel;
import dev.telrolio.staffmoderation.libs.jda.api.events.message.MessageReceivedEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.requests.restaction.MessageCreateAction;
import dev.telrolio.staffmoderation.utils.AIHelper;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.configuration.file.FileConfiguration;

public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;

    // ── State ─────────────────────────────────────────────────────────────
    private final ScheduledExecutorService typingExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "StaffModeration-TypingKeepAlive");
                t.setDaemon(true);
                return t;
            });
    private FileConfiguration discordConfig;
    private final Map<String, Long> aiCooldownByChannel = new ConcurrentHashMap<>();

    // ── Ticket detection ─────────────────────────────────────────────────

    /**
     * Check if a channel is a ticket channel (by category or prefix).
     */
    private boolean isTicketChannel(TextChannel channel) {
        if (channel == null) return false;

        String categoryId = discordConfig.getString("ticket-settings.category-id", "");
        if (!categoryId.isEmpty() && !categoryId.equals("YOUR_TICKET_CATEGORY_ID_HERE")) {
            if (channel.getParentCategoryId() != null && channel.getParentCategoryId().equals(categoryId)) {
                return true;
            }
        }

        List<String> prefixes = discordConfig.getStringList("ticket-settings.channel-prefixes");
        if (prefixes.isEmpty()) {
            prefixes = Arrays.asList("ticket-");
        }
        String name = channel.getName().toLowerCase();
        for (String prefix : prefixes) {
            if (name.startsWith(prefix.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Detect ticket action keywords (close/reopen/add) or rank/perk purchase inquiries in a message.
     */
    private boolean isTicketActionMessage(String content) {
        String lower = content.toLowerCase();
        if (lower.contains("close") || lower.contains("sarado") || lower.contains("tapos na") ||
                lower.contains("solved") || lower.contains("done") || lower.contains("close ticket")) return true;
        if (lower.contains("reopen") || lower.contains("open ticket") || lower.contains("bukas ulit") ||
                lower.contains("buksan") || lower.contains("re-open")) return true;
        if (lower.contains("add ") || lower.contains("idagdag") || lower.contains("dagdag") ||
                lower.contains("invite ")) return true;
        if ((lower.contains("buy") || lower.contains("bili") || lower.contains("purchase") ||
                lower.contains("gusto ko") || lower.contains("pano") || lower.contains("how to")) &&
                (lower.contains("rank") || lower.contains("vip") || lower.contains("mvp") ||
                        lower.contains("aetheria") || lower.contains("master") || lower.contains("perk") ||
                        lower.contains("fly") || lower.contains("home"))) return true;
        if (lower.contains("aetheria+") || lower.contains("aetheria++") || lower.contains("aetheria+++")) return true;
        return false;
    }

    /** Show the "bot is typing..." indicator and keep it alive until stopped. */
    private ScheduledFuture<?> keepTyping(MessageChannel channel) {
        channel.sendTyping().queue(s -> {}, e -> {});
        return typingExecutor.scheduleAtFixedRate(() -> {
            channel.sendTyping().queue(s -> {}, e -> {});
        }, 7, 7, TimeUnit.SECONDS);
    }

    private void stopTyping(ScheduledFuture<?> future) {
        if (future != null) future.cancel(false);
    }

    /**
     * Handle ticket messages that don't have an @mention.
     * Responds automatically to close/reopen/add/rank inquiry messages in ticket channels.
     */
    private void handleTicketAiMessage(MessageReceivedEvent event, String content) {
        // Skip if ticket is claimed
        try {
            String topic = event.getChannel().asTextChannel().getTopic();
            if (topic != null && topic.toLowerCase().contains("claimed")) return;
        } catch (Exception ignored) {}

        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;

        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && now - lastUsed < cooldownMs) return;
        aiCooldownByChannel.put(channelId, now);

        String liveContext = buildLiveDataContext(event, content);
        String prompt = "[CONTEXT: This message was sent inside a support ticket channel. The user did NOT @mention the bot " +
                "— you are responding automatically because the message is about a ticket action (close/open/reopen/add) " +
                "or a rank/perk purchase inquiry. Respond helpfully and briefly. " +
                "If it is about closing the ticket, acknowledge and say staff will close it soon " +
                "or they can use the close button. If it is about adding someone, explain staff can use /add. " +
                "If it is about buying a rank, give the rank info and tell them staff will assist with payment. " +
                "If it is about reopening, say staff can reopen it.]\n\n" +
                "User message: " + content;
        String userId = event.getAuthor().getId();

        boolean canPerformAiActions = canPerformAiActions(event);
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        plugin.getAiHelper().ask(prompt, liveContext, channelId, userId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    if (reply == null || reply.isBlank()) return;
                    deliverAiReplyWithAction(event, reply, canPerformAiActions);
                });
    }

    // ── AI Helpdesk ───────────────────────────────────────────────────────

    /**
     * Handle a bot @mention, using the per-channel AI cooldown.
     * Sends a default help message if the input is empty.
     */
    private void handleAiMention(MessageReceivedEvent event) {
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;

        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && (now - lastUsed) < cooldownMs) {
            return;
        }
        aiCooldownByChannel.put(channelId, now);

        String text = event.getMessage().getContentRaw()
                .replaceAll("<@!?\\d+>", "")
                .trim();

        if (text.isEmpty()) {
            // Reply without pinging the sender (no @mention at the start)
            event.getMessage().replyEmbeds(aiReplyEmbed("Hi! Ask me anything about **" + plugin.getServerName() + "** — rules, ranks, shop, tickets, etc.").build()).mentionRepliedUser(false).queue(s -> {}, e -> {});
            return;
        }

        String liveContext = buildLiveDataContext(event, text);
        String discordUserId = event.getAuthor().getId();
        boolean canPerformAiActions = canPerformAiActions(event);
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());

        plugin.getAiHelper().ask(text, liveContext, channelId, discordUserId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    if (reply != null && !reply.isBlank()) {
                        deliverAiReplyWithAction(event, reply, canPerformAiActions);
                    } else {
                        event.getMessage()
                                .replyEmbeds(aiReplyEmbed("Sorry, I couldn't get a response just now. Try again in a bit!")
                                         .build())
                                .mentionRepliedUser(false)
                                .queue(s -> {}, e -> {});
                    }
                });
    }

    /**
     * Handle messages inside the dedicated AI channel (no @mention needed).
     */
    private void handleDedicatedAiChannel(MessageReceivedEvent event, String content) {
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;
        if (content.isBlank()) return;

        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && now - lastUsed < cooldownMs) return;
        aiCooldownByChannel.put(channelId, now);

        String liveContext = buildLiveDataContext(event, content);
        String discordUserId = event.getAuthor().getId();
        boolean canPerformAiActions = canPerformAiActions(event);

        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        plugin.getAiHelper().ask(content, liveContext, channelId, discordUserId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    if (reply != null && !reply.isBlank()) {
                        deliverAiReplyWithAction(event, reply, canPerformAiActions);
                    } else {
                        event.getMessage()
                                .replyEmbeds(aiReplyEmbed("Sorry, I couldn't get a response just now. Try again in a bit!")
                                         .build())
                                .mentionRepliedUser(false)
                                .queue(s -> {}, e -> {});
                    }
                });
    }

    /**
     * @return {@code true} if the message was deleted because it mentions a protected
     *         user and the author is not allowed to do so.
     */
    private boolean handleProtectedUserMentionGuard(MessageReceivedEvent event) {
        List<String> protectedIds = discordConfig.getStringList("protected-user-ids");
        if (protectedIds.isEmpty()) return false;

        boolean mentionsProtected = event.getMessage().getMentions().getUsers().stream()
                .anyMatch(u -> protectedIds.contains(u.getId()));
        if (!mentionsProtected) return false;

        // Owners and staff can mention protected users freely — only regular users get blocked
        Member senderMember = event.getMember();
        if (senderMember == null) return false;
        if (isOwner(event.getAuthor())) return false;
        if (hasStaffRole(senderMember)) return false;

        event.getMessage().delete().queue(s -> {}, e -> {});
        event.getChannel().sendMessage(
                event.getAuthor().getAsMention() +
                " 🚫 You are not allowed to mention that user. Please open a ticket or ask a staff member for help."
        ).queue(s -> {}, e -> {});
        return true;
    }

    private boolean hasStaffRole(Member member) {
        return hasStaffModerationRole(member);
    }

    /**
     * Detects @Owner pings and handles them: deletes the ping, then responds
     * (via AI when enabled) to the user who pinged. Uses the same cooldown
     * as other AI responses.
     *
     * @return {@code true} if the message was deleted because it was flagged and
     *         no further handling should be done on it.
     */
    private boolean handleOwnerMentionGuard(MessageReceivedEvent event, String content) {
        List<String> ownerIds = getOwnerIds();
        if (ownerIds.isEmpty()) return false;

        // Owners can mention owners without triggering this
        if (isOwner(event.getAuthor())) return false;

        boolean mentionsOwner = event.getMessage().getMentions().getUsers().stream()
                .anyMatch(u -> ownerIds.contains(u.getId()));
        if (!mentionsOwner) return false;

        // Always hide the ping
        event.getMessage().delete().queue(s -> {}, e -> {});

        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && (now - lastUsed) < cooldownMs) {
            event.getChannel().sendMessage(
                    event.getAuthor().getAsMention() +
                    " 🚫 Please don't ping the Owner directly. Open a ticket or ask staff for help instead!"
            ).queue(s -> {}, e -> {});
            return true;
        }
        aiCooldownByChannel.put(channelId, now);

        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) {
            event.getChannel().sendMessage(
                    event.getAuthor().getAsMention() +
                    " 🚫 Please don't ping the Owner directly. Open a ticket or ask staff for help instead!"
            ).queue(s -> {}, e -> {});
            return true;
        }

        String contextNote = "[CONTEXT: This person just tried to @mention/ping an Owner directly, " +
                "and their message was removed automatically — pinging Owners isn't allowed. " +
                "Reply directly to THEM (not the Owner). Briefly and kindly let them know Owners " +
                "can't be pinged, and redirect them: if they have a question or issue, they should " +
                "open a support ticket or ask a staff member with the StaffModeration role. " +
                "If their original message also contained an actual question, try to help with that too. " +
                "Original message: " + content.replaceAll("<@!?\\d+>", "").trim() + "]";
        String discordUserId = event.getAuthor().getId();

        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        plugin.getAiHelper().ask(contextNote, "", channelId, discordUserId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    String cleaned = (reply == null || reply.isBlank())
                            ? "Please don't ping the Owner directly. Open a ticket or ask staff for help instead!"
                            : AIHelper.stripAction(reply);
                    event.getChannel().sendMessage(
                            event.getAuthor().getAsMention() + " " + cleaned
                    ).queue(s -> {}, e -> {});
                });
        return true;
    }

    /**
     * Who is allowed to actually trigger AI-driven actions: Owners
     * (see {@link #isOwner(User)}) and StaffModeration-role holders.
     */
    private boolean canPerformAiActions(MessageReceivedEvent event) {
        if (isOwner(event.getAuthor())) return true;
        return event.getMember() != null && hasStaffModerationRole(event.getMember());
    }

    /**
     * Matches the sender by Discord user ID first (the configured Owner ID list),
     * then by the configured owner name against the unique Discord username.
     */
    private boolean isOwner(User user) {
        if (getOwnerIds().contains(user.getId())) return true;
        String ownerName = discordConfig.getString("owner-discord-name", "ExampleOwner");
        if (ownerName == null || ownerName.isBlank()) return false;
        String username = user.getName();
        return ownerName.equalsIgnoreCase(username);
    }

    /**
     * All configured Owner Discord IDs. Supports either a list under
     * {@code owner-discord-ids} or a single ID under {@code owner-discord-id}.
     */
    private List<String> getOwnerIds() {
        List<String> multiple = discordConfig.getStringList("owner-discord-ids");
        if (multiple != null && !multiple.isEmpty()) return multiple;
        String single = discordConfig.getString("owner-discord-id", "");
        if (single == null || single.isBlank() || single.startsWith("YOUR_")) return List.of();
        return List.of(single);
    }

    /**
     * Replies with the AI text and, if the reply contains an action and the sender
     * is allowed to perform it, executes the action and posts its result.
     */
    private void deliverAiReplyWithAction(MessageReceivedEvent event, String aiReply, boolean canPerformAiActions) {
        AIHelper.ActionRequest action = AIHelper.parseAction(aiReply);
        String displayText = AIHelper.stripAction(aiReply);
        if (displayText.isBlank()) displayText = EmbedConfig.msg(plugin, "ai-reply.fallback-text", "Done.");

        if (action == null) {
            // Reply without pinging the sender (no @mention at the start).
            event.getMessage()
                    .replyEmbeds(aiReplyEmbed(displayText).build())
                    .mentionRepliedUser(false)
                    .queue(s -> {}, e -> {});
            return;
        }

        if (!canPerformAiActions) {
            // No @mention, just a plain reply noting the requested action was skipped.
            String skippedNote = EmbedConfig.msg(plugin, "ai-reply.action-skipped",
                    "\n\n⚠️ (Action skipped — you need the StaffModeration role for that.)");
            event.getMessage()
                    .replyEmbeds(aiReplyEmbed(displayText + skippedNote).build())
                    .mentionRepliedUser(false)
                    .queue(s -> {}, e -> {});
            return;
        }

        String requestedBy = event.getMember() != null ? event.getMember().getEffectiveName() : event.getAuthor().getName();
        event.getMessage()
                .replyEmbeds(aiReplyEmbed(displayText).build())
                .mentionRepliedUser(false)
                .queue(s -> {}, e -> {});

        // Run the action through the plugin scheduler, then post its result.
        plugin.getScheduler().runGlobal(() -> {
            String result = executeAiAction(action, requestedBy);
            event.getChannel().sendMessageEmbeds(aiReplyEmbed(result).build()).queue(s -> {}, e -> {});
        });
    }

    private EmbedBuilder aiReplyEmbed(String description) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EmbedConfig.color(plugin, "ai-reply", new Color(0x5865F2)));
        eb.setDescription(description);
        return eb;
    }

    private long parseDurationToExpiry(String duration) {
        if (duration == null || duration.isBlank() || duration.equals("-")) return -1L;
        try {
            Matcher m = Pattern
                    .compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE)
                    .matcher(duration.trim());
            if (!m.matches()) return -1L;
            long amount = Long.parseLong(m.group(1));
            long ms;
            switch (m.group(2).toLowerCase()) {
                case "s": ms = 1_000L; break;
                case "m": ms = 60_000L; break;
                case "h": ms = 3_600_000L; break;
                case "d": ms = 86_400_000L; break;
                case "w": ms = 604_800_000L; break;
                default:  return -1L;
            }
            return System.currentTimeMillis() + (amount * ms);
        } catch (Exception ignored) {}
        return -1L;
    }
}
