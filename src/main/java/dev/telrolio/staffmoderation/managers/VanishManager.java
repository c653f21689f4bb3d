package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * The vanished set is kept only in memory, so every vanished player is visible again after a
 * restart.
 */
public class VanishManager {
    private final StaffModeration plugin;
    private final Set<UUID> vanishedPlayers = new HashSet<>();

    public VanishManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    public boolean isVanished(Player player) {
        return vanishedPlayers.contains(player.getUniqueId());
    }

    public void setVanished(Player player, boolean vanished) {
        if (vanished) {
            vanishedPlayers.add(player.getUniqueId());
            player.setInvulnerable(true);
            player.setAllowFlight(true);
            // Hide player from everyone except those with vanish bypass
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Viewers who hold staffmod.vanish keep seeing the player. This check covers only
                // players online now; later joiners are handled by applyVanishToPlayer.
                if (!online.hasPermission("staffmod.vanish") && !online.equals(player)) {
                    online.hidePlayer(plugin, player);
                }
            }
        } else {
            vanishedPlayers.remove(player.getUniqueId());
            player.setInvulnerable(false);
            // Flight that vanish gave is taken back where the game mode does not grant it.
            if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) player.setAllowFlight(false);
            // Show player to everyone
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The player is shown to every online player, including viewers who never had them
                // hidden.
                online.showPlayer(plugin, player);
            }
        }
    }
    
    // When a new player joins, hide vanished players from them if they lack bypass
    public void applyVanishToPlayer(Player joiner) {
        for (UUID id : vanishedPlayers) {
            Player vanished = Bukkit.getPlayer(id);
            // Vanished entries for offline players stay in the set and are skipped here until
            // those players return.
            if (vanished != null && !joiner.hasPermission("staffmod.vanish")) {
                joiner.hidePlayer(plugin, vanished);
            }
        }
    }
    
    public void toggle(Player player) {
        setVanished(player, !isVanished(player));
    }
}
