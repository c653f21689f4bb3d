/*
 * Takes a staff member's next chat line as a mute duration when they carry awaiting_mute_duration
 * metadata, whose value is the name of the player to mute. The line is cancelled, the flag is
 * cleared, and TimeUtil.parseDuration reads the text. On success the target is muted until now
 * plus that duration. LOWEST priority puts this ahead of the other chat handlers, and those with
 * ignoreCancelled then skip the line.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.utils.TimeUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.metadata.MetadataValue;

public class ChatInputListener implements Listener {

    private final StaffModeration plugin;

    public ChatInputListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player.hasMetadata("awaiting_mute_duration")) {
            event.setCancelled(true);
            String msg = event.getMessage();
            String targetName = "";
            // If several plugins set a value under this key, the last one read becomes the target.
            for (MetadataValue metaValue : player.getMetadata("awaiting_mute_duration")) {
                targetName = metaValue.asString();
            }
            // Cleared before parsing, so an invalid duration ends the prompt instead of waiting
            // for another try.
            player.removeMetadata("awaiting_mute_duration", plugin);

            long duration = TimeUtil.parseDuration(msg);
            if (duration <= 0) {
                player.sendMessage(plugin.getMessageManager().color("&cInvalid duration format!"));
                return;
            }

            plugin.getMuteManager().mute(targetName, "Custom Mute", player.getName(), System.currentTimeMillis() + duration);
            player.sendMessage(plugin.getMessageManager().color("&aSuccessfully muted &e" + targetName + " &afor &e" + msg));
        }
    }
}
