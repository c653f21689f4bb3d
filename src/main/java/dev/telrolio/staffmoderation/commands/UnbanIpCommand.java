/*
 * Removes an IP ban through BanManager.unbanIp, recording the sender's name, and picks the success
 * or not-banned message from the boolean it returns. Tab completion lists the names of the current
 * IP ban entries, filtered by the typed prefix and sorted.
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

public class UnbanIpCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public UnbanIpCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.unbanip")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/unbanip <ip>"));
            return true;
        }

        String ip = args[0];
        // The IP is passed exactly as typed, and the boolean tells whether a ban was removed.
        boolean wasBanned = plugin.getBanManager().unbanIp(ip, sender.getName());

        if (wasBanned) {
            sender.sendMessage(plugin.getMessageManager().format("unbanip.success", "%ip%", ip));
        } else {
            sender.sendMessage(plugin.getMessageManager().format("unbanip.not-banned", "%ip%", ip));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.unbanip")) return Collections.emptyList();

        if (args.length == 1) {
            String currentArg = args[0].toLowerCase();
            // Each ban entry's getName() is offered if it starts with the typed text; typing "10."
            // shows only entries beginning with "10.", in alphabetical order.
            return plugin.getBanManager().getIpBans().stream()
                    .map(entry -> entry.getName())
                    .filter(s -> s.toLowerCase().startsWith(currentArg))
                    .sorted()
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
