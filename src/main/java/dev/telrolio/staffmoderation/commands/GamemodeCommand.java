/*
 * Sets a player's game mode from either a mode argument or the alias label the command was run
 * under, and completes its arguments. onCommand checks permission and resolves the mode from the
 * label or the first argument. It then takes the target from the next argument, or uses the
 * sender, with offset marking where that player name sits. onTabComplete repeats the same label
 * test so it knows which argument slot holds the player name.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GamemodeCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;
    /**
     * Full names offered when completing the mode argument; parseMode also accepts short and
     * numeric forms that are never suggested.
     */
    private static final List<String> MODE_NAMES = Arrays.asList("survival", "creative", "adventure", "spectator");

    public GamemodeCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.gamemode")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        GameMode mode;
        int offset;

        // detect alias usage (/gmc, /gms, /gma, /gmsp)
        GameMode aliasMode = modeFromLabel(label);
        // With an alias the mode is fixed, so args[0] is already the player name and offset is 0;
        // otherwise the mode uses args[0] and offset is 1. For example, /gmc Steve and /gamemode c
        // Steve both put Steve in creative.
        if (aliasMode != null) {
            mode = aliasMode;
            offset = 0;
        } else {
            if (args.length < 1) {
                sender.sendMessage(plugin.getMessageManager().color("&cUsage: /gamemode <survival|creative|adventure|spectator> [player]"));
                return true;
            }
            mode = parseMode(args[0]);
            if (mode == null) {
                sender.sendMessage(plugin.getMessageManager().color("&cUnknown gamemode. Use: survival, creative, adventure, or spectator."));
                return true;
            }
            offset = 1;
        }

        Player target;

        // When no name follows the mode, the sender is the target, which only a player can be.
        if (args.length > offset) {
            String targetName = args[offset];
            target = plugin.getServer().getPlayer(targetName);
            if (target == null || !target.isOnline()) {
                sender.sendMessage(plugin.getMessageManager().format("player-not-found", "%player%", targetName));
                return true;
            }
            // The console never equals a player, so it always needs the others permission to name
            // a target; a player naming themselves needs only the base permission.
            if (!target.equals(sender) && !sender.hasPermission("staffmod.gamemode.others")) {
                sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                return true;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getMessageManager().color("&cConsole must specify a player."));
                return true;
            }
            target = (Player) sender;
        }

        target.setGameMode(mode);
        target.sendMessage(plugin.getMessageManager().color(
                "&#55ff55&l✔ &aYour gamemode has been set to &e" + prettyName(mode) + "&a."
        ));
        // A sender who changed their own mode already got the target message, so no second
        // confirmation is sent.
        if (!target.equals(sender)) {
            sender.sendMessage(plugin.getMessageManager().color(
                    "&aSet &e" + target.getName() + "&a's gamemode to &e" + prettyName(mode)
            ));
        }
        return true;
    }

    /**
     * Matched on the lowercased label, so alias case does not matter; any other label, including
     * the main command name, returns null and sends parsing to the arguments.
     */
    private GameMode modeFromLabel(String label) {
        switch (label.toLowerCase()) {
            case "gmc":  return GameMode.CREATIVE;
            case "gms":  return GameMode.SURVIVAL;
            case "gma":  return GameMode.ADVENTURE;
            case "gmsp": return GameMode.SPECTATOR;
            default:     return null;
        }
    }

    /**
     * Accepts the full name, a short form or the numeric form, in any case; anything else yields
     * null, which onCommand reports as an unknown gamemode.
     */
    private GameMode parseMode(String input) {
        switch (input.toLowerCase()) {
            case "survival":  case "s": case "0": return GameMode.SURVIVAL;
            case "creative":  case "c": case "1": return GameMode.CREATIVE;
            case "adventure": case "a": case "2": return GameMode.ADVENTURE;
            case "spectator": case "sp": case "3": return GameMode.SPECTATOR;
            default: return null;
        }
    }

    /**
     * Capitalises only the first letter of the lowercased enum name, so SPECTATOR becomes
     * Spectator.
     */
    private String prettyName(GameMode mode) {
        String name = mode.name().toLowerCase();
        return name.substring(0,1).toUpperCase() + name.substring(1);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.gamemode")) return Collections.emptyList();

        // Same alias test as onCommand: with an alias the player name is argument 0, otherwise it
        // is argument 1, after the mode.
        boolean hasMode = modeFromLabel(label) != null;
        int playerIndex = hasMode ? 0 : 1;

        if (!hasMode && args.length == 1) {
            String partial = args[0].toLowerCase();
            return MODE_NAMES.stream()
                    .filter(m -> m.startsWith(partial))
                    .collect(Collectors.toList());
        }
        // Player names are matched case-insensitively against the typed prefix; past the player
        // slot nothing is suggested.
        if (args.length == playerIndex + 1) {
            String partial = args[playerIndex].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
