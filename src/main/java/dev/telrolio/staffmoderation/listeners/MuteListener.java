/*
 * Cancels chat from muted players, unless they hold staffmod.bypass, and sends them the
 * mute.blocked message filled with their mute reason.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.MuteManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class MuteListener implements Listener {

    private final StaffModeration plugin;

    public MuteListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("staffmod.bypass")) return;
        if (!plugin.getMuteManager().isMuted(player.getName())) return;

        // Cancelling at HIGHEST means MONITOR handlers with ignoreCancelled, such as the Discord
        // chat forwarding, skip this message.
        event.setCancelled(true);
        MuteManager.MuteEntry entry = plugin.getMuteManager().getMute(player.getName());
        // The entry is fetched separately from isMuted, so a null result is allowed for and falls
        // back to No reason.
        String reason = entry != null ? entry.getReason() : "No reason";
        player.sendMessage(plugin.getMessageManager().format("mute.blocked", "%reason%", reason));
    }
}
