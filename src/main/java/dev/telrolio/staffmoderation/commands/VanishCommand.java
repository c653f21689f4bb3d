/*
 * Toggles the player sender's vanish state through the plugin's VanishManager and announces a fake
 * quit or join message to players who lack vanish permission. Each message text is replaced by a
 * built-in default when it contains "Missing", except the fake broadcasts, which are skipped
 * instead. There are no tab completions.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class VanishCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public VanishCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().color("&cThis command can only use by players"));
            return true;
        }

        Player player = (Player) sender;

        if(!player.hasPermission("staffmod.vanish")) {
            String noPerm = plugin.getMessageManager().get("no-permission");
            // Any message text containing "Missing" is swapped for a built-in default, and the
            // same check is used for the on and off messages below.
            if (noPerm.contains("Missing")) noPerm = "&cNo permission.";
            player.sendMessage(plugin.getMessageManager().color(noPerm));
            return true;
        }

        // The current state is read once and flipped, so each run toggles between vanished and
        // visible.
        if(!plugin.getVanishManager().isVanished(player)) {
            plugin.getVanishManager().setVanished(player,true);
            String onMsg = plugin.getMessageManager().get("vanish.on");
            if (onMsg.contains("Missing")) onMsg = "&aYou are now vanish which means players cant see you";
            player.sendMessage(plugin.getMessageManager().color(onMsg));
            // Vanishing broadcasts a fake quit, and reappearing broadcasts a fake join, so other
            // players see a leave or join that matches the change.
            broadcastFakeMessage(player, "vanish.quit-fake");
        } else {
            plugin.getVanishManager().setVanished(player, false);
            String offMsg = plugin.getMessageManager().get("vanish.off");
            if (offMsg.contains("Missing")) offMsg = "&cYou are now now visible to other players";
            player.sendMessage(plugin.getMessageManager().color(offMsg));
            broadcastFakeMessage(player, "vanish.join-fake");
        }

        return true;
    }

    private void broadcastFakeMessage(Player player, String key) {
        String fakeMsg = plugin.getMessageManager().get(key);
        // With no usable text the broadcast is skipped entirely, with no fallback message.
        if (fakeMsg == null || fakeMsg.isEmpty() || fakeMsg.contains("Missing")) return;

        fakeMsg = fakeMsg.replace("%player%", player.getName());
        fakeMsg = plugin.getMessageManager().color(fakeMsg);

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players with staffmod.vanish and the toggling player themselves never receive the
            // fake message.
            if (!online.hasPermission("staffmod.vanish") && !online.equals(player)) {
                online.sendMessage(fakeMsg);
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
