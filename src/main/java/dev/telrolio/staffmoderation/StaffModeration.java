/*
 * Starts and stops the plug-in on a Bukkit server. onEnable builds every manager and helper in a
 * fixed order, then registers the event listeners and binds each command to its executor.
 * onDisable saves and shuts down whichever of those parts were built. The same object is also a
 * listener: it records join times so each session's length can be added to stored playtime on
 * quit, and it passes deaths to the stats manager. It is also the executor for a few commands,
 * which onCommand dispatches to private handlers. Other classes reach shared state only through
 * the getters at the end, which return the fields set once in onEnable.
 */
package dev.telrolio.staffmoderation;

import dev.telrolio.staffmoderation.commands.AnnounceCommand;
import dev.telrolio.staffmoderation.commands.BaltopCommand;
import dev.telrolio.staffmoderation.commands.BanCommand;
import dev.telrolio.staffmoderation.commands.BanListCommand;
import dev.telrolio.staffmoderation.commands.ChatCodeCommand;
import dev.telrolio.staffmoderation.commands.FlyCommand;
import dev.telrolio.staffmoderation.commands.FlySpeedCommand;
import dev.telrolio.staffmoderation.commands.FreezeChatCommand;
import dev.telrolio.staffmoderation.commands.GamemodeCommand;
import dev.telrolio.staffmoderation.commands.GodmodeCommand;
import dev.telrolio.staffmoderation.commands.HelpCommand;
import dev.telrolio.staffmoderation.commands.InvSeeCommand;
import dev.telrolio.staffmoderation.commands.KickCommand;
import dev.telrolio.staffmoderation.commands.LinkCommand;
import dev.telrolio.staffmoderation.commands.MaintenanceCommand;
import dev.telrolio.staffmoderation.commands.MuteCommand;
import dev.telrolio.staffmoderation.commands.MuteListCommand;
import dev.telrolio.staffmoderation.commands.ReloadCommand;
import dev.telrolio.staffmoderation.commands.ReportsCommand;
import dev.telrolio.staffmoderation.commands.ServerInfoCommand;
import dev.telrolio.staffmoderation.commands.SpawnStashCommand;
import dev.telrolio.staffmoderation.commands.StaffModeCommand;
import dev.telrolio.staffmoderation.commands.StatsCommand;
import dev.telrolio.staffmoderation.commands.SyncRankCommand;
import dev.telrolio.staffmoderation.commands.TempBanCommand;
import dev.telrolio.staffmoderation.commands.TierCommand;
import dev.telrolio.staffmoderation.commands.UnbanIpCommand;
import dev.telrolio.staffmoderation.commands.VanishCommand;
import dev.telrolio.staffmoderation.gui.RatingGUI;
import dev.telrolio.staffmoderation.listeners.AntiAdvertiseListener;
import dev.telrolio.staffmoderation.listeners.AntiCheatJoinListener;
import dev.telrolio.staffmoderation.listeners.AntiOpListener;
import dev.telrolio.staffmoderation.listeners.BanListener;
import dev.telrolio.staffmoderation.listeners.ChatInputListener;
import dev.telrolio.staffmoderation.listeners.ChatListener;
import dev.telrolio.staffmoderation.listeners.FreezeChatListener;
import dev.telrolio.staffmoderation.listeners.GUIListener;
import dev.telrolio.staffmoderation.listeners.KickListener;
import dev.telrolio.staffmoderation.listeners.MaintenanceListener;
import dev.telrolio.staffmoderation.listeners.MinecraftChatListener;
import dev.telrolio.staffmoderation.listeners.MuteListener;
import dev.telrolio.staffmoderation.listeners.RatingChatListener;
import dev.telrolio.staffmoderation.listeners.ReloadListener;
import dev.telrolio.staffmoderation.listeners.ReportListener;
import dev.telrolio.staffmoderation.listeners.SSListener;
import dev.telrolio.staffmoderation.listeners.TierListener;
import dev.telrolio.staffmoderation.managers.AntiAdvertiseManager;
import dev.telrolio.staffmoderation.managers.AntiAltsManager;
import dev.telrolio.staffmoderation.managers.AntiOpManager;
import dev.telrolio.staffmoderation.managers.AntiVpnManager;
import dev.telrolio.staffmoderation.managers.BanManager;
import dev.telrolio.staffmoderation.managers.ChatManager;
import dev.telrolio.staffmoderation.managers.CoinflipManager;
import dev.telrolio.staffmoderation.managers.DailyRewardManager;
import dev.telrolio.staffmoderation.managers.DatabaseManager;
import dev.telrolio.staffmoderation.managers.DiscordManager;
import dev.telrolio.staffmoderation.managers.EconomyHook;
import dev.telrolio.staffmoderation.managers.EssentialsHook;
import dev.telrolio.staffmoderation.managers.FeedbackManager;
import dev.telrolio.staffmoderation.managers.FreezeManager;
import dev.telrolio.staffmoderation.managers.GuiManager;
import dev.telrolio.staffmoderation.managers.InvSeeManager;
import dev.telrolio.staffmoderation.managers.KickManager;
import dev.telrolio.staffmoderation.managers.LinkManager;
import dev.telrolio.staffmoderation.managers.MaintenanceManager;
import dev.telrolio.staffmoderation.managers.MessageManager;
import dev.telrolio.staffmoderation.managers.MuteManager;
import dev.telrolio.staffmoderation.managers.PlayerStatsManager;
import dev.telrolio.staffmoderation.managers.PremiumManager;
import dev.telrolio.staffmoderation.managers.ReloadManager;
import dev.telrolio.staffmoderation.managers.RemoteCommandManager;
import dev.telrolio.staffmoderation.managers.ReportManager;
import dev.telrolio.staffmoderation.managers.SSManager;
import dev.telrolio.staffmoderation.managers.SpawnStashManager;
import dev.telrolio.staffmoderation.managers.StaffChatManager;
import dev.telrolio.staffmoderation.managers.StaffModeManager;
import dev.telrolio.staffmoderation.managers.TierManager;
import dev.telrolio.staffmoderation.managers.VanishManager;
import dev.telrolio.staffmoderation.optimizer.RedstoneOptimizer;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;
import dev.telrolio.staffmoderation.utils.AIHelper;
import dev.telrolio.staffmoderation.utils.ConfigUpdater;
import dev.telrolio.staffmoderation.utils.ImageGenHelper;
import dev.telrolio.staffmoderation.utils.StaffModPlaceholders;
import dev.telrolio.staffmoderation.utils.TimeUtil;
import dev.telrolio.staffmoderation.utils.UpdateChecker;
import dev.telrolio.staffmoderation.utils.VoiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start. It builds every manager once, wires listeners and commands, and handles the
 * commands that have no executor class of their own (see onCommand).
 */
public class StaffModeration extends JavaPlugin implements Listener {

    /**
     * Each field is assigned once in onEnable rather than at its declaration, because the server
     * creates the plug-in object before onEnable runs; until then, or after a start that failed
     * partway, a field and its getter can be null.
     */
    private SchedulerAdapter scheduler;
    private ConfigUpdater configUpdater;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private PremiumManager premiumManager;
    private AntiAltsManager antiAltsManager;
    private AntiVpnManager antiVpnManager;
    private AntiOpManager antiOpManager;
    private AntiAdvertiseManager antiAdvertiseManager;
    private BanManager banManager;
    private MuteManager muteManager;
    private KickManager kickManager;
    private FreezeManager freezeManager;
    private ChatManager chatFreezeManager;
    private ReportManager reportManager;
    /**
     * Suggestions and bug reports use two instances of the same class, told apart only by the
     * FeedbackType passed at construction; each has its own getter.
     */
    private FeedbackManager suggestionManager;
    private FeedbackManager bugManager;
    private TierManager tierManager;
    private MaintenanceManager maintenanceManager;
    private SpawnStashManager spawnStashManager;
    private VanishManager vanishManager;
    private StaffChatManager staffChatManager;
    private SSManager ssManager;
    private InvSeeManager invSeeManager;
    private GuiManager guiManager;
    private StaffModeManager staffModeManager;
    private PlayerStatsManager playerStatsManager;
    private EconomyHook economyHook;
    private EssentialsHook essentialsHook;
    private LinkManager linkManager;
    private CoinflipManager coinflipManager;
    private DailyRewardManager dailyRewardManager;
    private AIHelper aiHelper;
    private VoiceHelper voiceHelper;
    private ImageGenHelper imageGenHelper;
    private DiscordManager discordManager;
    private RemoteCommandManager remoteCommandManager;
    private RedstoneOptimizer redstoneOptimizer;
    private ReloadManager reloadManager;
    private UpdateChecker updateChecker;
    /**
     * Kept in a field so getReportListener returns the very instance registered for events, not a
     * second one with separate state.
     */
    private ReportListener reportListener;

    /** When each online player joined, so the session length can be added to playtime on quit. */
    private final Map<UUID, Long> joinedAt = new HashMap<>();

    /**
     * Order matters here: files exist before messages and the database, the database exists before
     * the managers that read it, and every manager and helper exists before any listener or
     * command is registered. That way no event or command can reach a field that is still null.
     */
    @Override
    public void onEnable() {
        scheduler = new SchedulerAdapter(this);
        // Every file is written or merged from the jar before any manager reads one.
        configUpdater = new ConfigUpdater(this);
        configUpdater.updateAll();
        // Built after updateAll, so whatever files it reads are already in place.
        messageManager = new MessageManager(this);
        // Several managers below read the database in their constructors.
        databaseManager = new DatabaseManager(this);

        // The anti-* managers ask PremiumManager whether they are on.
        premiumManager = new PremiumManager(this);
        antiAltsManager = new AntiAltsManager(this);
        antiVpnManager = new AntiVpnManager(this);
        antiOpManager = new AntiOpManager(this);
        antiAdvertiseManager = new AntiAdvertiseManager(this);

        banManager = new BanManager(this);
        muteManager = new MuteManager(this);
        kickManager = new KickManager(this);
        freezeManager = new FreezeManager(this);
        chatFreezeManager = new ChatManager();
        reportManager = new ReportManager(this);
        suggestionManager = new FeedbackManager(this, FeedbackManager.FeedbackType.SUGGESTION);
        bugManager = new FeedbackManager(this, FeedbackManager.FeedbackType.BUG);
        tierManager = new TierManager(this);
        maintenanceManager = new MaintenanceManager(this);
        spawnStashManager = new SpawnStashManager(this);
        vanishManager = new VanishManager(this);
        staffChatManager = new StaffChatManager(this);
        ssManager = new SSManager(this);
        invSeeManager = new InvSeeManager(this);
        guiManager = new GuiManager(this);
        staffModeManager = new StaffModeManager(this);
        playerStatsManager = new PlayerStatsManager(this);
        economyHook = new EconomyHook(this);
        essentialsHook = new EssentialsHook(this);
        linkManager = new LinkManager(this);
        coinflipManager = new CoinflipManager(this);
        dailyRewardManager = new DailyRewardManager(this);

        // The bot answers with these helpers, so they exist before it logs in.
        aiHelper = new AIHelper(this);
        voiceHelper = new VoiceHelper(this);
        imageGenHelper = new ImageGenHelper(this);
        discordManager = new DiscordManager(this);
        remoteCommandManager = new RemoteCommandManager(this);
        redstoneOptimizer = new RedstoneOptimizer(this);
        reloadManager = new ReloadManager(this);
        updateChecker = new UpdateChecker(this);

        // Listeners and commands come only after everything above is built, since this class's own
        // handlers use vanishManager, updateChecker, playerStatsManager and databaseManager
        // directly.
        registerListeners();
        registerCommands();

        // The placeholder expansion is created and registered only when PlaceholderAPI is loaded;
        // otherwise no placeholders are provided.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new StaffModPlaceholders(this).register();
        }
        // Players already online (a reload) start their session now.
        for (Player online : getServer().getOnlinePlayers()) {
            // Without an entry here, onQuit would find no start time for these players and add
            // nothing for their sessions.
            joinedAt.put(online.getUniqueId(), System.currentTimeMillis());
        }
        // The update check runs last. Operators and admins who join later are shown its result
        // through onJoin.
        updateChecker.checkForUpdates();
    }

    /**
     * Saves bans, mutes and reports, then stops the coinflip and Discord parts. It closes the
     * database last, so any of the earlier calls that use it still find it open.
     */
    @Override
    public void onDisable() {
        // Each part is checked because a failed start can leave later ones unbuilt.
        if (banManager != null) banManager.save();
        if (muteManager != null) muteManager.save();
        if (reportManager != null) reportManager.save();
        if (coinflipManager != null) coinflipManager.shutdown();
        if (discordManager != null) {
            // The typing executor is stopped whether or not JDA exists; a null getJda result only
            // skips the JDA shutdown.
            discordManager.shutdownTypingExecutor();
            if (discordManager.getJda() != null) discordManager.getJda().shutdown();
        }
        if (databaseManager != null) databaseManager.close();
    }

    /**
     * Registers every entry of the array in one loop. The entries include this class, for onJoin,
     * onDeath and onQuit, and freezeManager, the only manager among them.
     */
    private void registerListeners() {
        // MaintenanceJoinBlocker is left out: StaffModeCommand registers it during a maintenance kick.
        reportListener = new ReportListener(this);
        Listener[] listeners = {
            this,
            reportListener,
            // FreezeManager holds frozen players in place.
            freezeManager,
            new AntiAdvertiseListener(this),
            new AntiCheatJoinListener(this),
            new AntiOpListener(this),
            new BanListener(this),
            new ChatInputListener(this),
            new ChatListener(this),
            new FreezeChatListener(this),
            new GUIListener(this),
            new KickListener(this),
            new MaintenanceListener(this),
            new MinecraftChatListener(this),
            new MuteListener(this),
            new RatingChatListener(this),
            new ReloadListener(this),
            new SSListener(this),
            new TierListener(this),
        };
        for (Listener listener : listeners) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
    }

    /**
     * Binds each executor to its plugin.yml command names. A name that plugin.yml does not declare
     * is only logged, so the remaining commands still register.
     */
    private void registerCommands() {
        register(new StaffModeCommand(this), "staffmod");
        register(new KickCommand(this), "kick");
        register(new BanCommand(this), "ban");
        register(new TempBanCommand(this), "tempban");
        register(new BanListCommand(this), "banlist");
        register(new UnbanIpCommand(this), "unbanip");
        register(new MuteCommand(this), "mute");
        register(new MuteListCommand(this), "mutelist");
        register(new FreezeChatCommand(this), "freezechat");
        register(new VanishCommand(this), "vanish");
        register(new ReloadCommand(this), "staffmodreload");
        // These executors switch on the command name, so one instance serves each group.
        register(new ReportsCommand(this), "report", "reports");
        register(new HelpCommand(this), "staffhelp");
        register(new InvSeeCommand(this), "invsee");
        register(new ChatCodeCommand(this), "chatcode");
        register(new AnnounceCommand(this), "announce");
        register(new TierCommand(this), "tier", "tiertest");
        register(new MaintenanceCommand(this), "maintenance", "maintenancestop");
        register(new LinkCommand(this), "link");
        register(new SyncRankCommand(this), "syncrank");
        register(new SpawnStashCommand(this), "spawnstash");
        register(new GodmodeCommand(this), "godmode");
        register(new FlyCommand(this), "fly");
        register(new FlySpeedCommand(this), "flyspeed");
        register(new GamemodeCommand(this), "gamemode");
        register(new BaltopCommand(this), "baltop");
        register(new ServerInfoCommand(this), "serverinfo");
        register(new StatsCommand(this), "kills", "death", "playerinfo");
        // banip, unban, unbanid, tempmute, unmute, freeze, unlink and serverrate keep this plug-in
        // as their executor: see onCommand.
    }

    /**
     * Accepts one object that is both executor and tab completer, so a command never gets one
     * without the other. Called with no names, it does nothing.
     */
    private <T extends CommandExecutor & TabCompleter> void register(T handler, String... names) {
        for (String name : names) {
            PluginCommand command = getCommand(name);
            // getCommand returns null for a name absent from plugin.yml; warning and continuing
            // keeps one bad name from stopping the rest of the loop.
            if (command == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }
    }

    // ── Stats and vanish on join, death and quit ─────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Staff who vanished before this player came must stay hidden from them too.
        vanishManager.applyVanishToPlayer(event.getPlayer());
        // Overwrites any earlier entry for the same player, so a stale start time cannot carry
        // into the next session.
        joinedAt.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        // Only operators or holders of staffmod.admin are shown the update notice.
        if (event.getPlayer().isOp() || event.getPlayer().hasPermission("staffmod.admin")) {
            updateChecker.notify(event.getPlayer());
        }
    }

    /**
     * MONITOR handlers run after every other priority for the event, so the death is recorded once
     * other plug-ins have had their turn.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        // getKiller is null when no player caused the death, for example a fall or lava; both
        // killer values passed on are then null.
        Player killer = dead.getKiller();
        playerStatsManager.recordDeath(dead.getUniqueId(), dead.getName(),
                killer != null ? killer.getUniqueId() : null, killer != null ? killer.getName() : null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // remove both reads and clears the entry, so the map keeps only players still online.
        // Example: a session of 125,900 ms adds 125 seconds, because the integer division drops
        // the remainder.
        Long since = joinedAt.remove(player.getUniqueId());
        // A player with no recorded start time adds no playtime.
        if (since != null) {
            databaseManager.addPlaytimeSeconds(player.getUniqueId(), player.getName(),
                    (System.currentTimeMillis() - since) / 1000L);
        }
    }

    // ── Commands with no executor class ──────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on the command's name from plugin.yml, lowercased, not on the label typed, so
        // every alias reaches the same handler.
        switch (command.getName().toLowerCase()) {
            case "banip" -> banIp(sender, args);
            case "unban" -> unban(sender, args);
            case "unbanid" -> unbanId(sender, args);
            case "tempmute" -> tempMute(sender, args);
            case "unmute" -> unmute(sender, args);
            case "freeze" -> freeze(sender, args);
            case "unlink" -> unlink(sender, args);
            case "serverrate" -> {
                // The rating screen is an inventory, so the console and other non-player senders
                // get the player-only message instead.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messageManager.get("player-only"));
                } else {
                    RatingGUI.open(this, player);
                }
            }
            // Returning false for any other name makes Bukkit print that command's usage from
            // plugin.yml. Every handled case returns true, so bad input is answered only by the
            // handlers' own messages.
            default -> { return false; }
        }
        return true;
    }

    /** True when the sender may go on; otherwise it has been told why not. */
    private boolean allowed(CommandSender sender, String permission, String[] args, int minArgs, String usage) {
        if (!sender.hasPermission(permission)) {
            sender.sendMessage(messageManager.get("no-permission"));
            return false;
        }
        if (args.length < minArgs) {
            sender.sendMessage(messageManager.format("usage", "%usage%", usage));
            return false;
        }
        return true;
    }

    private String reasonFrom(String[] args, int from) {
        // Joins everything from index from onward with single spaces. Example: args ["Steve",
        // "spam", "bots"] with from 1 gives "spam bots", while args ["Steve"] gives the default
        // text.
        return args.length > from ? String.join(" ", Arrays.copyOfRange(args, from, args.length)) : "No reason provided";
    }

    private void banIp(CommandSender sender, String[] args) {
        // Needs staffmod.banip, a separate permission from the staffmod.ban that unban and unbanid
        // check.
        if (!allowed(sender, "staffmod.banip", args, 1, "/banip <ip|player> [reason]")) return;
        // An online player's name stands for their current address; anything else must be one.
        Player target = getServer().getPlayer(args[0]);
        String ip;
        // getAddress can be null; the argument then falls through to the address-format check
        // below.
        if (target != null && target.getAddress() != null) {
            ip = target.getAddress().getAddress().getHostAddress();
        } else if (args[0].matches("[0-9a-fA-F.:]+") && (args[0].contains(".") || args[0].contains(":"))) {
            ip = args[0];
        } else {
            // Any other argument, including an offline player's name, is not resolved to an
            // address and gets the player-not-found reply.
            sender.sendMessage(messageManager.format("player-not-found", "%player%", args[0]));
            return;
        }
        // An address that is already banned is reported and left as it is, rather than banned a
        // second time.
        if (banManager.isIpBanned(ip)) {
            sender.sendMessage(messageManager.color("&#ff5555&l✖ &cThe IP &f" + ip + " &cis already banned."));
            return;
        }
        // The reason is everything after the first argument, and the sender's name is recorded as
        // the one who issued the ban.
        banManager.banIp(ip, reasonFrom(args, 1), sender.getName());
        sender.sendMessage(messageManager.color("&#55ff55✔ &7IP &f" + ip + " &7has been banned."));
    }

    private void unban(CommandSender sender, String[] args) {
        // The reply depends on unban's result: true gives the success message, and false gives the
        // ban.not-found message.
        if (!allowed(sender, "staffmod.ban", args, 1, "/unban <player>")) return;
        if (banManager.unban(args[0], sender.getName())) {
            sender.sendMessage(messageManager.color("&#55ff55✔ &7Player &f" + args[0] + " &7has been unbanned."));
        } else {
            sender.sendMessage(messageManager.format("ban.not-found", "%player%", args[0]));
        }
    }

    private void unbanId(CommandSender sender, String[] args) {
        if (!allowed(sender, "staffmod.ban", args, 1, "/unbanid <id>")) return;
        // /banlist shows ids as "#12", so a leading # is accepted.
        String id = args[0].startsWith("#") ? args[0].substring(1) : args[0];
        // The player bans are copied into a new list before the IP bans are appended, so neither
        // manager list is changed by the search.
        List<BanManager.BanEntry> bans = new ArrayList<>(banManager.getBans());
        // IP bans take their ids from the same counter, and their ban screen shows it too.
        bans.addAll(banManager.getIpBans());
        for (BanManager.BanEntry entry : bans) {
            // Ids are compared as text. "12" matches id 12, but "012" does not. The first match is
            // removed, and the method returns without looking further.
            if (String.valueOf(entry.getId()).equalsIgnoreCase(id)) {
                // An entry counts as an IP ban only when the IP-ban lookup by its name returns
                // this same object. Any other entry is unbanned as a player ban.
                if (banManager.getIpBan(entry.getName()) == entry) banManager.unbanIp(entry.getName(), sender.getName());
                else banManager.unban(entry.getName(), sender.getName());
                sender.sendMessage(messageManager.color("&#55ff55✔ &7Ban &f#" + id + " &7(&f" + entry.getName() + "&7) has been removed."));
                return;
            }
        }
        sender.sendMessage(messageManager.color("&#ff5555&l✖ &cNo ban with ID &f#" + id + "&c."));
    }

    private void tempMute(CommandSender sender, String[] args) {
        if (!allowed(sender, "staffmod.tempmute", args, 2, "/tempmute <player> <duration> [reason]")) return;
        long durationMs = TimeUtil.parseDuration(args[1]);
        // A parsed duration of zero or less is treated as invalid input, and nothing is muted.
        if (durationMs <= 0) {
            sender.sendMessage(messageManager.color("&#ffaa00&l⚠ &cInvalid duration. Examples: &f30m, 1h, 7d, 30d"));
            return;
        }
        // An existing mute is left in place rather than replaced, so this command cannot shorten
        // or extend it.
        if (muteManager.isMuted(args[0])) {
            sender.sendMessage(messageManager.format("mute.already-muted", "%player%", args[0]));
            return;
        }
        // The expiry passed on is an absolute time. Example: if the duration parses to 3,600,000
        // ms, the mute ends one hour after this moment.
        muteManager.mute(args[0], reasonFrom(args, 2), sender.getName(), System.currentTimeMillis() + durationMs);
        sender.sendMessage(messageManager.format("mute.success", "%player%", args[0]));
    }

    private void unmute(CommandSender sender, String[] args) {
        if (!allowed(sender, "staffmod.unmute", args, 1, "/unmute <player>")) return;
        // unmute's boolean decides the reply: false means there was no mute to lift.
        if (muteManager.unmute(args[0], sender.getName())) {
            sender.sendMessage(messageManager.color("&#55ff55✔ &7Player " + args[0] + " has been unmuted."));
        } else {
            sender.sendMessage(messageManager.color("&#ff5555&l✖ &f" + args[0] + " &cis not muted."));
        }
    }

    private void freeze(CommandSender sender, String[] args) {
        if (!allowed(sender, "staffmod.freeze", args, 1, "/freeze <player>")) return;
        // Only online players can be frozen; anyone else gets the player-not-found reply.
        Player target = getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(messageManager.format("player-not-found", "%player%", args[0]));
            return;
        }
        freezeManager.toggle(target);
        // The state is read back after toggle, so the reply names the state the player is now in
        // rather than the one before.
        String status = freezeManager.isFrozen(target) ? "frozen" : "unfrozen";
        sender.sendMessage(messageManager.color("&#55ffff❄ &7" + target.getName() + " has been " + status + "."));
    }

    private void unlink(CommandSender sender, String[] args) {
        // With no argument, the sender's own account is unlinked, and no permission is required.
        if (args.length == 0) {
            // The console has no account of its own, so it is told the form that names a player.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messageManager.format("usage", "%usage%", "/unlink <player>"));
                return;
            }
            // LinkManager itself tells an online player that their account was unlinked.
            if (!linkManager.handleMinecraftUnlink(player.getUniqueId()).success) {
                player.sendMessage(messageManager.color("&#ff5555&l✖ &cYour account is not linked to Discord."));
            }
            return;
        }
        // Unlinking someone else is a staff action.
        if (!sender.hasPermission("staffmod.admin")) {
            sender.sendMessage(messageManager.get("no-permission"));
            return;
        }
        // getOfflinePlayer by name always returns an object, so there is no null check. Whether
        // anything was unlinked is taken only from the result's success flag.
        OfflinePlayer target = getServer().getOfflinePlayer(args[0]);
        boolean unlinked = linkManager.handleMinecraftUnlink(target.getUniqueId()).success;
        sender.sendMessage(messageManager.color(unlinked
                ? "&#55ff55✔ &7Unlinked &f" + args[0] + "&7's account from Discord."
                : "&#ff5555&l✖ &f" + args[0] + " &cis not linked to Discord."));
    }

    // ── Getters ──────────────────────────────────────────────────────────

    /** The name shown in embeds and messages, from config.yml's server-name. */
    public String getServerName() { return getConfig().getString("server-name", "Server"); }

    /**
     * Each getter returns the field set in onEnable, and none of them builds anything.
     */
    public SchedulerAdapter getScheduler() { return scheduler; }
    public ConfigUpdater getConfigUpdater() { return configUpdater; }
    public MessageManager getMessageManager() { return messageManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public PremiumManager getPremiumManager() { return premiumManager; }
    public AntiAltsManager getAntiAltsManager() { return antiAltsManager; }
    public AntiVpnManager getAntiVpnManager() { return antiVpnManager; }
    public AntiOpManager getAntiOpManager() { return antiOpManager; }
    public AntiAdvertiseManager getAntiAdvertiseManager() { return antiAdvertiseManager; }
    public BanManager getBanManager() { return banManager; }
    public MuteManager getMuteManager() { return muteManager; }
    public KickManager getKickManager() { return kickManager; }
    public FreezeManager getFreezeManager() { return freezeManager; }
    public ChatManager getChatFreezeManager() { return chatFreezeManager; }
    public ReportManager getReportManager() { return reportManager; }
    public FeedbackManager getSuggestionManager() { return suggestionManager; }
    public FeedbackManager getBugManager() { return bugManager; }
    public TierManager getTierManager() { return tierManager; }
    public MaintenanceManager getMaintenanceManager() { return maintenanceManager; }
    public SpawnStashManager getSpawnStashManager() { return spawnStashManager; }
    public VanishManager getVanishManager() { return vanishManager; }
    public StaffChatManager getStaffChatManager() { return staffChatManager; }
    public SSManager getSSManager() { return ssManager; }
    public InvSeeManager getInvSeeManager() { return invSeeManager; }
    public GuiManager getGuiManager() { return guiManager; }
    public StaffModeManager getStaffModeManager() { return staffModeManager; }
    public PlayerStatsManager getPlayerStatsManager() { return playerStatsManager; }
    public EconomyHook getEconomyHook() { return economyHook; }
    public EssentialsHook getEssentialsHook() { return essentialsHook; }
    public LinkManager getLinkManager() { return linkManager; }
    public CoinflipManager getCoinflipManager() { return coinflipManager; }
    public DailyRewardManager getDailyRewardManager() { return dailyRewardManager; }
    public AIHelper getAiHelper() { return aiHelper; }
    public VoiceHelper getVoiceHelper() { return voiceHelper; }
    public ImageGenHelper getImageGenHelper() { return imageGenHelper; }
    public DiscordManager getDiscordManager() { return discordManager; }
    public RemoteCommandManager getRemoteCommandManager() { return remoteCommandManager; }
    public RedstoneOptimizer getRedstoneOptimizer() { return redstoneOptimizer; }
    public ReloadManager getReloadManager() { return reloadManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
    public ReportListener getReportListener() { return reportListener; }
}
