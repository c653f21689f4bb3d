/*
 * Diverts chat from players who have staff chat toggled on into the staff channel instead of
 * public chat. If such a player no longer holds staffmod.chat, staff chat is toggled off, they are
 * told so, and their message is sent normally.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private final StaffModeration plugin;

    public ChatListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getStaffChatManager().isInStaffChat(player)) return;

        if (!player.hasPermission("staffmod.chat")) {
            // The toggle flips a state that is known to be on here, so it switches staff chat off.
            plugin.getStaffChatManager().toggleStaffChat(player);
            player.sendMessage(plugin.getMessageManager().get("no-permission"));
            return;
        }

        event.setCancelled(true);
        plugin.getStaffChatManager().sendStaffMessage(player, event.getMessage());
    }
}
