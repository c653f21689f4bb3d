/*
 * Kicks an online player with an optional free-text reason, handing the actual removal to the
 * plugin's kick manager. onCommand refuses self-kicks and stops non-op senders from kicking ops.
 * onTabComplete suggests visible online players for the first argument and a fixed set of reason
 * words for the second.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class KickCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public KickCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.kick")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // The reason is optional, so only the player name is required.
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/kick <player> [reason]"));
            return true;
        }

        Player target = plugin.getServer().getPlayer(args[0]);
        // The isOnline() check adds a second guard on top of the null check before the target is
        // used.
        if (target == null || !target.isOnline()) {
            sender.sendMessage(plugin.getMessageManager().format("player-not-found", "%player%", args[0]));
            return true;
        }

        // Players are compared by UUID; a non-player sender such as the console skips this check
        // entirely.
        if (sender instanceof Player && target.getUniqueId().equals(((Player) sender).getUniqueId())) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou cannot kick yourself!"));
            return true;
        }

        // Op protection only applies when the sender is not an op, so an op can kick another op.
        if (target.isOp() && !sender.isOp()) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou cannot kick this administrator!"));
            return true;
        }

        // Everything after the name is joined with single spaces, so "/kick Steve spam in chat"
        // gives the reason "spam in chat"; with only a name the default text is used.
        String reason = args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : "No reason provided";
        // Read before kick() runs, and the confirmation message uses this value.
        String targetName = target.getName();

        plugin.getKickManager().kick(target, reason, sender.getName());
        sender.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &aSuccessfully kicked &e" + targetName));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("staffmod.kick")) return Collections.emptyList();

        if (args.length == 1) {
            String typed = args[0].toLowerCase();
            // The sender is left out, and player senders are only offered players they can see, so
            // hidden players are not given away; the console is offered everyone.
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> {
                        if (sender instanceof Player && p.getUniqueId().equals(((Player) sender).getUniqueId())) {
                            return false;
                        }
                        return !(sender instanceof Player) || ((Player) sender).canSee(p);
                    })
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(typed))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            // Each suggestion is a single token; "Unfair_Advantage" uses an underscore because a
            // space would split it into two arguments. Suggestions cover only the first reason
            // word, though the command accepts reasons of any length.
            List<String> commonReasons = java.util.Arrays.asList("Griefing", "Spamming", "Trolling", "Exploiting", "Unfair_Advantage", "Disrespect");
            String typed = args[1].toLowerCase();
            return commonReasons.stream()
                    .filter(r -> r.toLowerCase().startsWith(typed))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
