/*
 * Starts and stops a maintenance period through the plugin's maintenance manager, with the label
 * deciding which. The stop label only needs an active period, while any other label reads a
 * reason, an estimated time and a priority from the arguments. parseEstimatedTime turns the time
 * into milliseconds, and startMaintenance receives both that number and the raw time text.
 * onTabComplete suggests values for each of the three slots.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MaintenanceCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public MaintenanceCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.maintenance")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // /maintenancestop
        if (label.toLowerCase().equals("maintenancestop")) {
            // Stopping requires an active period; the name recorded is the player's, or Console
            // for any non-player sender.
            if (!plugin.getMaintenanceManager().isActive()) {
                sender.sendMessage(plugin.getMessageManager().color(
                        "&#ff5555&l✖ &cNo active maintenance."
                ));
                return true;
            }

            String stoppedBy = sender instanceof Player ? ((Player) sender).getName() : "Console";
            plugin.getMaintenanceManager().stopMaintenance(stoppedBy);

            sender.sendMessage(plugin.getMessageManager().color(
                    "&#55ff55&l✔ &7Maintenance stopped. Discord embed sent."
            ));
            return true;
        }

        // /maintenance <reason> <estimatedTime> <priority>
        if (args.length < 3) {
            // Three arguments are the minimum because the last two are fixed slots and the reason
            // needs at least one word.
            sender.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l✖ &cUsage: /maintenance <reason> <estimatedTime> <priority>"
            ));
            sender.sendMessage(plugin.getMessageManager().color(
                    " &8» &7Priority: &cCritical &7/ &eHigh &7/ &aNormal"
            ));
            sender.sendMessage(plugin.getMessageManager().color(
                    " &8» &7Example: &f/maintenance \"Server update\" \"2-3h\" Critical"
            ));
            return true;
        }

        // The last two arguments are the time and priority; the words before them are the reason,
        // so a multi-word reason works quoted (as in the example) or not.
        String reason = String.join(" ", Arrays.copyOfRange(args, 0, args.length - 2)).replaceAll("^\"|\"$", "");
        // Only one leading and one trailing double quote are stripped, so inner quotes stay in the
        // text.
        String estimatedStr = args[args.length - 2].replaceAll("^\"|\"$", "");
        String priority = args[args.length - 1];

        // The check ignores case, but the priority is passed on exactly as typed, so high stays
        // lowercase.
        if (!priority.equalsIgnoreCase("Critical") && !priority.equalsIgnoreCase("High") && !priority.equalsIgnoreCase("Normal")) {
            sender.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l✖ &cInvalid priority. Use: Critical, High, or Normal"
            ));
            return true;
        }

        // Always positive, since time text with nothing usable falls back to one hour.
        long estimatedMs = parseEstimatedTime(estimatedStr);

        plugin.getMaintenanceManager().startMaintenance(reason, estimatedStr, priority, estimatedMs);

        sender.sendMessage(plugin.getMessageManager().color(
                "&#34e8eb&l✔ &7Maintenance started! Discord embed sent to announce channel."
        ));
        sender.sendMessage(plugin.getMessageManager().color(
                " &8» &7Reason: &f" + reason
        ));
        sender.sendMessage(plugin.getMessageManager().color(
                " &8» &7Estimated: &f" + estimatedStr
        ));
        sender.sendMessage(plugin.getMessageManager().color(
                " &8» &7Priority: &f" + priority
        ));

        return true;
    }

    /**
     * Drops every character other than digits and h, m, d, then sums each number-unit pair. For
     * example, 1h30m gives 3,600,000 + 1,800,000 = 5,400,000 ms, and 2d gives 172,800,000. A total
     * of zero, as with digits lacking a unit, becomes the one-hour default.
     */
    private long parseEstimatedTime(String estimated) {
        try {
            estimated = estimated.toLowerCase().replaceAll("[^0-9hmd]", "");
            long total = 0;
            Matcher m = Pattern.compile("(\\d+)([hmd])").matcher(estimated);
            // Pairs may come in any order and repeats add up, so 30m30m counts as one hour.
            while (m.find()) {
                long value = Long.parseLong(m.group(1));
                switch (m.group(2)) {
                    case "h": total += value * 3600000; break;
                    case "m": total += value * 60000; break;
                    case "d": total += value * 86400000; break;
                }
            }
            return total > 0 ? total : 3600000;
        } catch (Exception e) {
            return 3600000; // default 1 hour
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.maintenance")) return Collections.emptyList();

        // The stop form takes no arguments, so it gets no suggestions.
        if (label.equalsIgnoreCase("maintenancestop")) return Collections.emptyList();

        if (args.length == 1) {
            // The reason is free text, so a placeholder is shown instead of completions.
            return Collections.singletonList("<reason>");
        }
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            return Arrays.asList("30m", "1h", "2h", "3h", "6h", "12h", "1d").stream()
                    .filter(s -> s.startsWith(partial)).collect(Collectors.toList());
        }
        if (args.length == 3) {
            String partial = args[2].toLowerCase();
            return Arrays.asList("Critical", "High", "Normal").stream()
                    .filter(s -> s.toLowerCase().startsWith(partial)).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
