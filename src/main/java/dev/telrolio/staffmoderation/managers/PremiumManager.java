/*
 * Holds the four premium feature toggles read from cores/premium.yml in the plugin's data folder,
 * copying the bundled default file there first if none exists. The constructor loads once, and
 * each later load() replaces the whole configuration that the getters read.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PremiumManager {

    private final StaffModeration plugin;
    private FileConfiguration config;

    public PremiumManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "cores/premium.yml");
        // saveResource runs only when the file is missing, so edits to an existing file are kept.
        if (!file.exists()) plugin.saveResource("cores/premium.yml", false);
        // Every getter reads this field on each call, so the values from a reload take effect at
        // once.
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public boolean isAntiAltsEnabled() {
        // Each toggle defaults to true, so a missing key leaves that feature enabled.
        return config.getBoolean("premium.anti-alts.enabled", true);
    }

    public boolean isAntiVpnEnabled() {
        return config.getBoolean("premium.anti-vpn.enabled", true);
    }

    public boolean isAntiOpEnabled() {
        return config.getBoolean("premium.anti-op.enabled", true);
    }

    public boolean isAntiAdvertiseEnabled() {
        return config.getBoolean("premium.anti-advertise.enabled", true);
    }
}
