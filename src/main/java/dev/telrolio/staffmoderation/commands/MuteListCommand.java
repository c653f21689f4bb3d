/*
 * Lists every mute the mute manager returns, one line each between divider rows, under a header
 * with the count, for senders holding the mute permission. Each line shows the name, reason,
 * remaining time formatted from the expiry, and who issued the mute.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.MuteManager;
import dev.telrolio.staffmoderation.utils.TimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class MuteListCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public MuteListCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.mute")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        Collection<MuteManager.MuteEntry> mutes = plugin.getMuteManager().getMutes();

        sender.sendMessage(plugin.getMessageManager().color("&8&m                                        "));
        sender.sendMessage(plugin.getMessageManager().color("  &b&lMUTE LIST &7(" + mutes.size() + " entries)"));
        sender.sendMessage(plugin.getMessageManager().color("&8&m                                        "));
        // An empty collection still prints the header with 0 entries, plus a placeholder line.
        if (mutes.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().color("  &7No active mutes."));
        } else {
            for (MuteManager.MuteEntry m : mutes) {
                sender.sendMessage(plugin.getMessageManager().color(
                        "  &e" + m.getName() + " &7| &f" + m.getReason() + " &7| &b" + TimeUtil.formatRemaining(m.getExpiry())
                        + " &7| by &f" + m.getMutedBy()
                ));
            }
        }
        sender.sendMessage(plugin.getMessageManager().color("&8&m                                        "));
        return true;
    }

    /**
     * Returns an empty list rather than null, so Bukkit suggests nothing, not even its default
     * player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return Collections.emptyList();
    }
}
