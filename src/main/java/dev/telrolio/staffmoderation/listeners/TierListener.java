package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.StaffGUI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles death detection and disconnect handling for Tier Testing.
 *
 * When the tested player dies, the tester is shown the tier result GUI
 * and the session is ended.
 */
public class TierListener implements Listener {

    private final StaffModeration plugin;

    public TierListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after every other priority. The event is only read here, never changed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        if (plugin.getTierManager() == null) return;
        // Only deaths of a player currently under test start the result flow.
        if (!plugin.getTierManager().isBeingTested(dead)) return;

        Player tester = plugin.getTierManager().getTesterOf(dead);
        if (tester != null && tester.isOnline()) {
            // The GUI opens 5 ticks later on the tester's own scheduler. The chat line below is
            // sent right away, so it arrives before the GUI.
            plugin.getScheduler().runAtEntityLater(tester, () -> StaffGUI.openTierResult(plugin, tester, dead), null, 5L);
            tester.sendMessage(plugin.getMessageManager().color(
                "&#34e8eb&l❖ &7Player &f" + dead.getName() + " &7has been eliminated. Select their tier:"));
        }
        // Sessions are keyed by the tester; with none found, the session is ended by its subject.
        // It ends whether or not the GUI was scheduled.
        if (tester != null) plugin.getTierManager().endSession(tester);
        else plugin.getTierManager().endSessionBySubject(dead);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (plugin.getTierManager() == null) return;

        // Remove from queue if waiting
        if (plugin.getTierManager().isInQueue(player)) {
            plugin.getTierManager().removeFromQueue(player);
        }

        // Tester quit mid-session
        if (plugin.getTierManager().isTesting(player)) {
            // Read before endSession, because ending the session drops the subject link.
            Player subject = plugin.getTierManager().getTestSubject(player);
            plugin.getTierManager().endSession(player);
            if (subject != null) {
                subject.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l! &7Your tester disconnected. Session ended."));
            }
        }

        // Player being tested quit
        if (plugin.getTierManager().isBeingTested(player)) {
            // Read before ending the session for the same reason.
            Player tester = plugin.getTierManager().getTesterOf(player);
            plugin.getTierManager().endSessionBySubject(player);
            if (tester != null) {
                tester.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l! &7The player you were testing disconnected."));
            }
        }
    }
}
