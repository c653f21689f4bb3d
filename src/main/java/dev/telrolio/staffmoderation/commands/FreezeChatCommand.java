/*
 * Handles /freezechat, which flips the ChatFreezeManager's frozen state and broadcasts the new
 * state to all players with the sender's name. It takes no arguments and offers no tab completion.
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

public class FreezeChatCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public FreezeChatCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.freezechat")) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cNo permission."));
            return true;
        }
        // Toggled before the state is read, so the broadcast shows the state after the change.
        plugin.getChatFreezeManager().toggle();
        String state = plugin.getChatFreezeManager().isChatFrozen() ? "&#ff5555&lMUTED" : "&#55ff55&lUNMUTED";
        // Everyone online sees who changed the chat state, including console senders under their
        // sender name.
        Bukkit.broadcastMessage(plugin.getMessageManager().color(
                "&#34e8eb&lChat &7has been " + state + " &7by &b" + sender.getName()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The command ignores arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
