/*
 * Answers the plugin's help command with one of three fixed pages of chat text: a general command
 * list, an account-linking walkthrough, or a Discord bot setup checklist. onCommand checks the
 * admin permission, then picks the page from the first argument; each page builder sends its lines
 * one at a time through the message manager's color() before they reach the sender. onTabComplete
 * offers the two subpage names to the same permission holders, so completion and execution agree
 * on who may use the command. The class keeps no state besides the plugin reference.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Serves as both executor and tab completer, so one instance has to be registered for both roles
 * on the same command for the subpage suggestions to appear.
 */
public class HelpCommand implements CommandExecutor, TabCompleter {

    /**
     * Plugin handle used only to reach the message manager, which supplies the permission-denied
     * text and colors every line sent.
     */
    private final StaffModeration plugin;

    public HelpCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage line, even for unknown
     * subpage arguments. Order matters: the permission check runs first, so a sender without
     * staffmod.admin gets only the no-permission message whatever arguments were given.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (!sender.hasPermission("staffmod.admin")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // Only args[0] decides the page, compared case-insensitively, and any extra arguments are
        // ignored; for example "/staffhelp LINK extra" still shows the linking page.
        if (args.length >= 1 && args[0].equalsIgnoreCase("link")) {
            sendLinkHelp(sender);
            return true;
        }

        // Both "bot-setup" and "botsetup" lead here, but tab completion suggests only the
        // hyphenated form.
        if (args.length >= 1 && (args[0].equalsIgnoreCase("bot-setup") || args[0].equalsIgnoreCase("botsetup"))) {
            sendBotSetupHelp(sender);
            return true;
        }

        // Fallback for no arguments and for any first argument that is neither subpage name, so a
        // typo shows the general list instead of an error.
        sendGeneralHelp(sender);
        return true;
    }

    /**
     * Sends the top-level command list, ending with pointers to the two subpages that onCommand
     * recognises. Any command added or renamed elsewhere has to be updated here by hand, because
     * these lines are fixed strings.
     */
    private void sendGeneralHelp(CommandSender sender) {
        // The same border literal is repeated in all three page methods; keep them identical if
        // the width or style changes so the pages stay visually consistent.
        String border = "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        // Each line goes through color() separately and is sent as its own chat message, so every
        // line stays independent and none of them wraps into another.
        sender.sendMessage(plugin.getMessageManager().color(border));
        sender.sendMessage(plugin.getMessageManager().color("          &#34e8eb&lStaffModeration Help"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/staffmod or /sm &8- &7Open Staff Panel"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/freeze <player> &8- &7Freeze player"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/kick <player> <reason> &8- &7Kick player"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/freezechat &8- &7Toggle server chat"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/staffmode &8- &7Toggle your staff tools"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/godmode, /fly, /flyspeed, /gamemode &8- &7Admin utilities"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/staffhelp link &8- &7How account linking works"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/staffhelp bot-setup &8- &7How to set up the Discord bot"));
        // The closing border matches the opening one and frames the page in chat.
        sender.sendMessage(plugin.getMessageManager().color(border));
    }

    /**
     * Describes the linking flow as players see it; the steps reference /link, /unlink, /syncrank
     * and /syncrankplayer, so this text has to follow any change to how those commands behave.
     */
    private void sendLinkHelp(CommandSender sender) {
        String border = "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        sender.sendMessage(plugin.getMessageManager().color(border));
        sender.sendMessage(plugin.getMessageManager().color("        &#34e8eb&lAccount Linking — How It Works"));
        sender.sendMessage(plugin.getMessageManager().color("&7Linking connects a player's Minecraft account to their"));
        sender.sendMessage(plugin.getMessageManager().color("&7Discord account, so ranks/roles sync both ways."));
        sender.sendMessage(plugin.getMessageManager().color(""));
        sender.sendMessage(plugin.getMessageManager().color("&e1. &fIn-game: &brun /link"));
        // The code length and single-use behaviour stated here are only text; this class does not
        // enforce them.
        sender.sendMessage(plugin.getMessageManager().color("   &7This generates a one-time 8-character code."));
        sender.sendMessage(plugin.getMessageManager().color("&e2. &fIn Discord: &brun /link code:<the code>"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Use it as a slash command in any channel the bot can see."));
        sender.sendMessage(plugin.getMessageManager().color("&e3. &fOnce accepted, the bot DMs you a confirmation embed"));
        sender.sendMessage(plugin.getMessageManager().color("   &7and your Discord nickname updates to match your rank."));
        sender.sendMessage(plugin.getMessageManager().color("&e4. &fRank changes in-game auto-sync to your Discord role."));
        sender.sendMessage(plugin.getMessageManager().color("   &7Staff can force this with /syncrank or /syncrankplayer."));
        sender.sendMessage(plugin.getMessageManager().color(""));
        sender.sendMessage(plugin.getMessageManager().color("&7Other related commands:"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/unlink &8- &7Unlink your own account"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &#34e8eb/unlink <player> &8- &7(staff) unlink another account"));
        sender.sendMessage(plugin.getMessageManager().color("  &8» &7Discord &#34e8eb/unlink &8- &7unlink from Discord side"));
        sender.sendMessage(plugin.getMessageManager().color(border));
    }

    /**
     * Prints the Discord bot setup checklist as ten numbered steps, followed by a troubleshooting
     * note. The configuration key names shown (bot-token, channel and role IDs, ai.* entries) are
     * plain text, so renaming a key in discord.yml requires editing these strings too.
     */
    private void sendBotSetupHelp(CommandSender sender) {
        String border = "&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
        sender.sendMessage(plugin.getMessageManager().color(border));
        sender.sendMessage(plugin.getMessageManager().color("        &#34e8eb&lDiscord Bot Setup Guide"));
        sender.sendMessage(plugin.getMessageManager().color("&7Full checklist to get the Discord bot online."));
        sender.sendMessage(plugin.getMessageManager().color(""));
        sender.sendMessage(plugin.getMessageManager().color("&e1. &fCreate the application"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Go to discord.com/developers/applications → New Application."));
        sender.sendMessage(plugin.getMessageManager().color("&e2. &fCreate the bot user"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Open the \"Bot\" tab → Add Bot (or Reset Token to get one)."));
        sender.sendMessage(plugin.getMessageManager().color("&e3. &fEnable Privileged Gateway Intents &c(required!)"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Still in the \"Bot\" tab, turn ON:"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fPRESENCE INTENT"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fSERVER MEMBERS INTENT &7(needed for role sync / DMs)"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fMESSAGE CONTENT INTENT &7(needed for AI channel/mentions)"));
        // Part of step 3; it explains the failure symptoms that the troubleshooting lines at the
        // end point back to.
        sender.sendMessage(plugin.getMessageManager().color("   &7Without these, the bot fails to login or ignores messages."));
        sender.sendMessage(plugin.getMessageManager().color("&e4. &fCopy the bot token"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Paste it into discord.yml → bot-token: \"...\""));
        sender.sendMessage(plugin.getMessageManager().color("   &c⚠ Never share this token publicly."));
        sender.sendMessage(plugin.getMessageManager().color("&e5. &fInvite the bot to your server"));
        sender.sendMessage(plugin.getMessageManager().color("   &7OAuth2 → URL Generator → scopes: bot, applications.commands"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Permissions: Administrator (easiest) or at minimum:"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Manage Roles, Manage Messages, Send Messages, Embed Links,"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Read Message History, Manage Nicknames, Connect/Speak (TTS)."));
        sender.sendMessage(plugin.getMessageManager().color("&e6. &fSet your Owner ID"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Discord → enable Developer Mode → right-click your profile"));
        sender.sendMessage(plugin.getMessageManager().color("   &7→ Copy User ID → paste into owner-discord-id / owner-discord-ids."));
        sender.sendMessage(plugin.getMessageManager().color("&e7. &fFill in the channel IDs in discord.yml"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Right-click each channel → Copy Channel ID, then paste into:"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &ftier-channel-id, ss-alert-channel-id"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fchatcode-channel-id, announce-channel-id"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fpre-register-channel-id, link-log-channel-id"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fminecraft-chat-channel-id (Discord ↔ MC chat relay)"));
        sender.sendMessage(plugin.getMessageManager().color("   &8» &fai.dedicated-channel-id (auto AI-reply channel, optional)"));
        sender.sendMessage(plugin.getMessageManager().color("&e8. &fSet your role IDs"));
        sender.sendMessage(plugin.getMessageManager().color("   &7staffmod-role-id (Staff), tester-role-id (Tier testers)."));
        sender.sendMessage(plugin.getMessageManager().color("&e9. &f(Optional) Enable the AI assistant"));
        sender.sendMessage(plugin.getMessageManager().color("   &7Set ai.enabled: true, add ai.api-key (OpenRouter recommended)."));
        sender.sendMessage(plugin.getMessageManager().color("&e10. &fReload"));
        // The step tells users to run /staffmodreload, so the reload command's name here has to
        // match the registered one.
        sender.sendMessage(plugin.getMessageManager().color("   &7Run /staffmodreload in-game — no restart needed."));
        sender.sendMessage(plugin.getMessageManager().color(""));
        // The quoted console prefix is only text; it must be kept in step with whatever prefix the
        // Discord login code actually logs.
        sender.sendMessage(plugin.getMessageManager().color("&7Check console for &c[DiscordManager] Login failed &7if the bot"));
        sender.sendMessage(plugin.getMessageManager().color("&7doesn't come online — that almost always means a bad token"));
        sender.sendMessage(plugin.getMessageManager().color("&7or a missing Privileged Gateway Intent (step 3)."));
        sender.sendMessage(plugin.getMessageManager().color(border));
    }

    /**
     * Returns suggestions only for the first argument; deeper positions and senders without
     * staffmod.admin get an empty list, which shows no suggestions instead of Bukkit's default
     * player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.admin")) return java.util.Collections.emptyList();
        if (args.length == 1) {
            // Lower-casing the typed text matches the lower-case option names, so "BoT" narrows to
            // "bot-setup"; an empty argument matches both options because every string starts with
            // "".
            String typed = args[0].toLowerCase();
            return Arrays.asList("link", "bot-setup").stream()
                    .filter(s -> s.startsWith(typed))
                    .collect(Collectors.toList());
        }
        return java.util.Collections.emptyList();
    }
}
