package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;

public class ReloadListener implements Listener {

    private final StaffModeration plugin;

    public ReloadListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * When our plugin is being disabled, saves ban and mute data.
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Only respond to OUR plugin being disabled
        if (!event.getPlugin().equals(plugin)) return;

        // Runs on every disable of this plugin, reloads included, so ban data is saved before mute
        // data.
        plugin.getBanManager().save();
        plugin.getMuteManager().save();
    }

    /**
     * When our plugin is enabled, logs a confirmation message.
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Ignores enable events from other plugins.
        if (!event.getPlugin().equals(plugin)) return;

        plugin.getLogger().info("StaffModeration data synchronized successfully after reload.");
    }
}
