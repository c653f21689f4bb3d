/*
 * Staff holding staffmod.admin who join while reports are pending get a chat line, a title and a
 * sound two seconds later, run on the player's own entity scheduler. notifyStaff sends a newly
 * filed report to the same permission group right away. The count is read at join time and
 * captured by the delayed task, so what is shown is the count at that moment. Both paths build
 * their text through the message manager's color call.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Notifies staff when they join and there are pending reports.
 */
public class ReportListener implements Listener {

    private final StaffModeration plugin;

    public ReportListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onStaffJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The report manager can be null; returning here keeps the join handler from failing on
        // it.
        if (plugin.getReportManager() == null) return;
        if (!player.hasPermission("staffmod.admin")) return;

        int count = plugin.getReportManager().getReportCount();
        // Zero or a negative count shows nothing at all.
        if (count <= 0) return;

        // Wait 2 seconds for the player to fully load before showing (entity scheduler)
        plugin.getScheduler().runAtEntityLater(player, () -> {
            // The task runs 40 ticks after the join, and the player may have left in between.
            if (!player.isOnline()) return;
            player.sendMessage(plugin.getMessageManager().color(
                    "&#ffaa00&l⚠ &7There are currently &#ff5555" + count + " &7pending reports."));
            // The title is empty and the subtitle carries the count; 10, 60 and 20 are the
            // fade-in, stay and fade-out times in ticks.
            player.sendTitle("",
                    plugin.getMessageManager().color("&#ffaa00⚠ &f" + count + " &7ᴘᴇɴᴅɪɴɢ ʀᴇᴘᴏʀᴛꜱ"),
                    10, 60, 20);
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
        }, null, 40L);
    }

    /**
     * Notifies all online staff of a new report.
     */
    public void notifyStaff(String reporter, String target, String reason) {
        // Built once before the loop and reused for every recipient.
        String msg = plugin.getMessageManager().color(
                "\n&#ff5555&l[ʀᴇᴘᴏʀᴛ] &#34e8eb" + reporter
                        + " &7reported &#ffaa00" + target
                        + "\n&7Reason: &f" + reason + "\n");
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("staffmod.admin")) {
                online.sendMessage(msg);
                // A pitch of 2f is the highest Bukkit allows.
                online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
            }
        }
    }
}
