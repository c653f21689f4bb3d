/*
 * While chat is frozen, cancels every chat message except those from players holding
 * staffmod.freezechat.bypass or staffmod.admin, and tells the blocked sender why.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class FreezeChatListener implements Listener {

    private final StaffModeration plugin;

    public FreezeChatListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled, messages already cancelled by a lower-priority handler, such as a
     * mute, get no frozen notice.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        if (plugin.getChatFreezeManager().isChatFrozen()) {
            if (player.hasPermission("staffmod.freezechat.bypass") || player.hasPermission("staffmod.admin"))
                return;

            event.setCancelled(true);
            player.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l✖ &7Chat is currently frozen by a staff member."));
        }
    }
}
