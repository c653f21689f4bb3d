/*
 * Handles each kick in two passes. At HIGHEST priority the reason is rewritten into a kick screen,
 * and at MONITOR, which runs later, the result is logged. The screen is built from the
 * kick-screen-layout message list with %reason%, %staff% and %discord% filled in. When that list
 * is missing or empty, a built-in layout is used instead. The staff field is always Server.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;

/**
 * Logs kick events and replaces the kick message with the custom kick screen.
 */
public class KickListener implements Listener {

    private final StaffModeration plugin;

    public KickListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        String reason = event.getReason();

        // Because MONITOR runs after HIGHEST, this logs the built kick screen rather than the
        // original reason.
        plugin.getLogger().info("Player " + player.getName() + " was kicked. Reason: " + reason);
    }
    
    /**
     * Replaces every kick message with the custom kick screen; empty or default
     * operator reasons become "No reason provided".
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onKickReplaceScreen(PlayerKickEvent event) {
        String reason = event.getReason();
        
        if (reason == null || reason.isEmpty() || reason.equals("Kicked by an operator.")) {
            reason = "No reason provided";
        }
        
        event.setReason(buildCustomKickScreen(reason, "Server"));
    }

    private String buildCustomKickScreen(String reason, String staff) {
        // Falls back to a placeholder invite when discord-server is not set in the config.
        String discordLink = plugin.getConfig().getString("discord-server", "discord.gg/server");
        List<String> layout = plugin.getMessageManager().getRawList("kick-screen-layout");
        
        if (layout == null || layout.isEmpty()) {
            return plugin.getMessageManager().color(
                    "&c&lKicked from the Server\n\n" +
                            "&7Reason: &f" + reason + "\n" +
                            "&7By: &f" + staff + "\n\n" +
                            "&b" + discordLink
            );
        }

        StringBuilder sb = new StringBuilder();
        // Placeholders are replaced literally: with reason Spam, the line &7Reason: %reason%
        // becomes &7Reason: Spam. Every line gets a newline, so the screen also ends with one.
        for (String line : layout) {
            String processed = line
                    .replace("%reason%", reason)
                    .replace("%staff%", staff)
                    .replace("%discord%", discordLink);
            sb.append(processed).append("\n");
        }
        return plugin.getMessageManager().color(sb.toString());
    }
}
