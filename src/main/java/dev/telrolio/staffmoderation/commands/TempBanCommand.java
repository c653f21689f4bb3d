/*
 * Bans a player by name until a parsed duration has passed, storing the ban through the plugin's
 * BanManager with a reason joined from the remaining arguments. Checks run in order: permission,
 * argument count, self-ban, protected online target, duration, existing ban; only then is the ban
 * written. The expiry is stored as an absolute millisecond timestamp, and the success message
 * formats the remaining time from it. Tab completion suggests, by argument position, visible
 * online players, preset durations and preset reasons.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.utils.TimeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TempBanCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public TempBanCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.tempban")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/tempban <player> <duration> [reason]"));
            return true;
        }

        String targetName = args[0];
        // The self check compares the typed name case-insensitively and applies only to player
        // senders.
        if (sender instanceof Player && targetName.equalsIgnoreCase(sender.getName())) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou cannot ban yourself!"));
            return true;
        }

        // Protection applies only while the target is online, so an offline bypass or op player
        // can still be banned by name; an op target is protected only from non-op senders.
        Player targetPlayer = plugin.getServer().getPlayer(targetName);
        if (targetPlayer != null && (targetPlayer.hasPermission("staffmod.bypass") || (targetPlayer.isOp() && !sender.isOp()))) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou cannot ban this player."));
            return true;
        }

        // Any result of zero or below is rejected, which includes a zero-length duration.
        long durationMs = TimeUtil.parseDuration(args[1]);
        if (durationMs <= 0) {
            sender.sendMessage(plugin.getMessageManager().color("&#ffaa00&l⚠ &cInvalid duration. Examples: &f30m, 1h, 7d, 30d"));
            return true;
        }

        if (plugin.getBanManager().isBanned(targetName)) {
            sender.sendMessage(plugin.getMessageManager().format("ban.already-banned", "%player%", targetName));
            return true;
        }

        // The expiry is absolute: a duration of 3600000 ms started at time T is stored as T +
        // 3600000.
        long expires = System.currentTimeMillis() + durationMs;
        // Every argument after the duration is joined with single spaces; "/tempban Steve 1d spam
        // in chat" gives the reason "spam in chat".
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "No reason provided";
        
        plugin.getBanManager().ban(targetName, reason, sender.getName(), expires);

        // formatRemaining is computed right after the ban is written, so it shows about the
        // requested duration.
        sender.sendMessage(plugin.getMessageManager().format("tempban.success", "%player%", targetName, "%duration%", TimeUtil.formatRemaining(expires)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.tempban")) return Collections.emptyList();

        if (args.length == 1) {
            String currentArg = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> {
                        // For a player sender, the sender and any player they cannot see are left
                        // out; console gets every online player.
                        if (sender instanceof Player && p.getUniqueId().equals(((Player) sender).getUniqueId())) return false;
                        return !(sender instanceof Player) || ((Player) sender).canSee(p);
                    })
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(currentArg))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            // The preset durations are filtered by the typed prefix, case-insensitively.
            List<String> timeSuggestions = Arrays.asList("30m", "1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d");
            String currentArg = args[1].toLowerCase();
            return timeSuggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(currentArg))
                    .collect(Collectors.toList());
        }

        if (args.length == 3) {
            List<String> reasons = Arrays.asList("Griefing", "Spamming", "Cheating", "Toxicity");
            String currentArg = args[2].toLowerCase();
            return reasons.stream()
                    .filter(r -> r.toLowerCase().startsWith(currentArg))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
