/*
 * Handles /flyspeed <1-10> [player]: it checks that the speed is a whole number from 1 to 10 and
 * resolves the target, the sender unless a second argument names an online player. It then scales
 * the number to Bukkit's fly speed and tells the target, and the sender too when they differ.
 * Acting on others needs staffmod.flyspeed.others. Tab completion suggests the ten speeds and then
 * online names.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FlySpeedCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public FlySpeedCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.flyspeed")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().color("&cUsage: /flyspeed <1-10> [player]"));
            return true;
        }

        int speed;
        // Non-integers such as "abc" or "5.5" are refused here, before any range check.
        try { speed = Integer.parseInt(args[0]); } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessageManager().color("&cSpeed must be a number between 1 and 10."));
            return true;
        }

        // Zero, negative values and anything above 10 are refused.
        if (speed < 1 || speed > 10) {
            sender.sendMessage(plugin.getMessageManager().color("&cSpeed must be between 1 and 10."));
            return true;
        }

        // Resolve target
        Player target;
        // A second argument picks the target; an unknown name is reported before the others
        // permission is checked.
        if (args.length >= 2) {
            target = plugin.getServer().getPlayer(args[1]);
            if (target == null || !target.isOnline()) {
                sender.sendMessage(plugin.getMessageManager().format("player-not-found", "%player%", args[1]));
                return true;
            }
            if (!target.equals(sender) && !sender.hasPermission("staffmod.flyspeed.others")) {
                sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                return true;
            }
        } else {
            // Without a second argument the sender is the target, so a non-player sender has to
            // name a player.
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player: /flyspeed <1-10> <player>"));
                return true;
            }
            target = (Player) sender;
        }

        // Map 1-10 to Bukkit fly speed 0.1-1.0
        float bukkitSpeed = speed / 10.0f;
        // The division by 10.0f gives the float fly speed: 1 becomes 0.1, 5 becomes 0.5 and 10
        // becomes 1.0.
        target.setFlySpeed(bukkitSpeed);

        target.sendMessage(plugin.getMessageManager().color("&#55ff55&l\u2714 &aFly speed set to &e" + speed + "&a/10."));
        // The sender gets a separate report only when it is not the target.
        if (!target.equals(sender)) {
            sender.sendMessage(plugin.getMessageManager().color("&aSet fly speed to &e" + speed + "&a/10 for &e" + target.getName()));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.flyspeed")) return Collections.emptyList();

        if (args.length == 1) {
            // Suggest speed numbers 1-10
            String prefix = args[0].toLowerCase();
            // Prefix matching on the text means typing "1" suggests both "1" and "10".
            return IntStream.rangeClosed(1, 10)
                    .mapToObj(String::valueOf)
                    .filter(s -> s.startsWith(prefix))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            // Suggest online player names
            String prefix = args[1].toLowerCase();
            // Names are matched by case-insensitive prefix, with no visibility filter.
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
