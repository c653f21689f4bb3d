/*
 * Blocks chat messages that the anti-advertise manager matches, warns the sender, and then passes
 * their name to the manager's punish step. It runs at HIGH priority and skips messages that are
 * already cancelled. It does nothing while the feature is disabled or when the sender holds
 * staffmod.bypass.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class AntiAdvertiseListener implements Listener {

    private final StaffModeration plugin;

    public AntiAdvertiseListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.getAntiAdvertiseManager().isEnabled()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("staffmod.bypass")) return;

        String matched = plugin.getAntiAdvertiseManager().findMatch(event.getMessage());
        // A null match means no advertising was found, so the message goes through.
        if (matched == null) return;

        // The message is cancelled before punish runs, so it stays suppressed even if punishing
        // throws.
        event.setCancelled(true);

        player.sendMessage(plugin.getMessageManager().color(
                "&#ff5555&l✖ &7Your message was blocked and you were muted for advertising."));

        plugin.getAntiAdvertiseManager().punish(player.getName());
    }
}
