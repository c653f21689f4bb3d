/*
 * Pushes a player's Minecraft rank to their linked Discord account through the plugin's
 * LinkManager. It can sync every linked online player, the sender, or one named online player.
 * Checks run in a fixed order: the base permission, then whether a link manager exists, then the
 * "all" branch with its own permission, and otherwise target resolution. A single-target sync
 * reports back through a callback, and the reply to the sender is passed through the plugin
 * scheduler's runGlobal. Tab completion offers "all" and online names that match the typed prefix,
 * each gated by the permission its branch needs.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.LinkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SyncRankCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public SyncRankCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The two prefixes differ only in their trailing colour code, &7 for progress and &c for
        // errors, and text appended after them keeps that colour until another code appears.
        String prefix      = "&#34e8eb&lStaffMod &8| &7";
        String errorPrefix = "&#34e8eb&lStaffMod &8| &c";

        if (!sender.hasPermission("staffmod.syncrank")) {
            sender.sendMessage(plugin.getMessageManager().color("&cYou don't have permission to use this command."));
            return true;
        }

        LinkManager linkManager = plugin.getLinkManager();
        // The link manager is checked before any arguments are read, so every form of the command
        // fails with the same message when it is missing.
        if (linkManager == null) {
            sender.sendMessage(plugin.getMessageManager().color(errorPrefix + "Link system is currently unavailable."));
            return true;
        }

        // /syncrank all
        if (args.length == 1 && args[0].equalsIgnoreCase("all")) {
            // "all" is taken only when it is the sole argument and needs staffmod.syncrank.all on
            // top of staffmod.syncrank; "/syncrank all x" falls through to the player branch and
            // looks up a player named "all".
            if (!sender.hasPermission("staffmod.syncrank.all")) {
                sender.sendMessage(plugin.getMessageManager().color("&cYou don't have permission to sync all players."));
                return true;
            }
            // The single-argument syncByMinecraft returns nothing here, so count is the number of
            // syncs started, not finished; with 5 players online and 3 of them linked, the reply
            // says 3.
            int count = 0;
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (linkManager.isLinked(online.getUniqueId())) {
                    linkManager.syncByMinecraft(online.getUniqueId()); // fire-and-forget
                    count++;
                }
            }
            sender.sendMessage(plugin.getMessageManager().color(prefix + "Syncing &f" + count + " &7linked online players to Discord..."));
            return true;
        }

        // /syncrank [player]
        UUID targetUuid;
        // Both branches below fill targetUuid and targetName, so the link check and the sync after
        // them run the same way for self and others.
        String targetName;

        // With no arguments the sender syncs themselves, which needs a Player; console has to name
        // a target.
        if (args.length == 0) {
            // Self-sync — must be a player
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player: /syncrank <player>"));
                return true;
            }
            targetUuid = player.getUniqueId();
            targetName = player.getName();
        } else {
            // Sync another player — requires permission
            if (!sender.hasPermission("staffmod.syncrank.others")) {
                sender.sendMessage(plugin.getMessageManager().color("&cYou don't have permission to sync other players."));
                return true;
            }
            // Bukkit.getPlayer finds online players only and may match a partial name, so
            // targetName is taken from the resolved player rather than from args[0].
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(plugin.getMessageManager().color(errorPrefix + "Player &f" + args[0] + " &cis not online."));
                return true;
            }
            targetUuid = target.getUniqueId();
            targetName = target.getName();
        }

        // The link check comes after target resolution, so the error names the resolved player.
        if (!linkManager.isLinked(targetUuid)) {
            sender.sendMessage(plugin.getMessageManager().color(errorPrefix + "&f" + targetName + " &cis not linked to Discord."));
            return true;
        }

        // The progress line is sent before the sync is started, so it shows up even when the
        // callback later reports a failure.
        sender.sendMessage(plugin.getMessageManager().color(prefix + "Syncing rank for &f" + targetName + " &7to Discord..."));
        // The callback's result carries success, groupDisplay, nickname and errorMessage; the
        // success reply uses the group and nickname, and the failure reply uses only errorMessage.
        linkManager.syncByMinecraft(targetUuid, result ->
            plugin.getScheduler().runGlobal(() -> {
                if (result.success) {
                    sender.sendMessage(plugin.getMessageManager().color(
                        "&#34e8eb&lStaffMod &8| &7Synced &f" + targetName
                        + " &7→ Discord role &f" + result.groupDisplay
                        + " &7& nickname &f" + result.nickname
                    ));
                } else {
                    sender.sendMessage(plugin.getMessageManager().color(
                        "&#34e8eb&lStaffMod &8| &cSync failed for &f" + targetName
                        + " &c— " + result.errorMessage
                    ));
                }
            })
        );
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument gets suggestions; any later position returns an empty list.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            String partial = args[0].toLowerCase();

            // "all".startsWith(partial) is true for an empty partial, so "all" is offered before
            // anything has been typed.
            if (sender.hasPermission("staffmod.syncrank.all") && "all".startsWith(partial)) {
                completions.add("all");
            }

            if (sender.hasPermission("staffmod.syncrank.others")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(partial)) {
                        completions.add(player.getName());
                    }
                }
            }
        }

        return completions;
    }
}
