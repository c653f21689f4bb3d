package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Optional soft-dependency to EssentialsX, used by {@code /playerinfo}. StaffModeration keeps
 * working identically with or without Essentials installed.
 *
 * <p>EssentialsX is <b>not</b> a compile-time dependency of StaffModeration: every Essentials
 * class is referenced by its fully-qualified name and invoked via reflection (see
 * {@link #hook()}).
 *
 * <p>The displayed playtime is always read from vanilla's {@code Statistic.PLAY_ONE_MINUTE}
 * (ticks / 20 = seconds) — see {@link #getFormattedPlaytime}.
 */
public class EssentialsHook {

    private final StaffModeration plugin;

    private boolean available = false;
    // Kept as the plain Plugin type so no Essentials class is named in this file's signatures.
    private Plugin essentialsPlugin;
    private java.lang.reflect.Method getUser;  // IEssentials#getUser(UUID) -> IUser

    public EssentialsHook(StaffModeration plugin) {
        this.plugin = plugin;
        hook();
    }

    /**
     * Attempts to resolve EssentialsX at runtime. Safe to call when EssentialsX is
     * absent — it simply leaves {@link #isAvailable()} = {@code false}.
     */
    public void hook() {
        // Everything is reset first, so a failed re-hook never leaves a stale getUser handle or
        // plugin reference.
        available = false;
        essentialsPlugin = null;
        getUser = null;

        Plugin found = Bukkit.getPluginManager().getPlugin("Essentials");
        // A plugin that is present but disabled is treated as absent.
        if (found == null || !found.isEnabled()) {
            plugin.getLogger().info("[EssentialsHook] EssentialsX not found — "
                    + "/playerinfo will use vanilla playtime instead.");
            return;
        }

        try {
            // Looked up by name so the class is only loaded when Essentials is present.
            Class<?> iEssentialsClass = Class.forName("net.ess3.api.IEssentials");
            // The instance check comes before getMethod, so getUser is only ever invoked on a
            // receiver of the interface type.
            if (!iEssentialsClass.isInstance(found)) {
                plugin.getLogger().warning("[EssentialsHook] Found an \"Essentials\" plugin but it "
                        + "doesn't implement net.ess3.api.IEssentials (unexpected fork/build) — falling back "
                        + "to vanilla playtime.");
                return;
            }

            // The method is resolved on the interface and invoked on the plugin instance. This
            // works whatever the concrete class is.
            this.getUser = iEssentialsClass.getMethod("getUser", java.util.UUID.class);
            this.essentialsPlugin = found;
            this.available = true;
            plugin.getLogger().info("[EssentialsHook] Hooked into EssentialsX for /playerinfo playtime.");
        } catch (Throwable t) {
            // Broad catch-all on purpose: any reflection failure should degrade gracefully
            // to vanilla playtime, never crash plugin enable.
            plugin.getLogger().warning("[EssentialsHook] Failed to hook EssentialsX: " + t.getMessage()
                    + " — falling back to vanilla playtime.");
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns the player's total playtime as a human-readable string (e.g. "12h 34m"), read from
     * vanilla's playtime statistic. Returns "N/A" for a null player or when the statistic can't
     * be read.
     */
    public String getFormattedPlaytime(OfflinePlayer offlinePlayer) {
        if (offlinePlayer == null) return "N/A";

        // When EssentialsX is hooked the IUser is resolved, but its result isn't used;
        // the figure always comes from the vanilla statistic below.
        if (available) {
            try {
                // The return value is discarded and any throw is ignored. The returned playtime is
                // identical whether or not Essentials is hooked.
                getUser.invoke(essentialsPlugin, offlinePlayer.getUniqueId());
            } catch (Throwable ignored) {
                // Fall through to the vanilla playtime read below.
            }
        }
        return formatVanillaPlaytime(offlinePlayer);
    }

    /**
     * Vanilla playtime read straight from the {@code PLAY_ONE_MINUTE} statistic,
     * converting ticks → seconds.
     */
    private String formatVanillaPlaytime(OfflinePlayer offline) {
        try {
            // Despite its name, PLAY_ONE_MINUTE counts ticks. For example, 72,000 ticks / 20 =
            // 3,600 s, which gives "1h".
            long ticks = offline.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE);
            return formatDuration(ticks / 20L);
        } catch (Throwable t) {
            return "N/A";
        }
    }

    /**
     * Only the two largest units are shown. For example, 90,061 s gives "1d 1h" with the minute
     * dropped, 3,660 gives "1h 1m", 3,600 gives "1h", 59 gives "59s" and 0 gives "0s".
     */
    private static String formatDuration(long totalSeconds) {
        long days = java.util.concurrent.TimeUnit.SECONDS.toDays(totalSeconds);
        long hours = java.util.concurrent.TimeUnit.SECONDS.toHours(totalSeconds) % 24;
        long minutes = java.util.concurrent.TimeUnit.SECONDS.toMinutes(totalSeconds) % 60;

        if (days > 0) {
            return days + "d " + hours + "h";
        } else if (hours > 0) {
            return hours + "h" + (minutes > 0 ? " " + minutes + "m" : "");
        } else if (minutes > 0) {
            return minutes + "m";
        }
        return totalSeconds + "s";
    }

    // ────────────────────────────────────────────────────────────────
    // Playtime leaderboard
    // ────────────────────────────────────────────────────────────────

    /**
     * One row in the playtime leaderboard. {@code formatted} uses the same duration style
     * as {@link #getFormattedPlaytime(OfflinePlayer)}.
     */
    public static final class PlaytimeEntry {
        public final String playerName;
        public final long seconds;

        public PlaytimeEntry(String playerName, long seconds) {
            this.playerName = playerName;
            this.seconds = seconds;
        }

        public String formatted() {
            return formatDuration(seconds);
        }
    }

    /**
     * Returns the top {@code limit} players by playtime, longest first, using the same
     * vanilla {@code PLAY_ONE_MINUTE} statistic as {@link #getFormattedPlaytime}. Only
     * considers players with recorded (positive) playtime.
     *
     * <p>One statistic lookup per offline player.
     */
    public List<PlaytimeEntry> getTopPlaytime(int limit) {
        List<PlaytimeEntry> entries = new ArrayList<>();
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() == null) continue;
            try {
                int ticks = offline.getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE);
                // Zero playtime is excluded here, while getFormattedPlaytime would show "0s" for
                // the same player.
                if (ticks <= 0) continue;
                entries.add(new PlaytimeEntry(offline.getName(), ticks / 20L));
            } catch (Throwable ignored) {
                // Statistic unavailable — skip this player.
            }
        }
        // Entries are sorted longest first. The sort is stable, so ties keep the offline-player
        // order.
        entries.sort((a, b) -> Long.compare(b.seconds, a.seconds));
        // A limit of 0 or below returns every entry.
        if (limit > 0 && entries.size() > limit) {
            return new ArrayList<>(entries.subList(0, limit));
        }
        return entries;
    }
}
