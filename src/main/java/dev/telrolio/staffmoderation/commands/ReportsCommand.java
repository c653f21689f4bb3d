/*
 * Handles two commands in one executor. "report" lets a player file a report naming a target and a
 * reason, and notifies staff; "reports" opens the report list GUI for holders of staffmod.admin.
 * Senders that are not players get no reply, and tab completion offers online player names for the
 * first argument of report.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.StaffGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ReportsCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public ReportsCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Non-player senders are ignored without a message; returning true stops Bukkit from
        // printing the command's usage.
        if (!(sender instanceof Player)) {
            return true;
        }

        Player player = (Player) sender;
        if (command.getName().equalsIgnoreCase("report")) {
            if (args.length < 2) {
                player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &7Usage: &f/report <player> <reason>"));
                return true;
            }
            String targetName = args[0];
            // The first argument is the target, and every later word is joined into the reason.
            // For example, "/report Steve x-ray near spawn" gives target "Steve" and reason "x-ray
            // near spawn", because trim removes the trailing space. The target name is not checked
            // against online players.
            StringBuilder reason = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                reason.append(args[i]).append(" ");
            }
            String reasonStr = reason.toString().trim();
            
            // Checked first: addReport refuses a report during the cooldown, and staff hear only of a taken one.
            boolean taken = plugin.getReportManager().canReport(player);
            plugin.getReportManager().addReport(player, targetName, reasonStr);
            if (taken) plugin.getReportListener().notifyStaff(player.getName(), targetName, reasonStr);
            
        } else if (command.getName().equalsIgnoreCase("reports")) {
            // A sender without the permission gets no message.
            if (!player.hasPermission("staffmod.admin")) {
                return true;
            }
            StaffGUI.openReports(plugin, player);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("report") && args.length == 1) {
            // The match is a case-insensitive prefix match, so an empty first argument lists every
            // online player.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
