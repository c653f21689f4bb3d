/*
 * Keeps an in-memory set of player UUIDs that have staff chat switched on, and broadcasts staff
 * messages. sendStaffMessage does not check that set. It formats and colours a single line, then
 * sends it to each online player holding staffmod.admin and to the console.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StaffChatManager {

    private final StaffModeration plugin;
    private final Set<UUID> staffChatToggled = new HashSet<>();

    public StaffChatManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call flips membership, so two calls in a row leave the player back in the state they
     * started in.
     */
    public void toggleStaffChat(Player player) {
        if (staffChatToggled.contains(player.getUniqueId())) {
            staffChatToggled.remove(player.getUniqueId());
        } else {
            staffChatToggled.add(player.getUniqueId());
        }
    }

    public boolean isInStaffChat(Player player) {
        return staffChatToggled.contains(player.getUniqueId());
    }

    public void sendStaffMessage(Player player, String message) {
        // The player's text is joined into the template before colouring.
        String finalMsg = plugin.getMessageManager().color("&7[&bStaffChat&7] &b" + player.getName() + " &8» &f" + message);
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("staffmod.admin"))
                .forEach(p -> p.sendMessage(finalMsg));
        
        // Send to console too
        Bukkit.getConsoleSender().sendMessage(finalMsg);
    }
}
