/*
 * Refuses logins during maintenance with a message that names the server and points to the
 * configured Discord link, while letting staffmod.maintenance.bypass holders through. The first
 * time it finds maintenance off, or no manager at all, it removes itself from every handler list.
 * It must then be registered again before it can block logins the next time maintenance is on.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.MaintenanceManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class MaintenanceJoinBlocker implements Listener {

    private final StaffModeration plugin;

    public MaintenanceJoinBlocker(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        MaintenanceManager maint = plugin.getMaintenanceManager();
        
        // Safety check - if maintenance is off, unregister immediately
        if (maint == null || !maint.isActive()) {
            // The login that triggers the unregistering is itself allowed through.
            HandlerList.unregisterAll(this);
            return;
        }

        Player player = event.getPlayer();
        if (player.hasPermission("staffmod.maintenance.bypass")) {
            return;
        }

        String serverName = plugin.getServerName();
        // Falls back to a placeholder invite when discord-server is not set in the config.
        String discordLink = plugin.getConfig().getString("discord-server", "discord.gg/server");
        
        event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                plugin.getMessageManager().color(
                        "&c" + serverName + " is currently under maintenance.\n" +
                        "&7Please check our Discord for an update on when we'll be back online.\n\n" +
                        "&b" + discordLink));
    }
}
