/*
 * When the anti-op feature is on, schedules an operator check for each joining player on that
 * player's scheduler, to run 20 ticks after the join.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AntiOpListener implements Listener {

    private final StaffModeration plugin;

    public AntiOpListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getAntiOpManager().isEnabled()) return;

        // Check the player one second (20 ticks) after joining
        plugin.getScheduler().runAtEntityLater(event.getPlayer(), () -> {
            // The player may have left during the delay, so the check runs only if they are still
            // online.
            if (event.getPlayer().isOnline()) {
                plugin.getAntiOpManager().checkPlayer(event.getPlayer());
            }
        }, null, 20L);
    }
}
