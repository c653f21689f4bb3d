/*
 * Handles /fly, which turns flight on, off, or toggles it, for the sender or a named online
 * player. The arguments are read in three shapes: none, a lone on/off, or a player name with an
 * optional mode. A null mode means toggle. Naming someone other than yourself needs the
 * staffmod.fly.others permission. Tab completion mixes on/off with online names for the first
 * argument and offers on/off for the second.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class FlyCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public FlyCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.fly")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        Player target;
        // Left null when no mode is given, which makes the code below toggle the current state.
        String mode = null;

        // With no arguments the sender toggles their own flight, so a non-player sender has to
        // name a player.
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player: /fly <player> [on|off]"));
                return true;
            }
            target = (Player) sender;
        } else if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            // A lone "on" or "off" is always read as a mode for the sender, so a player named on
            // or off can only be targeted as "/fly on on".
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player: /fly <player> [on|off]"));
                return true;
            }
            target = (Player) sender;
            mode = args[0];
        } else {
            // args[0] is a player name
            target = plugin.getServer().getPlayer(args[0]);
            // An unknown name is reported before the others permission is checked.
            if (target == null || !target.isOnline()) {
                sender.sendMessage(plugin.getMessageManager().format("player-not-found", "%player%", args[0]));
                return true;
            }
            // Only the second argument is read as the mode; anything after it is ignored.
            if (args.length >= 2) mode = args[1];

            // Targeting yourself by name needs only the base permission.
            if (!target.equals(sender) && !sender.hasPermission("staffmod.fly.others")) {
                sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                return true;
            }
        }

        boolean enable;
        // A mode other than on or off, such as "maybe", prints the usage line and changes nothing.
        if (mode != null) {
            if (mode.equalsIgnoreCase("on")) enable = true;
            else if (mode.equalsIgnoreCase("off")) enable = false;
            else { sender.sendMessage(plugin.getMessageManager().color("&cUsage: /fly [player] [on|off]")); return true; }
        } else {
            // Toggle: a player whose flight is currently allowed gets it turned off, and one who
            // cannot fly gets it turned on.
            enable = !target.getAllowFlight();
        }

        target.setAllowFlight(enable);
        // Disabling also stops any flight in progress instead of only removing permission to start
        // flying.
        if (!enable) target.setFlying(false);

        if (enable) target.sendMessage(plugin.getMessageManager().color("&#55ff55&l\u2714 &aFlight enabled."));
        else        target.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cFlight disabled."));
        // The sender gets a separate report only when acting on someone else, so a player
        // targeting themselves sees one message.
        if (!target.equals(sender)) {
            sender.sendMessage(plugin.getMessageManager().color((enable ? "&aEnabled" : "&cDisabled") + " &ffly for &e" + target.getName()));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.fly")) return Collections.emptyList();

        if (args.length == 1) {
            // First arg: "on", "off", or any online player name (mixed)
            List<String> options = new ArrayList<>();
            options.add("on");
            options.add("off");
            // Player names are added without a visibility filter, so every online name can be
            // suggested.
            plugin.getServer().getOnlinePlayers().stream().map(Player::getName).forEach(options::add);

            String prefix = args[0].toLowerCase();
            return options.stream()
                    .filter(opt -> opt.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }

        // After a leading on/off nothing more is expected; after a name, the mode is suggested by
        // prefix.
        if (args.length == 2) {
            // Two-arg form: <player> [on|off]
            if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off")) {
                // Already specified on/off first — no second arg suggestions
                return Collections.emptyList();
            }
            String prefix = args[1].toLowerCase();
            return Arrays.asList("on", "off").stream()
                    .filter(s -> s.startsWith(prefix))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
