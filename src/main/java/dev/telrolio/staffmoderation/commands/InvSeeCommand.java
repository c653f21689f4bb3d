/*
 * Lets a staff player open a GUI that shows another online player's inventory. onCommand runs its
 * checks in order (player sender, staffmod.invsee permission, argument present, target online,
 * target not the sender), then registers the inspection with the plugin's inspection manager
 * before opening the GUI. onTabComplete suggests online player names other than the sender's own.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.InvSeeGUI;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class InvSeeCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public InvSeeCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern variable binds the sender as the staff player used for the rest of the
        // method; console and command blocks stop here, before the permission check.
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(plugin.getMessageManager().get("player-only"));
            return true;
        }

        if (!staff.hasPermission("staffmod.invsee")) {
            staff.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 1) {
            staff.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/invsee <player>"));
            return true;
        }

        // A null result means no online player matched the given name, and the name as typed is
        // echoed back in the not-found message.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            staff.sendMessage(plugin.getMessageManager().format("player-not-found", "%player%", args[0]));
            return true;
        }

        if (target.equals(staff)) {
            staff.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou cannot inspect your own inventory."));
            return true;
        }

        // The inspection is recorded before the GUI opens, so the staff-to-target state already
        // exists when the inventory view appears; keep this order when refactoring.
        plugin.getInvSeeManager().startInspecting(staff, target);
        InvSeeGUI.open(plugin, staff, target);

        staff.sendMessage(plugin.getMessageManager()
                .color("&#34e8eb&l🔍 &7Inspecting inventory of &b" + target.getName() + "&7."));

        return true;
    }

    /**
     * Has no permission check, so players without staffmod.invsee still see name suggestions. For
     * a console sender the equals filter never matches, so every online player is offered.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !p.equals(sender))
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
