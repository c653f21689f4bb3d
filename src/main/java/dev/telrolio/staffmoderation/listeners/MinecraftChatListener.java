/*
 * At MONITOR priority, and only for messages no handler cancelled, passes each chat message to the
 * Discord manager along with the sender's name and the display name of their primary group.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listens to normal Minecraft chat and forwards it to Discord.
 */
public class MinecraftChatListener implements Listener {

    private final StaffModeration plugin;

    public MinecraftChatListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Don't forward staff chat messages to the regular global Discord chat
        if (plugin.getStaffChatManager().isInStaffChat(player)) return;

        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // Looked up by UUID on every message, so the label follows the account even after a
        // rename.
        String primaryGroup = plugin.getLinkManager().getPrimaryGroupDisplayName(uuid);
        String message = event.getMessage();

        // Reads the message after all other handlers, so any edits they made to the text are what
        // gets forwarded.
        plugin.getDiscordManager().sendToDiscordChat(primaryGroup, playerName, message);
    }
}
