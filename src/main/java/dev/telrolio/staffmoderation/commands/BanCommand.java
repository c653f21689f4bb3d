/*
 * Handles /ban <player> [reason|preset]: it checks permission, blocks a player banning themselves,
 * and refuses names the ban manager already reports as banned. It then works out a reason and an
 * expiry, either from a named preset under punishment-presets in the plugin config or from the
 * remaining words as free text. It hands these to the ban manager together with the sender's name.
 * Tab completion suggests visible online names for the first argument and preset keys for the
 * second.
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

public class BanCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public BanCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.ban")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/ban <player> [reason|preset]"));
            return true;
        }

        // The name is used exactly as typed; nothing here checks that the player is online or has
        // ever joined.
        String targetName = args[0];

        // Prevent self-ban
        if (sender instanceof Player && targetName.equalsIgnoreCase(sender.getName())) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cYou cannot ban yourself!"));
            return true;
        }

        // Checked before the reason is parsed, so a duplicate ban is refused without reading the
        // config.
        if (plugin.getBanManager().isBanned(targetName)) {
            sender.sendMessage(plugin.getMessageManager().format("ban.already-banned",
                    "%player%", targetName));
            return true;
        }

        // ── Reason / preset ───────────────────────────────────────────────────
        String reason = "No reason provided";
        // Stays -1 unless a TEMPBAN preset yields a positive duration; that value is passed to the
        // ban manager unchanged.
        long expiry = -1;

        if (args.length > 1) {
            // The second argument is tried first as a preset key, so a reason whose first word
            // matches a key is treated as that preset.
            String presetKey = args[1];
            String presetPath = "punishment-presets." + presetKey;

            // With a preset, any words after the key are ignored and the reason comes from the
            // preset's display value, defaulting to the key itself.
            if (plugin.getConfig().contains(presetPath)) {
                String type = plugin.getConfig().getString(presetPath + ".type", "BAN");
                String duration = plugin.getConfig().getString(presetPath + ".duration", "");
                reason = plugin.getConfig().getString(presetPath + ".display", presetKey);

                // Only TEMPBAN presets get an expiry; for example, if parseDuration returns
                // 3600000, expiry becomes the current time plus one hour in milliseconds. A zero
                // or negative result leaves -1.
                if (type.equalsIgnoreCase("TEMPBAN") && !duration.isEmpty()) {
                    long millis = TimeUtil.parseDuration(duration);
                    if (millis > 0) expiry = System.currentTimeMillis() + millis;
                }
            } else {
                // Free text joins every word after the name, so "/ban Steve griefing spawn" gives
                // the reason "griefing spawn".
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }

        plugin.getBanManager().ban(targetName, reason, sender.getName(), expiry);
        sender.sendMessage(plugin.getMessageManager().format("ban.success", "%player%", targetName));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.ban")) return Collections.emptyList();
        if (args.length == 1) {
            String query = args[0].toLowerCase();
            // Player senders are only offered players they can see; the console sees every online
            // name. The prefix match ignores case.
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> sender instanceof Player ? ((Player) sender).canSee(p) : true)
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(query))
                    .collect(Collectors.toList());
        }
        // Preset keys are suggested only if the punishment-presets section exists, filtered by a
        // case-insensitive prefix.
        if (args.length == 2 && plugin.getConfig().getConfigurationSection("punishment-presets") != null) {
            String query = args[1].toLowerCase();
            return plugin.getConfig().getConfigurationSection("punishment-presets")
                    .getKeys(false).stream()
                    .filter(k -> k.toLowerCase().startsWith(query))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
