/*
 * Mutes a player by name with an optional reason through the plugin's mute manager. The target is
 * handled as a plain string and never looked up as an online player, so offline names are accepted
 * as well. Tab completion offers online names first, then reason presets, which come either from a
 * built-in list or from the config's punishment-presets section.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class MuteCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public MuteCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.mute")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/mute <player> [reason]"));
            return true;
        }

        // The name is used exactly as typed, so any case sensitivity in matching is decided inside
        // the mute manager.
        String targetName = args[0];
        // Checking first means that muting an already-muted player reports it and leaves the
        // existing mute's reason and issuer unchanged.
        if (plugin.getMuteManager().isMuted(targetName)) {
            sender.sendMessage(plugin.getMessageManager().format("mute.already-muted", "%player%", targetName));
            return true;
        }

        String reason = "No reason provided";
        if (args.length > 1) {
            // Arguments after the name are joined with spaces, so "/mute Alex spam links" stores
            // "spam links".
            reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
        }

        plugin.getMuteManager().mute(targetName, reason, sender.getName());
        sender.sendMessage(plugin.getMessageManager().format("mute.success", "%player%", targetName));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("staffmod.mute")) return Collections.emptyList();

        // Only currently online players are suggested, even though the command also accepts
        // offline names.
        if (args.length == 1) {
            String typed = args[0].toLowerCase();
            List<String> list = new ArrayList<>();
            plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.getName().toLowerCase().startsWith(typed))
                    .forEach(p -> list.add(p.getName()));
            return list;
        }
        if (args.length == 2) {
            String typed = args[1].toLowerCase();
            List<String> list = new ArrayList<>(java.util.Arrays.asList("Spamming", "Toxicity", "Advertising", "Disrespect", "Inappropriate"));
            // Configured preset names replace the built-in suggestions
            if (plugin.getConfig().getConfigurationSection("punishment-presets") != null) {
                // getKeys(false) takes only the top-level preset names, not nested settings.
                // Because the list is replaced rather than extended, an empty section gives no
                // suggestions at all.
                list.clear();
                list.addAll(plugin.getConfig().getConfigurationSection("punishment-presets").getKeys(false));
            }
            // Case-insensitive prefix filter; for example, "sp" keeps "Spamming" from the built-in
            // list.
            list.removeIf(preset -> !preset.toLowerCase().startsWith(typed));
            return list;
        }
        return Collections.emptyList();
    }
}
