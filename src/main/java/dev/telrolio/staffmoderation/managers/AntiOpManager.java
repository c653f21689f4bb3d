/*
 * Removes operator status from any player not on the config whitelist, logs the event to the
 * database, bans them with expiry -1, and alerts staff in chat and on Discord. checkPlayer can be
 * called directly. A repeating global timer also runs it for every online player, with its period
 * set in the config. reload cancels that timer, re-reads the file and starts a new one, so a
 * changed interval takes effect. The premium switch and the file's enabled flag are checked both
 * in the timer and in checkPlayer.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Detects and removes unauthorised server-operator status.
 *
 * The recheck task runs every N seconds (configurable) and checks every
 * online player.
 *
 * Config: cores/anti-op.yml
 * Gated by: PremiumManager.isAntiOpEnabled()
 */
public class AntiOpManager {

    private final StaffModeration plugin;
    private FileConfiguration config;
    /**
     * Holds the current timer so reload can cancel it. It stays null when the interval is zero or
     * less.
     */
    private SchedulerAdapter.SchedulerTask recheckTask;

    public AntiOpManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
        // load must come first, because the timer reads its interval from the config.
        startRecheckTask();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "cores/anti-op.yml");
        if (!file.exists()) plugin.saveResource("cores/anti-op.yml", false);
        config = YamlConfiguration.loadConfiguration(file);
    }

    public boolean isEnabled() {
        return plugin.getPremiumManager().isAntiOpEnabled()
            && config.getBoolean("anti-op.enabled", true);
    }

    public String getBanReason() {
        // This default is used when the key is absent.
        return config.getString("anti-op.ban-reason", "Unauthorized OP Access (UOA)");
    }

    // ----------------------------------------------------------------
    // Core check
    // ----------------------------------------------------------------

    private boolean isWhitelisted(String name) {
        // The whitelist is re-read on every check, and names are compared ignoring case.
        for (String raw : config.getStringList("anti-op.whitelist")) {
            if (raw != null && raw.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * If the player is OP, not whitelisted, and Anti-OP is enabled:
     * strip OP, log, ban, and alert staff.
     */
    public void checkPlayer(Player player) {
        // Checks run cheapest first: feature gate, then op flag, then whitelist.
        if (!isEnabled()) return;
        if (!player.isOp()) return;
        if (isWhitelisted(player.getName())) return;

        String reason = getBanReason();
        String name   = player.getName();
        String uuid   = player.getUniqueId().toString();

        // Strip OP immediately
        player.setOp(false);

        // The log is written before the ban, both keyed by the same UUID string.
        plugin.getDatabaseManager().logUnauthorizedOpAccess(uuid, name);
        plugin.getBanManager().ban(uuid, name, "AntiOP", reason, -1L);

        String alertMsg = plugin.getMessageManager().color(
            "&#ff5555&l⛔ ANTI-OP &8» &e" + name + " &7had unauthorized OP status and was auto-banned."
        );
        // Unlike the other managers, alerts are sent directly on the calling thread.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("staffmod.admin")) p.sendMessage(alertMsg);
        }
        plugin.getDiscordManager().sendModAlert("Anti-OP",
            "**" + name + "** had unauthorized OP status and was auto-banned (" + reason + ").");
    }

    // ----------------------------------------------------------------
    // Periodic recheck
    // ----------------------------------------------------------------

    private void startRecheckTask() {
        // Defaults to 30 seconds when the key is absent.
        int intervalSeconds = config.getInt("anti-op.recheck-interval-seconds", 30);
        if (intervalSeconds <= 0) return; // 0 = disabled

        // At 20 ticks per second, 30 seconds becomes 600 ticks, used as both the first delay and
        // the period.
        long intervalTicks = intervalSeconds * 20L;
        // Repeating timer on the global scheduler
        recheckTask = plugin.getScheduler().runGlobalTimer(() -> {
            // The gate is checked again on every run, so turning the feature off stops checks
            // without stopping the timer.
            if (!isEnabled()) return;
            for (Player p : Bukkit.getOnlinePlayers()) checkPlayer(p);
        }, intervalTicks, intervalTicks);
    }

    public void reload() {
        // The old timer is cancelled before a new one starts, so two never run at once.
        if (recheckTask != null) recheckTask.cancel();
        load();
        startRecheckTask();
    }
}
