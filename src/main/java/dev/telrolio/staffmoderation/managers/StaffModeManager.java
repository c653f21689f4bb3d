package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Staff mode: the player is vanished and may fly. What they had before is kept in memory so that
 * leaving staff mode gives it back instead of switching everything off.
 */
public class StaffModeManager {

    private final StaffModeration plugin;
    private final Map<UUID, SavedState> inStaffMode = new HashMap<>();

    private record SavedState(boolean vanished, boolean allowFlight, boolean flying, boolean invulnerable) {}

    public StaffModeManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    public boolean isInStaffMode(Player player) {
        return inStaffMode.containsKey(player.getUniqueId());
    }

    public void toggle(Player player) {
        VanishManager vanish = plugin.getVanishManager();
        SavedState saved = inStaffMode.remove(player.getUniqueId());

        if (saved == null) {
            inStaffMode.put(player.getUniqueId(),
                    new SavedState(vanish.isVanished(player), player.getAllowFlight(), player.isFlying(), player.isInvulnerable()));
            vanish.setVanished(player, true);
            player.setAllowFlight(true);
            player.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Staff mode &#55ff55ON&7. You are vanished and can fly."));
            return;
        }

        // A player who was vanished before staff mode stays vanished.
        if (!saved.vanished()) vanish.setVanished(player, false);
        player.setAllowFlight(saved.allowFlight());
        player.setFlying(saved.flying());
        // Un-vanishing switches invulnerability off; god mode held before staff mode comes back.
        player.setInvulnerable(saved.invulnerable());
        player.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Staff mode &#ff5555OFF&7. Vanish and flight are back as they were."));
    }
}
