/*
 * Handles /chatcode forceevent, which makes the DiscordManager start a Chat Code event at once.
 * Any other argument, or none, only prints the usage line.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class ChatCodeCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public ChatCodeCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.chatcode")) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cNo permission."));
            return true;
        }
        // The subcommand is matched case-insensitively, so "FORCEEVENT" also works.
        if (args.length == 0 || !args[0].equalsIgnoreCase("forceevent")) {
            sender.sendMessage(plugin.getMessageManager().color("&#34e8eb&l\u2756 &7Usage: &f/chatcode forceevent"));
            return true;
        }
        // The confirmation below is sent right after this call returns.
        plugin.getDiscordManager().forceChatCode();
        sender.sendMessage(plugin.getMessageManager().color("&#55ff55&l\u2714 &7Chat Code event forced."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The only suggestion is the single subcommand, offered for the first argument.
        if (args.length == 1) return Collections.singletonList("forceevent");
        return Collections.emptyList();
    }
}
