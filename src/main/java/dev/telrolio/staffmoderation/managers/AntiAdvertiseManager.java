/*
 * Matches chat text against a blocklist from the config. On a hit, the player gets a timed mute
 * and staff are alerted in game and on Discord. Settings come from cores/anti-advertise.yml, which
 * is copied from the plugin jar when missing and re-read by load. The feature counts as on only
 * when both the premium switch and the file's enabled flag allow it. punish itself checks neither
 * isEnabled nor findMatch.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Auto-mutes players who send messages containing advertising/blocklisted content.
 * Config: cores/anti-advertise.yml
 * Gated by: PremiumManager.isAntiAdvertiseEnabled()
 */
public class AntiAdvertiseManager {

    private final StaffModeration plugin;
    private FileConfiguration config;

    public AntiAdvertiseManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "cores/anti-advertise.yml");
        // With false, saveResource copies the bundled file only when none exists; edits are never
        // overwritten.
        if (!file.exists()) plugin.saveResource("cores/anti-advertise.yml", false);
        config = YamlConfiguration.loadConfiguration(file);
    }

    public boolean isEnabled() {
        // The premium gate is checked first. A missing enabled key counts as true.
        return plugin.getPremiumManager().isAntiAdvertiseEnabled()
            && config.getBoolean("anti-advertise.enabled", true);
    }

    /** Returns the matched pattern string if the message contains advertising content, else null. */
    public String findMatch(String message) {
        // Null or empty messages return null before any lowercasing.
        if (message == null || message.isEmpty()) return null;
        String lower = message.toLowerCase();
        // The list is read again on each call. Matching is a case-insensitive substring test, and
        // the first entry in list order wins. For example, the entry "ShopSite" matches "visit
        // shopsite today", and "ShopSite" is returned as written.
        for (String pattern : config.getStringList("anti-advertise.blocklist")) {
            // Blank entries are skipped, since contains("") would match every message.
            if (pattern != null && !pattern.isBlank() && lower.contains(pattern.toLowerCase())) {
                return pattern;
            }
        }
        return null;
    }

    public int getMuteDurationMinutes() {
        // Defaults to 10 minutes when the key is absent.
        return config.getInt("anti-advertise.mute-duration-minutes", 10);
    }

    public String getMuteReason() {
        return config.getString("anti-advertise.mute-reason", "Advertising");
    }

    /** Applies a timed mute to the player and alerts staff. */
    public void punish(String playerName) {
        // The multiply is done in long, so 10 minutes adds 600,000 ms to the current time.
        long expiry = System.currentTimeMillis() + (getMuteDurationMinutes() * 60_000L);
        // "AntiAdvertise" is recorded as the staff name on the mute.
        plugin.getMuteManager().mute(playerName, getMuteReason(), "AntiAdvertise", expiry);

        String staffMsg = plugin.getMessageManager().color(
            "&#ffaa00&l⚠ ANTI-ADVERTISE &8» &e" + playerName
            + " &7was auto-muted for " + getMuteDurationMinutes() + "m (advertising)."
        );
        // Broadcast to staff on the global scheduler
        plugin.getScheduler().runGlobal(() -> {
            // The chat broadcast runs on the global scheduler, using the text built above.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("staffmod.admin")) p.sendMessage(staffMsg);
            }
        });
        // The Discord alert is sent on the calling thread, not inside the scheduled task.
        plugin.getDiscordManager().sendModAlert("Anti-Advertise",
            "**" + playerName + "** was auto-muted for "
                + getMuteDurationMinutes() + "m (advertising).");
    }
}
