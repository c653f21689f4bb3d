package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Slot layout of the staff GUI, from gui.yml. The screens and GUIListener both ask this class, so
 * a moved button is drawn and clicked in the same place.
 */
public class GuiManager {

    private final StaffModeration plugin;
    private FileConfiguration config;

    public GuiManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    /** Called again by ReloadManager after ConfigUpdater has merged new keys into gui.yml. */
    public void load() {
        File file = new File(plugin.getDataFolder(), "gui.yml");
        if (!file.exists()) plugin.saveResource("gui.yml", false);
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    /** Slot of a player-list button; -1 (no slot) when the key is missing, so it never matches a click. */
    public int getSlot(String key) {
        return config.getInt("buttons." + key, -1);
    }

    /** The manage-screen action placed at this slot, or null for an empty slot. */
    public String getManageActionAt(int slot) {
        ConfigurationSection actions = config.getConfigurationSection("manage-actions");
        if (actions == null) return null;
        for (String action : actions.getKeys(false)) {
            if (actions.getInt(action, -1) == slot) return action;
        }
        return null;
    }
}
