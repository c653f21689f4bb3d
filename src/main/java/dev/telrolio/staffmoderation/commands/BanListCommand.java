/*
 * Handles /banlist: it prints every entry the ban manager returns between divider lines, with a
 * count in the header. Each row shows the id, name, reason and remaining time. It uses the ban
 * permission and offers no tab completion.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.BanManager;
import dev.telrolio.staffmoderation.utils.TimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class BanListCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public BanListCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.ban")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // Read once, so the header count and the rows come from the same collection.
        Collection<BanManager.BanEntry> bans = plugin.getBanManager().getBans();
        sender.sendMessage(plugin.getMessageManager().color("&8&m                                        "));
        sender.sendMessage(plugin.getMessageManager().color("  &b&lBAN LIST &7(" + bans.size() + " entries)"));
        sender.sendMessage(plugin.getMessageManager().color("&8&m                                        "));
        // With no entries the count reads 0 and one "No active bans." row replaces the list.
        if (bans.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().color("  &7No active bans."));
        } else {
            for (BanManager.BanEntry ban : bans) {
                // An entry with id 3, name Steve and reason griefing prints as "#3 | Steve |
                // griefing | " plus whatever formatRemaining gives for its expiry.
                sender.sendMessage(plugin.getMessageManager().color(
                        "  &f#" + ban.getId() + " &7| &e" + ban.getName() +
                        " &7| &f" + ban.getReason() + " &7| &b" + TimeUtil.formatRemaining(ban.getExpiry())
                ));
            }
        }
        sender.sendMessage(plugin.getMessageManager().color("&8&m                                        "));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
