/*
 * Runs screenshare sessions. A session freezes the target, shows a per-second countdown title and
 * arms a timeout that bans the player for three days if the session is still active when it fires.
 * The session's state sits in four concurrent structures keyed by UUID: the active set, the two
 * tasks and the staff name. endSS and removeFromSS both clear the active flag and call
 * cancelTasks; only endSS unfreezes and sends messages.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class SSManager {

    private final StaffModeration plugin;
    // Concurrent, as on Folia the countdown, the timeout and staff commands run on different threads.
    private final Set<UUID> ssActive = ConcurrentHashMap.newKeySet();
    /**
     * Timeout tasks, cancelled when a session ends.
     */
    private final Map<UUID, SchedulerAdapter.SchedulerTask> ssTimers = new ConcurrentHashMap<>();
    /**
     * Countdown title tasks.
     */
    private final Map<UUID, SchedulerAdapter.SchedulerTask> ssCountdowns = new ConcurrentHashMap<>();
    /**
     * The staff name is kept so the timeout can name them in the Discord alert after the staff
     * player leaves.
     */
    private final Map<UUID, String> ssStaffName = new ConcurrentHashMap<>();

    /**
     * The countdown starts at "10:00" from this value.
     */
    private static final int SS_DURATION_SECONDS = 600; // 10 minutes

    public SSManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    public boolean isInSS(Player player) {
        return ssActive.contains(player.getUniqueId());
    }

    public String getSSStaffName(UUID playerUUID) {
        return ssStaffName.getOrDefault(playerUUID, "Staff");
    }

    public void toggleSS(Player target, Player staff) {
        if (isInSS(target)) {
            endSS(target, staff);
        } else {
            startSS(target, staff);
        }
    }

    public void startSS(Player target, Player staff) {
        ssActive.add(target.getUniqueId());
        // A null staff is recorded as "Staff" and also suppresses the staff broadcast below.
        ssStaffName.put(target.getUniqueId(), staff != null ? staff.getName() : "Staff");

        // Freezing is skipped if the target is already frozen, so an existing freeze is not
        // applied twice.
        if (!plugin.getFreezeManager().isFrozen(target)) {
            plugin.getFreezeManager().freeze(target);
        }

        // Title message
        String ssTitle = plugin.getMessageManager().color(
                plugin.getConfig().getString("ss-settings.title", "&#ff5555&lSS"));

        // Discord from config
        String discord = plugin.getConfig().getString("discord-server", "discord.gg/example");

        target.sendMessage(plugin.getMessageManager().color(""));
        target.sendMessage(plugin.getMessageManager().color("  &#ff5555&l SCREENSHARE "));
        target.sendMessage(plugin.getMessageManager()
                .color("  &8&m────────────────────────────"));
        target.sendMessage(plugin.getMessageManager()
                .color("  &7You are being screenshared by a staff member."));
        target.sendMessage(plugin.getMessageManager()
                .color("  &7Join Discord: &#34e8eb" + discord));
        target.sendMessage(plugin.getMessageManager()
                .color("  &#ff5555&lWARNING: &cLogging out = &4&lBANNED&c!"));
        target.sendMessage(plugin.getMessageManager()
                .color("  &8&m────────────────────────────"));
        target.sendMessage(plugin.getMessageManager().color(""));

        if (staff != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("staffmod.ss")) {
                    p.sendMessage(plugin.getMessageManager()
                            .color("  &#34e8eb&l[SS] &e" + staff.getName() + " &7started SS on &e" + target.getName()));
                }
            }
        }

        // Countdown timer (Folia compatible)
        UUID targetUUID = target.getUniqueId();
        // A one-element array lets the lambda decrement a count that it captures.
        int[] remaining = { SS_DURATION_SECONDS };

        // Use a mutable array to hold the task reference for self-cancellation
        SchedulerAdapter.SchedulerTask[] countdownTaskHolder = new SchedulerAdapter.SchedulerTask[1];
        countdownTaskHolder[0] = plugin.getScheduler().runAtEntityTimer(target, () -> {
            Player t = Bukkit.getPlayer(targetUUID);
            // endSS and removeFromSS clear ssActive, so the next run stops here. So does a player
            // who has left.
            if (t == null || !t.isOnline() || !ssActive.contains(targetUUID)) {
                // The null checks cover a run that happens before the holder has been assigned.
                if (countdownTaskHolder[0] != null)
                    countdownTaskHolder[0].cancel();
                return;
            }

            int mins = remaining[0] / 60;
            int secs = remaining[0] % 60;
            // For example, 600 shows "10:00" and 65 shows "1:05".
            String timeStr = String.format("%d:%02d", mins, secs);

            // Show title on the player's screen with centered timer
            t.sendTitle(
                    plugin.getMessageManager().color(ssTitle),
                    plugin.getMessageManager().color("&#ff5555&lDON'T LEAVE &8| &f" + timeStr + " &7remaining"),
                    0, 25, 5);

            remaining[0]--;
            // After the run that shows 0:00, remaining becomes -1 and the task cancels itself, so
            // 601 titles are shown in all.
            if (remaining[0] < 0 && countdownTaskHolder[0] != null) {
                countdownTaskHolder[0].cancel();
            }
        }, null, 0L, 20L);

        ssCountdowns.put(targetUUID, countdownTaskHolder[0]);

        // Timeout task (Folia compatible)
        SchedulerAdapter.SchedulerTask timeoutTask = plugin.getScheduler().runGlobalLater(() -> {
            Player targetCheck = Bukkit.getPlayer(targetUUID);
            // The name is resolved first so that a player who has logged out can still be banned
            // and announced.
            String targetCheckName = targetCheck != null ? targetCheck.getName()
                    : getOfflineName(targetUUID);
            if (ssActive.contains(targetUUID)) {
                // Read before cancelTasks clears the stored staff name
                String staffName = ssStaffName.getOrDefault(targetUUID, "Staff");
                ssActive.remove(targetUUID);
                cancelTasks(targetUUID);

                String banReason = "Dodge SS — Did not cooperate within 10 minutes";
                // 72 hours is 259,200,000 ms, added to now to give the ban's expiry time.
                long threeDays = System.currentTimeMillis() + (72L * 60 * 60 * 1000);
                plugin.getBanManager().ban(targetCheckName, banReason, "StaffMod[AutoBan]", threeDays);

                if (targetCheck != null && targetCheck.isOnline()) {
                    final Player kickTarget = targetCheck;
                    // The kick runs on the target's own scheduler, not on the global thread that
                    // runs this timeout.
                    plugin.getScheduler().runAtEntity(kickTarget, () ->
                        kickTarget.kickPlayer(plugin.getMessageManager().color("&#ff5555&lBANNED\n&7Reason: &f"
                            + banReason + "\n&7Duration: &c3 Days")));
                }

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("staffmod.ss")) {
                        p.sendMessage(plugin.getMessageManager().color("&#ff5555&l[SS] &7"
                                + targetCheckName + " &cdid not cooperate. Auto-banned for &f3 days&c."));
                    }
                }
                plugin.getDiscordManager().sendSSAlert(targetCheckName, staffName);
            }
        }, 12000L);
        ssTimers.put(targetUUID, timeoutTask);
    }

    public void endSS(Player target, Player staff) {
        UUID targetUUID = target.getUniqueId();
        // The active flag is removed before the tasks are cancelled, so a countdown already in
        // flight stops on its next run.
        ssActive.remove(targetUUID);
        cancelTasks(targetUUID);

        if (plugin.getFreezeManager().isFrozen(target)) {
            plugin.getFreezeManager().unfreeze(target);
        }

        target.sendTitle(
                plugin.getMessageManager().color("&#55ff55&l CLEAN"),
                plugin.getMessageManager().color("&7Thank you for cooperating!"),
                10, 80, 10);

        target.sendMessage(plugin.getMessageManager()
                .color("&#55ff55&l SS &8» &7Screenshare ended. You may continue playing!"));

        if (staff != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("staffmod.ss")) {
                    p.sendMessage(plugin.getMessageManager().color("  &#34e8eb&l[SS] &e" + staff.getName()
                            + " &7ended SS for &e" + target.getName() + " &a(Clean)"));
                }
            }
        }
    }

    /**
     * This is a silent cleanup: there is no unfreeze, no title and no broadcast.
     */
    public void removeFromSS(Player player) {
        UUID uuid = player.getUniqueId();
        ssActive.remove(uuid);
        cancelTasks(uuid);
    }

    private void cancelTasks(UUID uuid) {
        // remove both fetches and clears the entry, so a later call with the same UUID finds
        // nothing to cancel.
        SchedulerAdapter.SchedulerTask timer = ssTimers.remove(uuid);
        if (timer != null)
            timer.cancel();
        SchedulerAdapter.SchedulerTask countdown = ssCountdowns.remove(uuid);
        if (countdown != null)
            countdown.cancel();
        ssStaffName.remove(uuid);
    }

    private String getOfflineName(UUID uuid) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        // Without a known name, the first 8 characters of the UUID are used.
        return offline.getName() != null ? offline.getName() : uuid.toString().substring(0, 8);
    }
}
