package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Daily reward manager for the Discord /dailyrewards command.
 *
 * The link is the identity. A reward can only be claimed if ALL of the
 * following are true:
 *   1. The Discord account is linked to a Minecraft account via /link
 *   2. The IGN provided matches the linked account's username
 *   3. The 12h cooldown has elapsed
 *   4. The linked player is currently online
 */
public class DailyRewardManager {

    private final StaffModeration plugin;

    // discordId OR mcUuid -> last successful claim time (nowSec).
    // Claims are also keyed by the Minecraft account, not just the Discord
    // account, so unlinking and relinking a different Discord account does
    // not reset the 12h cooldown.
    private final Map<String, Long> lastClaim = new ConcurrentHashMap<>();
    /**
     * Keyed by Minecraft UUID, alongside lastClaim, which is keyed by Discord id. Both are stored
     * in the database as string keys.
     */
    private final Map<java.util.UUID, Long> lastClaimByUuid = new ConcurrentHashMap<>();

    /**
     * 12 * 60 * 60 = 43,200 seconds.
     */
    private static final long COOLDOWN_SECONDS = 12 * 60 * 60;
    private static final long REWARD_AMOUNT    = 1_000_000L;

    private SchedulerAdapter.SchedulerTask cleanupTask;

    public DailyRewardManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
        startCleanup();
    }

    private void load() {
        // Migrate a legacy flat-file data/daily_rewards.yml into the database,
        // then load all stored claims.
        migrateLegacyYml();
        for (Map.Entry<String, Long> e :
                plugin.getDatabaseManager().loadDailyRewardClaims().entrySet()) {
            long ts = e.getValue();
            if (ts <= 0) continue;
            // Keys that fail UUID parsing are taken as Discord ids. Non-positive timestamps are
            // skipped, so they never start a cooldown.
            try {
                // Keys that parse as a UUID are Minecraft-account claims.
                lastClaimByUuid.put(java.util.UUID.fromString(e.getKey()), ts);
            } catch (IllegalArgumentException notAUuid) {
                lastClaim.put(e.getKey(), ts);   // Discord-id key
            }
        }
    }

    /** Import the legacy flat-file data/daily_rewards.yml into the database once,
     *  then delete the file. */
    private void migrateLegacyYml() {
        File legacy = new File(plugin.getDataFolder(), "data/daily_rewards.yml");
        if (!legacy.exists()) return;
        try {
            FileConfiguration yml = YamlConfiguration.loadConfiguration(legacy);
            for (String key : yml.getKeys(false)) {
                long ts = yml.getLong(key, 0);
                // Only positive timestamps are imported.
                if (ts > 0) plugin.getDatabaseManager().saveDailyRewardClaim(key, ts);
            }
            // The file is deleted only after every key has been written. If anything throws first,
            // the file stays and the import runs again on the next start.
            legacy.delete();
        } catch (Exception e) {
            plugin.getLogger().warning("[DailyRewardManager] Could not migrate legacy daily_rewards.yml: " + e.getMessage());
        }
    }

    private void save(String key, long ts) {
        // The database write runs off the calling thread, so the claim is already active in memory
        // before it is persisted.
        plugin.getScheduler().runAsync(() ->
                plugin.getDatabaseManager().saveDailyRewardClaim(key, ts));
    }

    // ----------------------------------------------------------------------
    //  Attempt a claim
    //  Called from the Discord /dailyrewards command.
    //  ign is provided by the user but must match the linked account.
    // ----------------------------------------------------------------------

    public ClaimResult claim(String discordId, String ign) {
        LinkManager links = plugin.getLinkManager();
        if (links == null) return ClaimResult.error("The link system is currently unavailable.");

        // 1. Must be linked
        if (!links.isLinkedByDiscord(discordId)) return ClaimResult.notLinked();

        // 2. IGN must match the linked account
        java.util.UUID uuid   = links.getMcUuid(discordId);
        String linkedIgn      = getNameFromUuid(uuid);
        // A null or differently spelled ign is rejected. Case is ignored.
        if (linkedIgn == null || !linkedIgn.equalsIgnoreCase(ign)) {
            return ClaimResult.wrongIGN(linkedIgn != null ? linkedIgn : "unknown");
        }

        long nowSec = java.time.Instant.now().getEpochSecond();

        // 3. Cooldown — checked per Minecraft account and per Discord account;
        //    either one still running blocks the claim.
        Long byUuid = lastClaimByUuid.get(uuid);
        if (byUuid != null) {
            // Example: a claim at 1,000 checked at 40,000 leaves 43,200 - 39,000 = 4,200 seconds,
            // shown as "1h 10m".
            long remaining = COOLDOWN_SECONDS - (nowSec - byUuid);
            if (remaining > 0) return ClaimResult.onCooldown(formatTime(remaining));
        }
        Long byDiscord = lastClaim.get(discordId);
        if (byDiscord != null) {
            long remaining = COOLDOWN_SECONDS - (nowSec - byDiscord);
            if (remaining > 0) return ClaimResult.onCooldown(formatTime(remaining));
        }

        // 4. Must be online to receive the reward
        org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayer(uuid);
        if (online == null) return ClaimResult.offline(linkedIgn);

        // All checks passed — record claim, persist
        lastClaim.put(discordId, nowSec);
        lastClaimByUuid.put(uuid, nowSec);
        save(discordId, nowSec);
        save(uuid.toString(), nowSec);

        // Dispatch the eco give command
        // The console command and the player message run on the global scheduler rather than on
        // the thread that called claim().
        plugin.getScheduler().runGlobal(() -> {
            org.bukkit.Bukkit.dispatchCommand(
                org.bukkit.Bukkit.getConsoleSender(),
                "eco give " + linkedIgn + " " + REWARD_AMOUNT
            );
            // Notify the player in-game if still online
            org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(uuid);
            // The player may have logged out between the online check and this task. The command
            // is still dispatched.
            if (p != null) {
                p.sendMessage(plugin.getMessageManager().color(
                    "&8&m                                        \n" +
                    "&#34e8eb&l" + plugin.getServerName() + " &8| &7Daily Reward\n" +
                    "&7You have received your daily reward of &f$" +
                    String.format("%,d", REWARD_AMOUNT) + "&7.\n" +
                    "&7Your next claim will be available in &f12 hours&7.\n" +
                    "&7Thank you for playing on " + plugin.getServerName() + ".\n" +
                    "&8&m                                        "
                ));
            }
        });

        // Log to Discord
        plugin.getLinkManager().sendLinkLogEmbed(discordId, linkedIgn, null, null,
                new String[] { "Reward", "$" + String.format("%,d", REWARD_AMOUNT) }, uuid);

        return ClaimResult.success(linkedIgn, REWARD_AMOUNT);
    }

    // ----------------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------------

    private String getNameFromUuid(java.util.UUID uuid) {
        if (uuid == null) return null;
        org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(uuid);
        // An online player's current name is used first. An offline player gives a name only if
        // they have played on this server before.
        if (p != null) return p.getName();
        org.bukkit.OfflinePlayer op = org.bukkit.Bukkit.getOfflinePlayer(uuid);
        return op.hasPlayedBefore() ? op.getName() : null;
    }

    private String formatTime(long seconds) {
        // Example: 3,725 seconds gives h = 1, m = 2, s = 5, shown as "1h 2m". Seconds are dropped
        // once hours are shown.
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    // ----------------------------------------------------------------------
    //  Claim result
    // ----------------------------------------------------------------------

    public static final class ClaimResult {
        public enum Type { SUCCESS, NOT_LINKED, WRONG_IGN, ON_COOLDOWN, OFFLINE, ERROR }

        public final Type    type;
        public final String  message;
        public final boolean success;

        private ClaimResult(Type type, String message, boolean success) {
            this.type    = type;
            this.message = message;
            this.success = success;
        }

        static ClaimResult success(String ign, long amount) {
            return new ClaimResult(Type.SUCCESS,
                "Daily reward of **$" + String.format("%,d", amount) + "** has been sent to **" + ign + "**.",
                true);
        }
        static ClaimResult notLinked() {
            return new ClaimResult(Type.NOT_LINKED,
                "Your Discord account is not linked to any Minecraft account.\n" +
                "Run `/link` in-game to get started.",
                false);
        }
        static ClaimResult wrongIGN(String linkedIgn) {
            return new ClaimResult(Type.WRONG_IGN,
                "The IGN you provided does not match your linked account (**" + linkedIgn + "**).\n" +
                "Usage: `/dailyrewards ign:" + linkedIgn + "`",
                false);
        }
        static ClaimResult onCooldown(String remaining) {
            return new ClaimResult(Type.ON_COOLDOWN,
                "You have already claimed your daily reward.\n" +
                "Next claim available in **" + remaining + "**.",
                false);
        }
        static ClaimResult offline(String ign) {
            return new ClaimResult(Type.OFFLINE,
                "**" + ign + "** must be online to receive the reward.\n" +
                "Join the server and try again.",
                false);
        }
        static ClaimResult error(String msg) {
            return new ClaimResult(Type.ERROR, msg, false);
        }
    }

    // ----------------------------------------------------------------------
    //  Cleanup — remove stale cooldown entries older than 24h
    // ----------------------------------------------------------------------

    private void startCleanup() {
        // Runs asynchronously 1h after enable, then every hour.
        this.cleanupTask = plugin.getScheduler().runAsyncTimer(() -> {
            // 86,400 seconds (24h) is double the 43,200-second cooldown, so removed entries can no
            // longer block a claim.
            long threshold = 86400;
            long now = java.time.Instant.now().getEpochSecond();
            lastClaim.entrySet().removeIf(e -> (now - e.getValue()) > threshold);
            // Entries are removed only from memory. Stored claims are reloaded at the next start
            // and skipped again here after 24h.
            lastClaimByUuid.entrySet().removeIf(e -> (now - e.getValue()) > threshold);
        }, 20L * 3600, 20L * 3600);
    }
}
