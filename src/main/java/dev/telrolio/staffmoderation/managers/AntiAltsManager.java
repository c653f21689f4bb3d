/*
 * At each login, the uuid, name and IP are passed to the database manager, which records them and
 * returns UUID strings of accounts seen on the same IP. When any come back, staff are alerted. If
 * the configured action is AUTO_BAN, the logging-in account is also banned with expiry -1; any
 * other action only alerts and is labelled flagged. Settings come from cores/anti-alts.yml, copied
 * when missing. The feature is gated by the premium switch and the file's enabled flag. The ban
 * and the alerts run on the global scheduler.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Detects new accounts sharing an IP with previously known players.
 *
 * Config: cores/anti-alts.yml
 * Gated by: PremiumManager.isAntiAltsEnabled()
 */
public class AntiAltsManager {

    private final StaffModeration plugin;
    private FileConfiguration config;

    public AntiAltsManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "cores/anti-alts.yml");
        if (!file.exists()) plugin.saveResource("cores/anti-alts.yml", false);
        config = YamlConfiguration.loadConfiguration(file);
    }

    public boolean isEnabled() {
        return plugin.getPremiumManager().isAntiAltsEnabled()
            && config.getBoolean("anti-alts.enabled", true);
    }

    /**
     * Records the login and checks for IP matches.
     * If alts are detected staff are alerted; the player may be flagged or banned.
     */
    public void checkAndRecord(UUID uuid, String name, String ip) {
        // When disabled, the method returns before the database call, so no login is recorded.
        if (!isEnabled()) return;

        List<String> alts = plugin.getDatabaseManager().recordLoginAndFindAlts(
            uuid.toString(), name, ip);
        // No matches means no alert and no ban.
        if (alts.isEmpty()) return;

        // Uppercased, so "auto_ban" in the file also counts. Defaults to FLAG.
        String action    = config.getString("anti-alts.action", "FLAG").toUpperCase();
        // Resolve alt UUIDs to current names for the staff alert
        StringBuilder altNameJoiner = new StringBuilder();
        for (String altUuid : alts) {
            try {
                // Each UUID string resolves to its last known name. Malformed strings throw
                // IllegalArgumentException and are skipped, and so are null names. With three
                // UUIDs, one malformed and one without a name, only one name ends up in the list.
                String altName = Bukkit.getOfflinePlayer(UUID.fromString(altUuid)).getName();
                if (altName != null) {
                    if (altNameJoiner.length() > 0) altNameJoiner.append(", ");
                    altNameJoiner.append(altName);
                }
            } catch (IllegalArgumentException ignored) {}
        }
        // The placeholder is used when no name could be resolved.
        String altNames = altNameJoiner.length() > 0 ? altNameJoiner.toString() : "(unknown name)";

        // Only AUTO_BAN leads to a ban; every other value falls through to the alert alone.
        if (action.equals("AUTO_BAN")) {
            String reason = config.getString("anti-alts.auto-ban-reason", "Unauthorized Alt Account");
            // Ban on the global scheduler
            plugin.getScheduler().runGlobal(() -> plugin.getBanManager().ban(uuid.toString(), name, "AntiAlts", reason, -1L));
        }

        // The alert goes out for both actions, after any ban has been scheduled.
        alertStaff(name, altNames, action);
    }

    private void alertStaff(String name, String altNames, String action) {
        // The permission that receives alerts can be set in the config; it defaults to
        // staffmod.admin.
        String perm      = config.getString("anti-alts.alert-permission", "staffmod.admin");
        String actionTag = action.equals("AUTO_BAN") ? "&#ff5555&l⛔ ANTI-ALTS" : "&#ffaa00&l⚠ ANTI-ALTS";
        String msg       = plugin.getMessageManager().color(
            actionTag + " &8» &e" + name + " &7shares an IP with: &f" + altNames
            + (action.equals("AUTO_BAN") ? " &7(auto-banned)" : "")
        );
        // Chat and Discord alerts share one global task, so they run in that order.
        plugin.getScheduler().runGlobal(() -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission(perm)) p.sendMessage(msg);
            }
            plugin.getDiscordManager().sendModAlert("Anti-Alts",
                "**" + name + "** shares an IP with: " + altNames
                + (action.equals("AUTO_BAN") ? " (auto-banned)" : " (flagged)"));
        });
    }
}
