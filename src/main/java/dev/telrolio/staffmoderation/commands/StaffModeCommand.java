/*
 * Dispatches the /staffmod subcommands and their tab completion. Built-in subcommands such as
 * toggle, ss, chat, redstone, optimizer, maintenance, web and update are handled in one switch,
 * each with its own permission check. Any first argument found in DELEGATABLE_COMMANDS is
 * forwarded, without that argument, to the executor or tab completer registered under the same
 * command name. The staffmod.use gate applies to everything except those forwarded names, which
 * rely on the target command's own permission. A maintenance kick queues per-player kicks on the
 * plugin scheduler and, only while maintenance is active, replaces the join blocker kept in a
 * field.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.StaffGUI;
import dev.telrolio.staffmoderation.listeners.MaintenanceJoinBlocker;
import dev.telrolio.staffmoderation.managers.MaintenanceManager;
import dev.telrolio.staffmoderation.managers.RemoteCommandManager;
import dev.telrolio.staffmoderation.optimizer.RedstoneOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class StaffModeCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;
    // The join blocker registered by the last maintenance kick, replaced by the next one.
    private MaintenanceJoinBlocker joinBlocker;

    public StaffModeCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // ── Delegatable commands must be handled before the staffmod.use gate ──
        if (args.length > 0 && DELEGATABLE_COMMANDS.contains(args[0].toLowerCase())) {
            // no staffmod.use check for delegatable commands
        } else if (!sender.hasPermission("staffmod.use")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // No arguments, or "gui" in any case, opens the staff GUI. Only players can see it, so
        // other senders get an error line.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                StaffGUI.open(plugin, player);
            } else {
                sender.sendMessage(plugin.getMessageManager().color("&cThis command requires a player."));
            }
            return true;
        }

        // The subcommand is lowercased so that "/sm Toggle" matches. No case label shares a name
        // with DELEGATABLE_COMMANDS, so every forwarded name lands in the default branch.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "toggle":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(plugin.getMessageManager().color("&cThis command requires a player."));
                    return true;
                }
                plugin.getStaffModeManager().toggle((Player) sender);
                break;

            case "tier":
                // Unlike toggle, the tier, ss and chat branches return silently for a non-player
                // sender.
                if (!(sender instanceof Player)) return true;
                Player pTier = (Player) sender;
                if (!pTier.hasPermission("staffmod.tier")) {
                    pTier.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                StaffGUI.openTierQueue(plugin, pTier);
                break;

            case "ss":
                if (!(sender instanceof Player)) return true;
                Player pSS = (Player) sender;
                if (!pSS.hasPermission("staffmod.ss")) {
                    pSS.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    pSS.sendMessage(plugin.getMessageManager().format("usage", "%usage%", "/staffmod ss <player>"));
                    return true;
                }
                // The name is resolved among online players. An offline or unknown name gives
                // null, and the reply reuses the ban.not-found message.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    pSS.sendMessage(plugin.getMessageManager().format("ban.not-found", "%player%", args[1]));
                    return true;
                }
                plugin.getSSManager().toggleSS(target, pSS);
                break;

            case "chat":
                if (!(sender instanceof Player)) return true;
                Player staff = (Player) sender;
                if (!staff.hasPermission("staffmod.chat")) {
                    staff.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                // A bare "/sm chat" toggles the sender's staff chat mode and reports the state
                // read back afterwards. With more words, they are rejoined with single spaces and
                // sent once, so "/sm chat brb 5" sends "brb 5".
                if (args.length < 2) {
                    plugin.getStaffChatManager().toggleStaffChat(staff);
                    boolean inChat = plugin.getStaffChatManager().isInStaffChat(staff);
                    staff.sendMessage(plugin.getMessageManager().get(inChat ? "staff-chat.toggle-on" : "staff-chat.toggle-off"));
                    return true;
                }
                String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                plugin.getStaffChatManager().sendStaffMessage(staff, message);
                break;

            // The braces give this case its own scope, so the optimizer case can declare ro again.
            // A null optimizer means the module was not loaded, and every action here needs it.
            case "redstone": {
                if (!sender.hasPermission("staffmod.optimizer")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                RedstoneOptimizer ro = plugin.getRedstoneOptimizer();
                if (ro == null) {
                    sender.sendMessage(plugin.getMessageManager().color("&cOptimizer is not loaded."));
                    return true;
                }
                if (args.length < 2) {
                    sendRedstoneHelp(sender);
                    return true;
                }
                switch (args[1].toLowerCase()) {
                    // on and off flip the single global switch also used by "/sm optimizer
                    // on|off", and announce the change to the whole server through broadcast.
                    case "on":
                        ro.setGlobalEnabled(true);
                        broadcast(sender, "&8[&bOptimizer&8] &aRedstone Optimizer enabled by &f" + sender.getName() + "&a.");
                        break;
                    case "off":
                        ro.setGlobalEnabled(false);
                        broadcast(sender, "&8[&bOptimizer&8] &cRedstone Optimizer disabled by &f" + sender.getName() + "&c.");
                        break;
                    case "optimize":
                        // The first line is sent before triggerDropClear runs and the second after
                        // it returns.
                        sender.sendMessage(plugin.getMessageManager().color("&8[&bOptimizer&8] &7Running manual optimization..."));
                        ro.triggerDropClear();
                        sender.sendMessage(plugin.getMessageManager().color("&8[&bOptimizer&8] &aDrop clear triggered."));
                        break;
                    case "reload":
                        ro.reload();
                        sender.sendMessage(plugin.getMessageManager().color("&8[&bOptimizer&8] &aRedstone config reloaded."));
                        break;
                    default:
                        sendRedstoneHelp(sender);
                        break;
                }
                return true;
            }

            // This case has the same permission and null checks as redstone, but offers stats
            // instead of optimize and reload. A missing or unknown action prints the optimizer
            // help.
            case "optimizer": {
                if (!sender.hasPermission("staffmod.optimizer")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                RedstoneOptimizer ro = plugin.getRedstoneOptimizer();
                if (ro == null) {
                    sender.sendMessage(plugin.getMessageManager().color("&cOptimizer module is not loaded."));
                    return true;
                }
                if (args.length < 2) {
                    sendOptimizerHelp(sender);
                    return true;
                }
                switch (args[1].toLowerCase()) {
                    case "stats":
                        sendOptimizerStats(sender, ro);
                        break;
                    case "on":
                        ro.setGlobalEnabled(true);
                        broadcast(sender, "&8[&bOptimizer&8] &aOptimizer enabled by &f" + sender.getName() + "&a.");
                        break;
                    case "off":
                        ro.setGlobalEnabled(false);
                        broadcast(sender, "&8[&bOptimizer&8] &cOptimizer disabled by &f" + sender.getName() + "&c.");
                        break;
                    default:
                        sendOptimizerHelp(sender);
                        break;
                }
                return true;
            }

            case "maintenance": {
                if (!sender.hasPermission("staffmod.maintenance")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                // kick and status are the only actions; anything else, or no action, prints the
                // maintenance help.
                if (args.length < 2) {
                    sendMaintenanceHelp(sender);
                    return true;
                }
                switch (args[1].toLowerCase()) {
                    case "kick":
                        handleMaintenanceKick(sender);
                        break;
                    case "status": {
                        MaintenanceManager mm = plugin.getMaintenanceManager();
                        // A missing manager is treated the same as no active maintenance.
                        if (mm != null && mm.isActive()) {
                            sender.sendMessage(plugin.getMessageManager().color(
                                    "&8[&bMaintenance&8] &7Active — Reason&8: &f" + mm.getReason()
                                    + " &8| ETA&8: &f" + mm.getEstimatedTime()
                                    + " &8| Priority&8: &f" + mm.getPriority()));
                        } else {
                            sender.sendMessage(plugin.getMessageManager().color("&8[&bMaintenance&8] &7No active maintenance."));
                        }
                        break;
                    }
                    default:
                        sendMaintenanceHelp(sender);
                        break;
                }
                return true;
            }

            case "web": {
                // A null manager and a disabled one both end here with the same hint.
                RemoteCommandManager rcm = plugin.getRemoteCommandManager();
                if (rcm == null || !rcm.isEnabled()) {
                    sender.sendMessage(plugin.getMessageManager().color("&cRemote web monitor is not enabled - set server-name in web.yml first."));
                    return true;
                }
                sender.sendMessage(plugin.getMessageManager().color("&7Generating monitor link..."));
                // The reply comes through the callback instead of a return value, so "Generating
                // monitor link..." is always sent first. A non-null url is shown; otherwise the
                // error text is printed.
                rcm.createOrGetWebPage((url, error) -> {
                    if (url != null) {
                        sender.sendMessage(plugin.getMessageManager().color("&8[&bWeb Monitor&8] &aYour server's monitor page&8: &f" + url));
                        sender.sendMessage(plugin.getMessageManager().color("&7Sign in with the Discord account linked to this server's license to view it."));
                    } else {
                        sender.sendMessage(plugin.getMessageManager().color("&cCouldn't generate a monitor link&8: &f" + error));
                    }
                });
                return true;
            }

            case "update": {
                if (!sender.hasPermission("staffmod.admin")) {
                    sender.sendMessage(plugin.getMessageManager().get("no-permission"));
                    return true;
                }
                // A null checker means it was not loaded. checkNow receives the sender so the
                // result can be reported back to them.
                if (plugin.getUpdateChecker() == null) {
                    sender.sendMessage(plugin.getMessageManager().color("&cUpdate checker is not loaded."));
                    return true;
                }
                plugin.getUpdateChecker().checkNow(sender);
                return true;
            }

            default:
                // Delegate to the subcommand's registered executor
                if (DELEGATABLE_COMMANDS.contains(sub)) {
                    // getCommand looks the name up among this plugin's declared commands. If the
                    // command is absent or has no executor, control falls through to the general
                    // help. When testPermission fails, it sends the denial message to the sender
                    // itself.
                    PluginCommand delegate = plugin.getCommand(sub);
                    if (delegate != null && delegate.getExecutor() != null) {
                        if (!delegate.testPermission(sender)) {
                            return true;
                        }
                        // The subcommand is dropped and its name passed as the label, so "/sm ban
                        // Steve 1d" calls the ban executor with args ["Steve", "1d"]. The
                        // delegate's boolean is returned unchanged, so a false from it makes
                        // Bukkit print this command's usage.
                        String[] delegateArgs = Arrays.copyOfRange(args, 1, args.length);
                        return delegate.getExecutor().onCommand(sender, delegate, sub, delegateArgs);
                    }
                }
                sendHelp(sender);
                break;
        }

        return true;
    }

    /**
     * These names are consulted in three places: the permission bypass, the forwarding in the
     * default branch and tab completion. Every entry is lowercase because every lookup lowercases
     * the argument first. Set.of also makes the set immutable, with no fixed iteration order.
     */
    private static final Set<String> DELEGATABLE_COMMANDS = Set.of(
        "kick", "ban", "tempban", "banip", "unban", "unbanip", "unbanid", "banlist",
        "mute", "tempmute", "unmute", "mutelist", "freeze", "freezechat",
        "vanish", "staffmodreload",
        "report", "reports", "staffhelp",
        "invsee", "chatcode", "announce",
        "tiertest", "maintenancestop", "link", "syncrank", "unlink", "spawnstash",
        "godmode", "fly", "flyspeed",
        "gamemode", "gmc", "gms", "gma", "gmsp"
    );

    // ── Maintenance kick ──────────────────────────────────────────────────

    private void handleMaintenanceKick(CommandSender sender) {
        // Works with or without an active maintenance; only the message text and the join blocker
        // depend on isActive.
        MaintenanceManager mm = plugin.getMaintenanceManager();
        boolean active = mm != null && mm.isActive();
        String serverName = plugin.getServerName();

        String kickMsg;
        // The reason line appears only while maintenance is active. Both variants end with the
        // discord-server setting or its default.
        if (active) {
            kickMsg = "&c" + serverName + " is currently under maintenance.\n"
                    + "&7" + mm.getReason() + "\n\n"
                    + "&7Check our Discord for updates:\n"
                    + "&b" + plugin.getConfig().getString("discord-server", "discord.gg/server");
        } else {
            kickMsg = "&c" + serverName + " is currently under maintenance.\n"
                    + "&7Check our Discord for updates:\n"
                    + "&b" + plugin.getConfig().getString("discord-server", "discord.gg/server");
        }

        // Counts players whose kick was queued, not kicks already done, since each kick runs later
        // through runAtEntity for that player.
        int kicked = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players holding staffmod.maintenance.bypass stay online and are not counted.
            if (online.hasPermission("staffmod.maintenance.bypass")) continue;
            // Declared final so the lambda below can capture it.
            final String msg = plugin.getMessageManager().color(kickMsg);
            plugin.getScheduler().runAtEntity(online, () -> online.kickPlayer(msg));
            kicked++;
        }

        sender.sendMessage(plugin.getMessageManager().color(
                "&8[&bMaintenance&8] &7Kicked &f" + kicked + " &7player(s) from the server."));
        plugin.getLogger().info("[Maintenance] " + sender.getName() + " kicked " + kicked + " players for maintenance.");

        // The old blocker is unregistered before a new one is registered, so at most one listener
        // from this command is active; without that step, repeated kicks would stack duplicate
        // listeners. When maintenance is inactive, the field and any earlier blocker are left as
        // they are.
        if (active) {
            if (joinBlocker != null) HandlerList.unregisterAll(joinBlocker);
            joinBlocker = new MaintenanceJoinBlocker(plugin);
            plugin.getServer().getPluginManager().registerEvents(joinBlocker, plugin);
        }
    }

    // ── Styled output helpers ─────────────────────────────────────────────

    private void sendOptimizerStats(CommandSender sender, RedstoneOptimizer ro) {
        // The stats are read once into s, so every line reflects the same snapshot. The blank
        // color("") lines frame the block in chat.
        RedstoneOptimizer.OptimizerStats s = ro.getStats();
        String brand = "&#34e8eb";
        String sep   = "&8&m──────────────────────────────────────────&r";

        sender.sendMessage(plugin.getMessageManager().color(""));
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lOptimizer Stats &8| &7" + plugin.getServerName()));
        sender.sendMessage(plugin.getMessageManager().color(sep));
        // %.2f prints the TPS with two decimals, such as 19.87, while tpsColor picks the colour
        // from the unrounded value.
        sender.sendMessage(plugin.getMessageManager().color(" &7Current TPS&8: " + tpsColor(s.currentTps) + String.format("%.2f", s.currentTps)));
        sender.sendMessage(plugin.getMessageManager().color(" &7Optimizer&8: " + (ro.isGlobalEnabled() ? "&aEnabled" : "&cDisabled")));
        sender.sendMessage(plugin.getMessageManager().color(sep));
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lSession Stats:"));
        sender.sendMessage(plugin.getMessageManager().color(" &7Redstone Throttled&8: &f" + s.redstoneThrottled));
        sender.sendMessage(plugin.getMessageManager().color(" &7Pistons Cancelled&8: &f" + s.pistonCancelled));
        sender.sendMessage(plugin.getMessageManager().color(" &7Items Cleared&8: &f" + s.itemsCleared));
        sender.sendMessage(plugin.getMessageManager().color(" &7Entities Culled&8: &f" + s.entitiesCulled));
        sender.sendMessage(plugin.getMessageManager().color(" &7Explosions Cancelled&8: &f" + s.explosionsCancelled));
        sender.sendMessage(plugin.getMessageManager().color(sep));
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lEntities Per World:"));
        // Per-world entity counts are printed in the map's own iteration order.
        s.entitiesByWorld.forEach((world, count) ->
                sender.sendMessage(plugin.getMessageManager().color(" &7" + world + "&8: &f" + count)));
        sender.sendMessage(plugin.getMessageManager().color(sep));
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lRedstone Activity Per World (last 30s):"));
        if (s.redstoneByWorld.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().color(" &8No redstone activity detected."));
        } else {
            // Worlds are sorted by redstone event count, highest first. The explicit type witness
            // lets comparingByValue().reversed() compile for Map.Entry<String, Long>.
            s.redstoneByWorld.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .forEach(e -> sender.sendMessage(plugin.getMessageManager()
                            .color(" &7" + e.getKey() + "&8: &f" + e.getValue() + " &7events")));
        }
        sender.sendMessage(plugin.getMessageManager().color(sep));
        sender.sendMessage(plugin.getMessageManager().color(" &7Top Redstone Chunk&8: &f" + s.topHotspot));
        sender.sendMessage(plugin.getMessageManager().color(""));
    }

    /**
     * Lower bounds are inclusive: 19.0 gives green, 18.9 and 16.0 give yellow, 12.0 gives gold,
     * and 11.9 gives red.
     */
    private String tpsColor(double tps) {
        if (tps >= 19.0) return "&a";
        if (tps >= 16.0) return "&e";
        if (tps >= 12.0) return "&6";
        return "&c";
    }

    /**
     * A fixed listing of the built-in subcommands. Forwarded commands are summed up in one line
     * instead of being listed from DELEGATABLE_COMMANDS.
     */
    private void sendHelp(CommandSender sender) {
        String brand = "&#34e8eb";
        sender.sendMessage(plugin.getMessageManager().color(""));
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lStaffModeration &8| &7Commands"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm gui &8— &7Open staff GUI"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm toggle &8— &7Toggle staff mode"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm tier &8— &7Tier test queue"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm redstone <on|off|optimize|reload>"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm optimizer <stats|on|off>"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm maintenance <kick|status>"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm update &8— &7Check for plugin updates"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm web &8— &7Get this server's web monitor link"));
        sender.sendMessage(plugin.getMessageManager().color(" &8/sm <kick|ban|mute|freeze|link|gmc|...> &8— &7All other commands also work here"));
        sender.sendMessage(plugin.getMessageManager().color(""));
    }

    private void sendRedstoneHelp(CommandSender sender) {
        String brand = "&#34e8eb";
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lOptimizer &8| &7/sm redstone <on|off|optimize|reload>"));
        sender.sendMessage(plugin.getMessageManager().color(" &8on &8— &7Enable all optimizer modules"));
        sender.sendMessage(plugin.getMessageManager().color(" &8off &8— &7Disable all optimizer modules"));
        sender.sendMessage(plugin.getMessageManager().color(" &8optimize &8— &7Trigger manual drop clear"));
        sender.sendMessage(plugin.getMessageManager().color(" &8reload &8— &7Reload optimizer config"));
    }

    private void sendOptimizerHelp(CommandSender sender) {
        String brand = "&#34e8eb";
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lOptimizer &8| &7/sm optimizer <stats|on|off>"));
        sender.sendMessage(plugin.getMessageManager().color(" &8stats &8— &7Show entity counts + redstone hotspots"));
        sender.sendMessage(plugin.getMessageManager().color(" &8on &8— &7Enable optimizer"));
        sender.sendMessage(plugin.getMessageManager().color(" &8off &8— &7Disable optimizer"));
    }

    private void sendMaintenanceHelp(CommandSender sender) {
        String brand = "&#34e8eb";
        sender.sendMessage(plugin.getMessageManager().color(brand + "&lMaintenance &8| &7/sm maintenance <kick|status>"));
        sender.sendMessage(plugin.getMessageManager().color(" &8kick &8— &7Kick all non-staff players with maintenance message"));
        sender.sendMessage(plugin.getMessageManager().color(" &8status &8— &7Show current maintenance status"));
    }

    /**
     * Sends the coloured text to everyone and logs a plain copy with the sender's name. The regex
     * removes lowercase legacy codes and &#RRGGBB hex codes, so "&8[&bOptimizer&8] &aOptimizer
     * enabled by &fSteve&a." is logged as "[Optimizer] Optimizer enabled by Steve.".
     */
    private void broadcast(CommandSender sender, String message) {
        Bukkit.broadcastMessage(plugin.getMessageManager().color(message));
        plugin.getLogger().info("[Optimizer] " + sender.getName() + " — " + message.replaceAll("&[0-9a-fk-or]|&#[0-9a-fA-F]{6}", ""));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // For the first argument, the built-ins come first, then the forwarded names in the set's
        // iteration order, all filtered by prefix.
        if (args.length == 1) {
            List<String> opts = new ArrayList<>(List.of("gui", "toggle", "tier", "ss", "chat", "redstone", "optimizer", "maintenance", "update", "web"));
            opts.addAll(DELEGATABLE_COMMANDS);
            return filter(args[0], opts.toArray(new String[0]));
        }
        // From the second argument on, a forwarded name hands completion to that command's
        // completer with the name removed. testPermissionSilent hides suggestions without
        // messaging the sender, and a null result becomes an empty list. The label passed is
        // args[0] as typed, not lowercased.
        if (args.length >= 2 && DELEGATABLE_COMMANDS.contains(args[0].toLowerCase())) {
            PluginCommand delegate = plugin.getCommand(args[0].toLowerCase());
            if (delegate != null && delegate.getTabCompleter() != null) {
                if (!delegate.testPermissionSilent(sender)) {
                    return Collections.emptyList();
                }
                String[] delegateArgs = Arrays.copyOfRange(args, 1, args.length);
                List<String> delegateCompletions = delegate.getTabCompleter().onTabComplete(sender, delegate, args[0], delegateArgs);
                return delegateCompletions != null ? delegateCompletions : Collections.emptyList();
            }
            return Collections.emptyList();
        }
        // Only ss, redstone, optimizer and maintenance have second-argument suggestions;
        // everything else, and any later argument, gets an empty list.
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "ss":
                    List<String> players = new ArrayList<>();
                    Bukkit.getOnlinePlayers().forEach(p -> players.add(p.getName()));
                    return filter(args[1], players.toArray(new String[0]));
                case "redstone":
                    return filter(args[1], "on", "off", "optimize", "reload");
                case "optimizer":
                    return filter(args[1], "stats", "on", "off");
                case "maintenance":
                    return filter(args[1], "kick", "status");
            }
        }
        return Collections.emptyList();
    }

    /**
     * A case-insensitive prefix match that keeps each option's original spelling; an empty partial
     * returns every option.
     */
    private List<String> filter(String partial, String... options) {
        String lower = partial.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String opt : options) {
            if (opt.toLowerCase().startsWith(lower)) result.add(opt);
        }
        return result;
    }
}
