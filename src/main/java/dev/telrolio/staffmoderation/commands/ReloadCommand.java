/*
 * Reloads the plugin for senders holding staffmod.reload by handing the whole job, sender
 * included, to the plugin's reload manager. Tab completion never suggests anything.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class ReloadCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public ReloadCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.reload")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }
        // The sender is passed along so that reloadAll can address output to whoever ran the
        // command; this class itself sends nothing after a permitted reload.
        plugin.getReloadManager().reloadAll(sender);
        return true;
    }

    /**
     * The command takes no arguments, so an empty list is returned to suppress Bukkit's default
     * player-name suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
