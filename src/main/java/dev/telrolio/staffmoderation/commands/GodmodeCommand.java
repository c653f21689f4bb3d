/*
 * Toggles or sets a player's invulnerability flag and completes the command's arguments. onCommand
 * picks the target and an optional on/off word from three argument shapes. It turns that word, or
 * the current flag when no word is given, into the new state. It then applies the state and
 * messages the target, and the sender too when they differ.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GodmodeCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public GodmodeCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.godmode")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        Player target;
        String toggleArg = null;

        if (args.length == 0) {
            // /godmode
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player: /godmode <player> [on|off]"));
                return true;
            }
            target = (Player) sender;
        } else if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            // /godmode on|off
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player: /godmode <player> [on|off]"));
                return true;
            }
            target = (Player) sender;
            // A lone on or off is read as a toggle for the sender, so a player named exactly on or
            // off can only be targeted with a second argument, as in /godmode on off.
            toggleArg = args[0];
        } else {
            // /godmode <player> [on|off]
            String targetName = args[0];
            target = plugin.getServer().getPlayer(targetName);
            if (target == null || !target.isOnline()) {
                sender.sendMessage(plugin.getMessageManager().format("player-not-found", "%player%", targetName));
                return true;
            }
            // The second word is checked only after the permission check, so an unauthorised
            // sender with a bad word gets the permission message first.
            if (args.length >= 2) toggleArg = args[1];

            if (!target.equals(sender) && !sender.hasPermission("staffmod.godmode.others")) {
                sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                return true;
            }
        }

        boolean newState;
        if (toggleArg != null) {
            if (toggleArg.equalsIgnoreCase("on")) {
                newState = true;
            } else if (toggleArg.equalsIgnoreCase("off")) {
                newState = false;
            } else {
                sender.sendMessage(plugin.getMessageManager().color("&cUsage: /godmode [player] [on|off]"));
                return true;
            }
        } else {
            // With no on/off word the flag flips, so running /godmode twice leaves the target as
            // it started.
            newState = !target.isInvulnerable();
        }

        // The state lives in the player's own invulnerable flag; this class keeps no record of it.
        target.setInvulnerable(newState);

        if (newState) {
            target.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &aGodmode enabled — you are now invulnerable."));
        } else {
            target.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cGodmode disabled — you are now vulnerable."));
        }

        if (!target.equals(sender)) {
            sender.sendMessage(plugin.getMessageManager().color(
                    (newState ? "&aEnabled" : "&cDisabled") + " &fgodmode for &e" + target.getName()
            ));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.godmode")) return Collections.emptyList();
        if (args.length == 1) {
            // suggest player names, "on", or "off"
            List<String> options = new ArrayList<>();
            // On and off come first, then online player names, and all are filtered
            // case-insensitively by the typed prefix.
            options.add("on");
            options.add("off");
            plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .forEach(options::add);
            String partial = args[0].toLowerCase();
            return options.stream().filter(s -> s.toLowerCase().startsWith(partial)).collect(Collectors.toList());
        }
        // On and off are offered for the second slot only when the first word was not itself on or
        // off.
        if (args.length == 2 && !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off")) {
            return Arrays.asList("on", "off").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
