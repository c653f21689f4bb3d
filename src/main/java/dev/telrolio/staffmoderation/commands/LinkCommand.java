/*
 * Player-only command that hands the in-game start of account linking to the plugin's link
 * manager, with no permission check and no arguments read.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LinkCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public LinkCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            // A plain literal is sent here instead of a message-manager key, so this text is not
            // affected by message configuration.
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        plugin.getLinkManager().initiateLinkFromGame(player);
        
        return true;
    }

    /**
     * Returns an empty list so no suggestions appear, not even Bukkit's default player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
