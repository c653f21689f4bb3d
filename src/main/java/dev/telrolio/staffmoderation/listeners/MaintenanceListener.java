/*
 * Refuses logins while maintenance mode is on, letting only operators join; the check happens in
 * the asynchronous pre-login stage, before the player is on the server.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class MaintenanceListener implements Listener {

    private final StaffModeration plugin;

    public MaintenanceListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority makes this handler run after lower-priority ones, so its refusal overrides
     * their outcome.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // When maintenance is off, the event is left untouched.
        if (!plugin.getMaintenanceManager().isActive()) {
            return;
        }

        String playerName = event.getName();

        // Ops always bypass maintenance mode.
        boolean isOp = plugin.getServer().getOfflinePlayer(playerName).isOp();

        if (isOp) return;

        // For non-op players, kick them
        String kickMsg = plugin.getMaintenanceManager().buildKickMessage();
        // KICK_OTHER refuses the connection and shows the manager's message as the reason.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMsg);
    }
}
