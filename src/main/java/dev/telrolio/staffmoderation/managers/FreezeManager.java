package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Frozen players, by UUID, kept in the database so a freeze outlasts a relog or restart. Also the
 * listener that holds a frozen player in place; the main class registers it.
 */
public class FreezeManager implements Listener {

    private final StaffModeration plugin;
    private final Set<String> frozen = ConcurrentHashMap.newKeySet();

    public FreezeManager(StaffModeration plugin) {
        this.plugin = plugin;
        frozen.addAll(plugin.getDatabaseManager().loadFrozenUuids());
    }

    public boolean isFrozen(Player player) {
        return frozen.contains(player.getUniqueId().toString());
    }

    public void freeze(Player player) {
        String uuid = player.getUniqueId().toString();
        if (!frozen.add(uuid)) return;
        plugin.getScheduler().runAsync(() -> plugin.getDatabaseManager().addFrozenUuid(uuid));
        player.sendMessage(plugin.getMessageManager().color(
                "&#55ffff&l\u2744 FROZEN &8» &7You have been frozen by staff. Do not log out."));
    }

    public void unfreeze(Player player) {
        String uuid = player.getUniqueId().toString();
        if (!frozen.remove(uuid)) return;
        plugin.getScheduler().runAsync(() -> plugin.getDatabaseManager().removeFrozenUuid(uuid));
        player.sendMessage(plugin.getMessageManager().color(
                "&#55ff55&l\u2744 UNFROZEN &8» &7You can move again."));
    }

    public void toggle(Player player) {
        if (isFrozen(player)) unfreeze(player);
        else freeze(player);
    }

    /**
     * Only a change of position is refused, so a frozen player can still look around.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!isFrozen(event.getPlayer())) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }
}
