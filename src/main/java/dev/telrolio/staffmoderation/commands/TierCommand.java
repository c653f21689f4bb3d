/*
 * One executor serves two labels: "tiertest" goes to handleTierTest, and any other label is
 * handled as /tier. Both work through the plugin's TierManager, for testing sessions, the test
 * location and stored tiers, and through StaffGUI for the queue menus. Setting a tier first reads
 * the old tier, then stores the new one, sends a webhook with both, and finally updates the
 * target's LuckPerms suffix with a console command. Only players can run either label, while tab
 * completion covers the /tier subcommands.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.StaffGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TierCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public TierCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console is rejected for both labels, because every branch needs a player's location, a
        // session, a menu or a player to message.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command is for players only.");
            return true;
        }

        // Routing depends on the label that was used, so any label other than "tiertest" that
        // reaches this executor runs the /tier logic.
        Player player = (Player) sender;

        // ── /tiertest ───────────────────────────────────────────────────────
        if (label.toLowerCase().equals("tiertest")) {
            handleTierTest(player, args);
            return true;
        }

        // ── /tier ───────────────────────────────────────────────────────────
        if (args.length == 0) { sendHelp(player); return true; }

        // Subcommands are matched in lowercase; an unknown one shows help, as does a bare /tier.
        switch (args[0].toLowerCase()) {

            // /tier stop
            case "stop":
                if (!player.hasPermission("staffmod.tier")) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cNo permission.")); return true;
                }
                // The subject is read before endSession so it can still be told afterwards, and it
                // can be null, hence the check before messaging.
                if (plugin.getTierManager().isTesting(player)) {
                    Player subject = plugin.getTierManager().getTestSubject(player);
                    plugin.getTierManager().endSession(player);
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l! &7Testing session ended."));
                    if (subject != null) subject.sendMessage(plugin.getMessageManager().color("&#ff5555&l! &7Your testing session has been ended by &f" + player.getName() + "&7."));
                } else {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou are not in testing mode."));
                }
                break;

            // /tier setloc | /tier setlocation
            case "setloc":
            case "setlocation":
                if (!player.hasPermission("staffmod.tier")) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cNo permission.")); return true;
                }
                // /tier setloc and /tiertest setloc both store the sender's current location
                // through the same setLocation call.
                plugin.getTierManager().setLocation(player.getLocation());
                player.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &7Tier test location set to your current position."));
                break;

            // /tier set <player> <tier>
            case "set": {
                if (!player.hasPermission("staffmod.tier")) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cNo permission.")); return true;
                }
                if (args.length < 3) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cUsage: /tier set <player> <tier>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cPlayer not found.")); return true; }
                // The tier is uppercased before it is stored, so "lt3" is saved as "LT3"; any
                // string is accepted, not only the ten names getTierSuffix knows.
                String newTier = args[2].toUpperCase();
                // The old tier is read before setTier so the webhook can report the change from
                // old to new.
                String oldTier = plugin.getTierManager().getTier(target.getUniqueId());

                // Save tier + webhook
                plugin.getTierManager().setTier(target.getUniqueId(), newTier);
                plugin.getTierManager().sendTierWebhook(player.getName(), target.getName(), oldTier, newTier);

                // Tablist suffix via LuckPerms console command
                applyTierSuffix(target, newTier);

                // Both confirmation messages are sent however the suffix dispatch turned out.
                player.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &7Updated &f" + target.getName() + "&7's tier to &#34e8eb" + newTier));
                target.sendMessage(plugin.getMessageManager().color("&#34e8eb&l❖ &7Your tier has been updated to &#34e8eb&l" + newTier + " &7by &f" + player.getName() + "&7."));
                break;
            }

            default:
                sendHelp(player);
                break;
        }
        return true;
    }

    // ── /tiertest logic ─────────────────────────────────────────────────────

    private void handleTierTest(Player player, String[] args) {
        // /tiertest → open GUI
        if (args.length == 0) {
            // A bare /tiertest opens the queue menu, but only for holders of staffmod.tier.
            if (player.hasPermission("staffmod.tier")) {
                StaffGUI.openTierQueue(plugin, player);
            } else {
                player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cNo permission."));
            }
            return;
        }

        switch (args[0].toLowerCase()) {

            // /tiertest start <player>
            case "start": {
                if (!player.hasPermission("staffmod.tier")) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cNo permission.")); return;
                }
                if (args.length < 2) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cUsage: /tiertest start <player>"));
                    return;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cPlayer not found.")); return; }
                // A tester can run only one session at a time; a second start is refused before
                // startSession is called.
                if (plugin.getTierManager().isTesting(player)) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cYou are already in a testing session."));
                    return;
                }
                plugin.getTierManager().startSession(player, target);
                player.sendMessage(plugin.getMessageManager().color("&#34e8eb&l❖ &7Testing session started with &f" + target.getName() + "&7. Queue embed sent to Discord."));
                target.sendMessage(plugin.getMessageManager().color("&#34e8eb&l❖ &7Your tier test has started. Tester: &f" + player.getName()));
                break;
            }

            // /tiertest queue: a player asks to join the test queue
            case "queue":
                // "queue" has no permission check, so any player can open the confirm-queue menu.
                StaffGUI.openConfirmQueue(plugin, player);
                break;

            // /tiertest setloc
            case "setloc":
            case "setlocation":
                if (!player.hasPermission("staffmod.tier")) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555&l✖ &cNo permission.")); return;
                }
                plugin.getTierManager().setLocation(player.getLocation());
                player.sendMessage(plugin.getMessageManager().color("&#55ff55&l✔ &7Tier test location saved."));
                break;

            default:
                player.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l✖ &cUsage: /tiertest queue | /tiertest start <player> | /tiertest setlocation"));
                break;
        }
    }

    // ── Tablist suffix ──────────────────────────────────────────────────────
    // Uses a LuckPerms console command.
    // Formats: LT1 = &#00A4FC blue-cyan, HT1 = &#00A4FC blue-cyan

    public static void applyTierSuffix(Player player, String tier) {
        // The command runs as console, so it does not depend on the sender's permissions. For
        // example, tier "ht2" gives " &#00A4FCHT2", which is dispatched as lp user Steve meta
        // setsuffix 1 " &#00A4FCHT2".
        String suffix = getTierSuffix(tier);
        // /lp user <name> meta setsuffix 1 "<suffix>", or removesuffix 1 for an unlisted tier so an
        // old tier's suffix is not left shown.
        try {
            // The suffix is wrapped in quotes so its leading space and colour code stay one
            // argument.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), suffix == null
                ? "lp user " + player.getName() + " meta removesuffix 1"
                : "lp user " + player.getName() + " meta setsuffix 1 \"" + suffix + "\"");
        } catch (Exception e) {
            // Dispatch failures are ignored
        }
    }

    /**
     * The tier is uppercased here as well, so callers can pass any case. All ten known tiers share
     * one colour and a leading space that separates the suffix from the name, and anything else
     * returns null.
     */
    private static String getTierSuffix(String tier) {
        switch (tier.toUpperCase()) {
            case "LT1": return " &#00A4FCLT1";
            case "LT2": return " &#00A4FCLT2";
            case "LT3": return " &#00A4FCLT3";
            case "LT4": return " &#00A4FCLT4";
            case "LT5": return " &#00A4FCLT5";
            case "HT1": return " &#00A4FCHT1";
            case "HT2": return " &#00A4FCHT2";
            case "HT3": return " &#00A4FCHT3";
            case "HT4": return " &#00A4FCHT4";
            case "HT5": return " &#00A4FCHT5";
            default:    return null;
        }
    }

    // ── Help ────────────────────────────────────────────────────────────────

    private void sendHelp(Player player) {
        // The header and the Discord line go to everyone; the command lines below are listed only
        // for holders of staffmod.tier.
        player.sendMessage(plugin.getMessageManager().color("&#34e8eb&l❖ &b&lᴛɪᴇʀ ꜱʏꜱᴛᴇᴍ &8| &7ʜᴇʟᴘ"));
        player.sendMessage(plugin.getMessageManager().color(" &8» &7Join the queue via Discord."));
        if (player.hasPermission("staffmod.tier")) {
            player.sendMessage(plugin.getMessageManager().color(" &8» &f/tier set <player> <tier> &8- &7Update a player's tier"));
            player.sendMessage(plugin.getMessageManager().color(" &8» &f/tier setlocation &8- &7Set the tier test arena location"));
            player.sendMessage(plugin.getMessageManager().color(" &8» &f/tier stop &8- &7End your testing session"));
            player.sendMessage(plugin.getMessageManager().color(" &8» &f/tiertest &8- &7Open the tier queue GUI"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // "set" is offered only to holders of staffmod.tier; none of these lists is filtered
            // by what has been typed.
            List<String> opts = new ArrayList<>(Arrays.asList("stop", "setlocation"));
            if (sender.hasPermission("staffmod.tier")) opts.add("set");
            return opts;
        }
        // The second argument of set is completed with every online player's name.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            List<String> players = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(p -> players.add(p.getName()));
            return players;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            // These are the same ten names that getTierSuffix maps to a suffix.
            return Arrays.asList("LT1", "LT2", "LT3", "LT4", "LT5", "HT1", "HT2", "HT3", "HT4", "HT5");
        }
        return Collections.emptyList();
    }
}
