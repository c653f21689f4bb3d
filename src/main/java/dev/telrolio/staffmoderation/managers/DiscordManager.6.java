package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.ModalInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.callbacks.IReplyCallback;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.buttons.Button;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.text.TextInput;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.text.TextInputStyle;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.modals.Modal;
import dev.telrolio.staffmoderation.utils.AIHelper;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Discord event listener that handles slash commands, buttons, modals and pre-registration.
 */
public class DiscordManager extends ListenerAdapter {
    private final StaffModeration plugin;
    private FileConfiguration discordConfig;

    /**
     * Dispatch order matters: every command matched above the StaffModeration role check is open
     * to any member, and every command below it is staff-only. Moving a branch across that check
     * changes who can run it.
     */
    private void handleSlashCommandInteraction(SlashCommandInteractionEvent event) {
            if (event.getName().equals("link")) {
                handleLinkSlash(event);
                return;
            }
            if (event.getName().equals("link-help")) {
                handleLinkHelpSlash(event);
                return;
            }
            if (event.getName().equals("help")) {
                handleHelpSlash(event);
                return;
            }
            if (event.getName().equals("dailyrewards")) {
                handleDailyRewardsSlash(event);
                return;
            }
            if (event.getName().equals("syncrank")) {
                handleSyncRankSlash(event);
                return;
            }
            if (event.getName().equals("syncrankplayer")) {
                handleSyncRankPlayerSlash(event);
                return;
            }
            if (event.getName().equals("unlink")) {
                handleUnlinkSlash(event); // Public command
                return;
            }
            if (event.getName().equals("pre-register")) {
                handlePreRegisterSlash(event); // Public command
                return;
            }
            if (event.getName().equals("kills")) {
                handleKillsSlash(event);
                return;
            }
            if (event.getName().equals("deaths")) {
                handleDeathsSlash(event);
                return;
            }
            if (event.getName().equals("playerinfo")) {
                handlePlayerInfoSlash(event);
                return;
            }
            if (event.getName().equals("serverinfo")) {
                handleServerInfoSlash(event);
                return;
            }
            if (event.getName().equals("serverrate")) {
                if ("submit".equals(event.getSubcommandName())) {
                    handleServerRateSubmitSlash(event); // Public command
                } else {
                    handleServerRateSlash(event);
                }
                return;
            }
            if (event.getName().equals("baltop")) {
                handleBaltopSlash(event);
                return;
            }
            if (event.getName().equals("coinflip")) {
                handleCoinflipSlash(event);
                return;
            }
            // Handle suggestion/bug submit commands - these are also public commands
            if (event.getName().equals("suggest") && "submit".equals(event.getSubcommandName())) {
                handleFeedbackSubmitSlash(event, plugin.getSuggestionManager(), "suggestion");
                return;
            }
            if (event.getName().equals("bugs") && "submit".equals(event.getSubcommandName())) {
                handleFeedbackSubmitSlash(event, plugin.getBugManager(), "bug report");
                return;
            }
            // All other commands require the StaffModeration role.
            // We check this once for all staff-only commands instead of repeating in each handler.
            if (!hasStaffModerationRole(event.getMember())) {
                event.reply(EmbedConfig.msg(plugin, "ai-reply.no-permission", "❌ You need the **StaffModeration** role to use this command."))
                        .setEphemeral(true).queue();
                return;
            }
            // Moderation commands that require a linked account
            if (Set.of("ban", "tempban", "mute", "unmute", "tempmute", "kick", "freeze", "invsee", "screenshare", "vanish").contains(event.getName())) {
                if (plugin.getLinkManager().getMcUuid(event.getUser().getId()) == null) {
                    event.replyEmbeds(moderationErrorEmbed(
                            EmbedConfig.msg(plugin, "moderation.not-linked", "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).build())
                            .setEphemeral(true).queue();
                    return;
                }
                handleModerationSlash(event);
                return;
            }
            if (event.getName().equals("serverstats")) {
                handleServerStatsSlash(event);
                return;
            }
            if (event.getName().equals("announce")) {
                String announcement = event.getOption("message").getAsString();
                String staffName = event.getUser().getName();
                String channelId = discordConfig.getString("announce-channel-id", "");
                // The placeholder value counts as unset, the same as a blank ID.
                if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
                    event.reply("⚠️ `announce-channel-id` is not set in discord.yml!").setEphemeral(true).queue();
                    return;
                }
                TextChannel announceChannel = getChannel(channelId);
                if (announceChannel == null)
                {
                    event.reply("⚠️ Announce channel not found. Check `announce-channel-id` in discord.yml.").setEphemeral(true).queue();
                    return;
                }

                // The config server name is only the default for the footer text. The title always
                // uses plugin.getServerName().
                String serverName2 = discordConfig.getString("server-name", plugin.getServerName());
                String logoUrl2 = discordConfig.getString("status-settings.server-logo-url", "");
                String footerText2 = discordConfig.getString("status-settings.footer-text", serverName2);

                EmbedBuilder embedBuilder = EmbedConfig.of(plugin, "announce", EmbedConfig.BLUE(),
                        EmbedConfig.msg(plugin, "announce.title", plugin.getServerName() + " | Announcement"));
                embedBuilder.setDescription(announcement);
                embedBuilder.addField("Announced By", staffName, true);
                if (isValidUrl(logoUrl2)) embedBuilder.setThumbnail(logoUrl2);
                embedBuilder.setFooter(footerText2);
                embedBuilder.setTimestamp(Instant.now());

                // The reply is deferred before the async send so the success and error callbacks
                // can answer through the hook.
                event.deferReply(true).queue();
                // The in-game broadcast runs only after the Discord post succeeds, so a failed
                // send leaves the game silent. The broadcast is handed to the plugin scheduler
                // instead of being called from the JDA callback.
                announceChannel.sendMessageEmbeds(embedBuilder.build()).queue(
                        success -> {
                            event.getHook().sendMessage("✅ Announcement sent to Discord + in-game!").setEphemeral(true).queue();
                            plugin.getScheduler().runGlobal(() ->
                                Bukkit.broadcastMessage(plugin.getMessageManager().color("&#34e8eb&l» ANNOUNCEMENT «\n&f" + announcement + "\n&8- Announced by Discord staff: &7" + staffName))
                            );
                        },
                        error -> event.getHook().sendMessage("❌ Failed to send: " + error.getMessage()).setEphemeral(true).queue()
                );
            } else if (event.getName().equals("maintenance")) {
                String reason2 = event.getOption("reason").getAsString();
                String estimated = event.getOption("estimated_time").getAsString();
                String priority = event.getOption("priority").getAsString();
                // Priority is matched case-insensitively but passed on exactly as typed, so "high"
                // and "High" are both accepted and stored differently.
                if (!priority.equalsIgnoreCase("Critical") && !priority.equalsIgnoreCase("High") && !priority.equalsIgnoreCase("Normal")) {
                    event.reply("⚠️ Invalid priority. Use: **Critical**, **High**, or **Normal**").setEphemeral(true).queue();
                    return;
                }
                // The free-text estimate is parsed into a minute count for the maintenance
                // manager, while the original text is kept for display.
                long maxDurationMinutes = plugin.getMaintenanceManager().parseEstimatedTimePublic(estimated);
                plugin.getMaintenanceManager().startMaintenance(reason2, estimated, priority, maxDurationMinutes);
                plugin.getScheduler().runGlobal(() ->
                    Bukkit.broadcastMessage(plugin.getMessageManager().color("&#FFD700&l⚠ SERVER MAINTENANCE ⚠\n&7Reason: &f" + reason2 + "\n&7Estimated: &f" + estimated + " &8| &7Priority: &c" + priority))
                );
                event.reply("✅ Maintenance started! Discord embed sent and in-game broadcast done.").setEphemeral(true).queue();
            } else if (event.getName().equals("maintenancestop")) {
                // Stopping when nothing is active is rejected here, so stopMaintenance is only
                // reached during an active maintenance.
                if (!plugin.getMaintenanceManager().isActive()) {
                    event.reply("⚠️ There is no active maintenance right now.").setEphemeral(true).queue();
                    return;
                }
                String staffName2 = event.getUser().getName();
                plugin.getMaintenanceManager().stopMaintenance(staffName2);
                plugin.getScheduler().runGlobal(() ->
                    Bukkit.broadcastMessage(plugin.getMessageManager().color("&#55ff55&l✔ MAINTENANCE ENDED\n&7The server is back to normal. Stopped by Discord staff: &f" + staffName2))
                );
                event.reply("✅ Maintenance stopped! Discord embed + in-game broadcast sent.").setEphemeral(true).queue();
            } else if (event.getName().equals("report")) {
                String subcommand = event.getSubcommandName();
                // Report IDs are positions in this list. A report's ID can therefore only be
                // trusted against this snapshot.
                List currentActiveReports = plugin.getReportManager().getAllReports();

                if ("list".equals(subcommand)) {
                    handleReportListSlash(event, currentActiveReports);
                    return;
                }

                int reportId = event.getOption("id").getAsInt();
                String staffName2 = event.getUser().getName();

                // Valid IDs run from 0 to size minus 1. For example, with 3 reports the accepted
                // IDs are #0 to #2, and an empty list rejects every ID.
                if (reportId < 0 || reportId >= currentActiveReports.size()) {
                    String hint = currentActiveReports.isEmpty()
                            ? "there are no reports right now"
                            : "valid range is #0-#" + (currentActiveReports.size() - 1);
                    event.reply("⚠️ Report ID #" + reportId + " not found — " + hint + ". Use `/report list` to see current IDs.")
                            .setEphemeral(true).queue();
                    return;
                }

                if ("resolved".equals(subcommand)) {
                    // The status is recorded before removal, while reportId still refers to this
                    // report.
                    plugin.getReportManager().updateReportStatus(reportId, "RESOLVED", staffName2);
                    plugin.getReportManager().removeReport(reportId);
                    // This reply is not ephemeral, so the whole channel sees the resolution.
                    event.reply("Report #" + reportId + " marked as RESOLVED and removed.").queue();
                } else if ("observed".equals(subcommand)) {
                    plugin.getReportManager().updateReportStatus(reportId, "OBSERVING", staffName2);
                    event.reply("Report #" + reportId + " is now being OBSERVED by " + staffName2 + ".").queue();
                }
            } else if (event.getName().equals("suggest")) {
                handleFeedbackSlashCommand(event, plugin.getSuggestionManager(), "Suggestion");
            } else if (event.getName().equals("bugs")) {
                handleFeedbackSlashCommand(event, plugin.getBugManager(), "Bug report");
            } else if (event.getName().equals("tier")) {
                if ("start".equals(event.getSubcommandName())) {
                    if (!hasTesterRole(event.getMember()) && !hasStaffModerationRole(event.getMember())) {
                        event.reply("❌ You need the **Tester** role to start a Tier Test.").setEphemeral(true).queue();
                        return;
                    }
                    handleTierStartSlash(event);
                } else if ("stop".equals(event.getSubcommandName())) {
                    if (!hasTesterRole(event.getMember()) && !hasStaffModerationRole(event.getMember())) {
                        event.reply("❌ You need the **Tester** role to stop a Tier Test.").setEphemeral(true).queue();
                        return;
                    }
                    handleTierStopSlash(event);
                }
            } else if (event.getName().equals("dm")) {
                handleDmSlash(event);
            } else if (event.getName().equals("dmall")) {
                handleDmAllSlash(event);
            } else if (event.getName().equals("message")) {
                handleMessageSlash(event);
            } else if (event.getName().equals("release")) {
                handleReleaseSlash(event);
            } else if (event.getName().equals("pre-register-link")) {
                handlePreRegisterLinkSlash(event);
            } else if (event.getName().equals("aicredits")) {
                handleAiCreditsSlash(event);
            }
    }

    /**
     * If the helper is missing or disabled, the answer is immediate and nothing is deferred or
     * fetched.
     */
    private void handleAiCreditsSlash(SlashCommandInteractionEvent event) {
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) {
            EmbedBuilder embedBuilder = EmbedConfig.of(plugin, "ai-credits", EmbedConfig.RED(), "🤖 AI Credit Status");
            embedBuilder.setDescription("🔴 **Status: Not usable right now**\nThe AI assistant is disabled or missing an API key in `discord.yml` (`ai.enabled` / `ai.api-key`).");
            embedBuilder.setFooter(discordConfig.getString("status-settings.footer-text", plugin.getServerName()));
            embedBuilder.setTimestamp(Instant.now());
            event.replyEmbeds(embedBuilder.build()).setEphemeral(true).queue();
            return;
        }
        // The reply is deferred because the credit lookup completes asynchronously, and the result
        // is posted later through the hook.
        event.deferReply(true).queue(); // ephemeral; the result follows through the hook
        plugin.getAiHelper().fetchCreditStatus().thenAccept(status -> {
            String formatted = AIHelper.formatCreditStatusLong(status);
            String headline;
            Color color;
            // A null status means the quota could not be read. It is treated as probably usable
            // rather than as a failure.
            if (status == null) {
                headline = "🟡 **Status: Probably usable** — couldn't confirm exact quota (not OpenRouter, or the quota check itself failed). The AI will still attempt replies normally.";
                color = EmbedConfig.ORANGE();
            } else if (status.remaining() != null && status.remaining() <= 0.0) {
                headline = "🔴 **Status: Not usable** — out of AI credits. Add funds/raise the limit on this OpenRouter key, or swap to a free model.";
                color = EmbedConfig.RED();
            } else if (status.remaining() != null && status.remaining() < 0.10) {
                headline = "🟠 **Status: Usable, but running low** — top up soon to avoid interruptions.";
                color = EmbedConfig.ORANGE();
            } else {
                headline = "🟢 **Status: Usable** — the AI is fully operational.";
                color = EmbedConfig.GREEN();
            }
            EmbedBuilder embed = EmbedConfig.of(plugin, "ai-credits", color, "🤖 AI Credit Status");
            embed.setDescription(headline + "\n\n" + formatted);
            embed.setFooter(discordConfig.getString("status-settings.footer-text", plugin.getServerName()));
            embed.setTimestamp(Instant.now());
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        });
    }

    /**
     * Each role in a single event is forwarded on its own, so adding two roles at once produces
     * two calls to the link manager.
     */
    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        String discordId = event.getUser().getId();
        LinkManager lm = plugin.getLinkManager();
        // If the link manager is absent, role changes are ignored instead of raising an exception.
        if (lm == null) return; // no link manager — nothing to do
        for (Role added : event.getRoles()) {
            lm.handleDiscordRoleAssign(discordId, added.getId());
        }
    }

    /**
     * Prefix matches come first because those component IDs carry extra data after the colon.
     * Every other ID is matched exactly.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
            // Every exception is caught so a failing handler still gets some reply, and the
            // failing component ID is logged.
            try {
                String id = event.getComponentId();
                if (id.startsWith("baltop:")) { handleBaltopButton(event, id); return; }
                if (id.startsWith("cfhistory:")) {
                    handleCoinflipHistoryButton(event, id);
                    return;
                }
                if (id.equals("coinflip_fight")) {
                    handleCoinflipFightButton(event);
                    return;
                }
                // Pre-registration buttons
                if (id.equals("prereg_start")) {
                    // Already registered users never see the pages. The database is checked again
                    // at confirm time.
                    if (plugin.getDatabaseManager().isPreRegistered(event.getUser().getId())) {
                        event.reply("⚠️ You're **already pre-registered**! We'll DM you when the server launches.").setEphemeral(true).queue();
                        return;
                    }
                    // The pre-registration pages are ephemeral, so the page buttons below edit
                    // only this user's copy.
                    event.reply("").addEmbeds(buildPreRegPage1().build()).addComponents(buildPreRegPage1Buttons()).setEphemeral(true).queue();
                    return;
                }
                if (id.equals("tier_join_queue")) {
                    TierManager tm = plugin.getTierManager();
                    // A null tier manager is treated the same as an inactive queue.
                    if (tm != null && tm.isDiscordQueueActive()) {
                        // The 3 to 16 length limits are enforced by Discord on the modal input
                        // before the submission comes back.
                        TextInput input = TextInput.create("player_name", "Your In-Game Name", TextInputStyle.SHORT)
                                .setPlaceholder("e.g. PlayerOne").setMinLength(3).setMaxLength(16).setRequired(true).build();
                        Modal modal = Modal.create("tier_queue_modal", "Join Tier Test Queue")
                                .addComponents(ActionRow.of(input)).build();
                        // If the modal cannot be shown, the interaction falls back to a generic
                        // error reply.
                        event.replyModal(modal).queue(s -> {}, e -> safeReplyError(event));
                    } else {
                        event.reply("❌ The Tier Test queue is no longer active.").setEphemeral(true).queue();
                    }
                    return;
                }
                if (id.equals("chatcode_answer")) {
                    // Show a modal to enter the IGN
                    TextInput input = TextInput.create("ign_input", "Your In-Game Name", TextInputStyle.SHORT)
                            .setPlaceholder("e.g. PlayerOne").setMinLength(3).setMaxLength(16).setRequired(true).build();
                    Modal modal = Modal.create("chatcode_modal", "Enter Your In-Game Name")
                            .addComponents(ActionRow.of(input)).build();
                    event.replyModal(modal).queue(s -> {}, e -> safeReplyError(event));
                    return;
                }
                // Page navigation (ack + edit message in one step each)
                if (id.equals("prereg_page2")) {
                    event.editMessageEmbeds(buildPreRegPage2().build()).setComponents(buildPreRegPage2Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_page1_back")) {
                    event.editMessageEmbeds(buildPreRegPage1().build()).setComponents(buildPreRegPage1Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_page3")) {
                    event.editMessageEmbeds(buildPreRegPage3().build()).setComponents(buildPreRegPage3Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_page2_back")) {
                    event.editMessageEmbeds(buildPreRegPage2().build()).setComponents(buildPreRegPage2Buttons()).queue();
                    return;
                }
                // addPreRegistration returning false means the user is already on the list. In
                // that case the original message stays and a separate ephemeral warning is sent.
                if (id.equals("prereg_confirm")) {
                    String dId = event.getUser().getId();
                    String dName = event.getUser().getName();
                    boolean added = plugin.getDatabaseManager().addPreRegistration(dId, dName);
                    // The count is read after the insert, so on success it already includes this
                    // user.
                    int total = plugin.getDatabaseManager().getPreRegistrationCount();
                    if (added) {
                        EmbedBuilder success = new EmbedBuilder()
                            .setTitle("✅ Pre-Registration Complete!")
                            .setDescription("You're officially on the waitlist for **Nimbusvale**!\n\n" +
                                "🔔 You'll receive a **DM** from this bot the moment the server goes live.\n" +
                                "Make sure your DMs are open so you don't miss the announcement!\n\n" +
                                "**Total Pre-Registered:** `" + total + "` players")
                            .setColor(EmbedConfig.color(plugin, "success", new Color(0x34EB58)))
                            .setFooter("Nimbusvale | Pre-Registration")
                            .setTimestamp(Instant.now());
                        // All components are cleared so the finished message has no buttons left
                        // to press.
                        event.editMessageEmbeds(success.build()).setComponents(Collections.emptyList()).queue();
                    } else {
                        event.reply("⚠️ You're **already pre-registered**! We'll DM you when the server launches.").setEphemeral(true).queue();
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().severe("[StaffModeration] Error handling button interaction '" + event.getComponentId() + "': " + e.getMessage());
                e.printStackTrace();
                // Try to reply to avoid "interaction failed" on Discord's end
                safeReplyError(event);
            }
    }

    /**
     * Safely sends an error reply to an interaction, handling cases where the interaction
     * may have already been acknowledged or has expired.
     */
    private void safeReplyError(IReplyCallback event) {
        // A plain reply only works on an unacknowledged interaction. Once it has been
        // acknowledged, the error has to go through the hook as a follow-up.
        try {
            if (event.isAcknowledged()) {
                event.getHook().sendMessage("❌ Something went wrong processing that. "
                    + "Please try again or contact an administrator.")
                    .setEphemeral(true).queue(s -> {}, e -> {});
            } else {
                event.reply("❌ Something went wrong processing that. "
                    + "Please try again or contact an administrator.")
                    .setEphemeral(true).queue(s -> {}, e -> {});
            }
        } catch (Exception ignored) {
            // If even this fails, nothing we can do
        }
    }

    /**
     * Unknown modal IDs fall through with no reply.
     */
    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        // As with buttons, any exception from a modal handler is logged and answered with a
        // generic error.
        try {
            if (event.getModalId().equals("tier_queue_modal")) {
                handleTierQueueModal(event);
            } else if (event.getModalId().equals("chatcode_modal")) {
                handleChatCodeModal(event);
            } else if (event.getModalId().equals("coinflip_fight_modal")) {
                handleCoinflipFightModal(event);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[StaffModeration] Error handling modal interaction '" + event.getModalId() + "': " + e.getMessage());
            e.printStackTrace();
            safeReplyError(event);
        }
    }

    // -----------------------------------------------
    // PRE-REGISTRATION
    // -----------------------------------------------

    private void handlePreRegisterLinkSlash(SlashCommandInteractionEvent event) {
        String preRegisterChannelId = discordConfig.getString("pre-register-channel-id", "");
        // The placeholder value counts as unset, the same as a blank ID.
        if (preRegisterChannelId.isEmpty() || preRegisterChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
            event.reply("⚠️ `pre-register-channel-id` is not set in discord.yml!").setEphemeral(true).queue();
            return;
        }
        TextChannel channel = getChannel(preRegisterChannelId);
        if (channel == null) { event.reply("⚠️ Pre-register channel not found. Check `pre-register-channel-id` in discord.yml.").setEphemeral(true).queue(); return; }

        // The fallback server name here is a fixed string, unlike the announce command, which
        // falls back to plugin.getServerName().
        String serverName = discordConfig.getString("server-name", "Nimbusvale");
        String logoUrl    = discordConfig.getString("status-settings.server-logo-url", "");

        // The count is a snapshot taken when the embed is posted. The posted message does not
        // update as more users register.
        int currentCount = plugin.getDatabaseManager().getPreRegistrationCount();

        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔔 Pre-Register for " + serverName + "!")
            .setDescription(
                "**" + serverName + "** is coming soon and we want YOU to be the first to know!\n\n" +
                "Click the button below to pre-register. When the server launches, our bot will **DM you directly** with the server IP and launch details.\n\n" +
                "📌 Make sure your **DMs are open** from server members!\n\n" +
                "👥 **Pre-Registered:** `" + currentCount + "` players")
            .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
            .setFooter(serverName + " | Be the first to know!")
            .setTimestamp(Instant.now());

        if (isValidUrl(logoUrl)) embed.setThumbnail(logoUrl);

        // The button ID "prereg_start" must match the button handler above, or clicks will do
        // nothing.
        channel.sendMessageEmbeds(embed.build())
            .addComponents(ActionRow.of(Button.primary("prereg_start", "📝 Pre-Register Now")))
            .queue(
                success -> event.reply("✅ Pre-registration embed posted in <#" + preRegisterChannelId + ">!").setEphemeral(true).queue(),
                error   -> event.reply("❌ Failed to post embed: " + error.getMessage()).setEphemeral(true).queue()
            );
    }

    /**
     * The slash command opens the same first page as the "prereg_start" button, including the same
     * already-registered check.
     */
    private void handlePreRegisterSlash(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();
        if (plugin.getDatabaseManager().isPreRegistered(discordId)) {
            event.reply("⚠️ You're **already pre-registered**! We'll DM you when the server launches.").setEphemeral(true).queue();
            return;
        }
        event.reply("").addEmbeds(buildPreRegPage1().build()).addComponents(buildPreRegPage1Buttons()).setEphemeral(true).queue();
    }

}
