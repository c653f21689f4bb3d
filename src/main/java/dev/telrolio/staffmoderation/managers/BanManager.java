package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.utils.TimeUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Name bans (keyed by lower-case name) and IP bans, cached in memory with the database's bans
 * table as the persistent copy. The maps are read from the async pre-login thread, hence the
 * concurrent maps.
 */
public class BanManager {

    private static final String TYPE_NAME = "name";
    private static final String TYPE_IP = "ip";

    private final StaffModeration plugin;
    private final Map<String, BanEntry> bans = new ConcurrentHashMap<>();
    private final Map<String, BanEntry> ipBans = new ConcurrentHashMap<>();
    // The bans table has no auto-increment on MySQL, so ids are handed out here.
    private final AtomicInteger nextId = new AtomicInteger(1);

    public BanManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    // ─── DB persistence ──────────────────────────────────────────────────────

    /**
     * Read synchronously, so a player joining right after startup or a reload is already
     * checked against every ban.
     */
    public void load() {
        Map<String, BanEntry> loadedBans = new ConcurrentHashMap<>();
        Map<String, BanEntry> loadedIpBans = new ConcurrentHashMap<>();
        int maxId = 0;
        for (DatabaseManager.BanRow r : plugin.getDatabaseManager().loadAllBans()) {
            maxId = Math.max(maxId, r.id);
            BanEntry entry = new BanEntry(r.id, r.target, r.reason, r.staff, r.createdAt, r.expiresAt);
            if (TYPE_IP.equals(r.targetType)) loadedIpBans.put(r.target, entry);
            else loadedBans.put(r.target.toLowerCase(), entry);
        }
        bans.clear();
        bans.putAll(loadedBans);
        ipBans.clear();
        ipBans.putAll(loadedIpBans);
        nextId.set(maxId + 1);
    }

    /**
     * Each change is already written when it is made; this rewrites the table from memory so a
     * write still queued cannot be lost before a reload or shutdown.
     */
    public void save() {
        List<DatabaseManager.BanRow> rows = new ArrayList<>();
        for (BanEntry e : bans.values()) rows.add(e.toRow(TYPE_NAME));
        for (BanEntry e : ipBans.values()) rows.add(e.toRow(TYPE_IP));
        plugin.getDatabaseManager().replaceAllBans(rows);
    }

    private void write(Runnable dbWork) {
        // While the plugin is disabled the scheduler takes no tasks, so the write runs here.
        if (!plugin.isEnabled()) dbWork.run();
        else plugin.getScheduler().runAsync(dbWork);
    }

    // ─── Banning ─────────────────────────────────────────────────────────────

    /** expiry is an epoch-millisecond time, or -1 for permanent. A ban already held is replaced. */
    public void ban(String name, String reason, String staff, long expiry) {
        Player online = Bukkit.getPlayerExact(name);
        UUID uuid = online != null ? online.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId();
        ban(uuid.toString(), name, staff, reason, expiry);
    }

    /** The UUID form (AntiOP, AntiAlts); the ban itself is by name. Staff comes before reason. */
    public void ban(String uuid, String name, String staff, String reason, long expiry) {
        BanEntry entry = new BanEntry(nextId.getAndIncrement(), name, reason, staff, System.currentTimeMillis(), expiry);
        BanEntry previous = bans.put(name.toLowerCase(), entry);
        write(() -> {
            if (previous != null) plugin.getDatabaseManager().deleteBan(previous.getId());
            plugin.getDatabaseManager().saveBan(entry.toRow(TYPE_NAME));
        });
        try {
            plugin.getDatabaseManager().incrementBanCount(UUID.fromString(uuid), name);
        } catch (IllegalArgumentException ignored) {
            // Not a UUID: the ban stands, only the counter is skipped.
        }

        Player online = Bukkit.getPlayerExact(name);
        if (online != null) kickWithScreen(online, entry);
        plugin.getLogger().info(name + " was banned by " + staff + " (" + formatExpiry(expiry) + "): " + reason);
    }

    /** IP bans are permanent. Every online player on that address is kicked. */
    public void banIp(String ip, String reason, String staff) {
        BanEntry entry = new BanEntry(nextId.getAndIncrement(), ip, reason, staff, System.currentTimeMillis(), -1L);
        BanEntry previous = ipBans.put(ip, entry);
        write(() -> {
            if (previous != null) plugin.getDatabaseManager().deleteBan(previous.getId());
            plugin.getDatabaseManager().saveBan(entry.toRow(TYPE_IP));
        });

        for (Player p : Bukkit.getOnlinePlayers()) {
            InetSocketAddress address = p.getAddress();
            if (address != null && ip.equals(address.getAddress().getHostAddress())) {
                plugin.getDatabaseManager().incrementBanCount(p.getUniqueId(), p.getName());
                kickWithScreen(p, entry);
            }
        }
        plugin.getLogger().info("IP " + ip + " was banned by " + staff + ": " + reason);
    }

    private void kickWithScreen(Player player, BanEntry entry) {
        String screen = buildBanScreen(entry);
        plugin.getScheduler().runAtEntity(player, () -> player.kickPlayer(screen));
    }

    /** False when the name holds no ban (a lapsed temp-ban counts as none). */
    public boolean unban(String name, String by) {
        BanEntry entry = getBan(name);
        if (entry == null || !bans.remove(name.toLowerCase(), entry)) return false;
        write(() -> plugin.getDatabaseManager().deleteBan(entry.getId()));
        plugin.getLogger().info(entry.getName() + " was unbanned by " + by);
        return true;
    }

    public boolean unbanIp(String ip, String by) {
        BanEntry removed = ipBans.remove(ip);
        if (removed == null) return false;
        write(() -> plugin.getDatabaseManager().deleteBan(removed.getId()));
        plugin.getLogger().info("IP " + ip + " was unbanned by " + by);
        return true;
    }

    // ─── Lookups ─────────────────────────────────────────────────────────────

    public boolean isBanned(String name) {
        return getBan(name) != null;
    }

    public boolean isIpBanned(String ip) {
        return getIpBan(ip) != null;
    }

    /** Null when not banned. A lapsed temp-ban is removed here and counts as no ban. */
    public BanEntry getBan(String name) {
        BanEntry entry = bans.get(name.toLowerCase());
        if (entry != null && entry.isExpired()) {
            if (bans.remove(name.toLowerCase(), entry)) write(() -> plugin.getDatabaseManager().deleteBan(entry.getId()));
            return null;
        }
        return entry;
    }

    public BanEntry getIpBan(String ip) {
        return ipBans.get(ip);
    }

    /** Active name bans, oldest id first; lapsed temp-bans are dropped on the way. */
    public Collection<BanEntry> getBans() {
        List<BanEntry> active = new ArrayList<>();
        for (BanEntry e : new ArrayList<>(bans.values())) {
            if (getBan(e.getName()) != null) active.add(e);
        }
        active.sort(Comparator.comparingInt(BanEntry::getId));
        return active;
    }

    public Collection<BanEntry> getIpBans() {
        List<BanEntry> all = new ArrayList<>(ipBans.values());
        all.sort(Comparator.comparingInt(BanEntry::getId));
        return all;
    }

    public String formatExpiry(long expiry) {
        return TimeUtil.formatRemaining(expiry);
    }

    /**
     * The screen shown on refused logins and ban kicks. A null entry (a ban that lapsed between
     * check and lookup) falls back to neutral values.
     */
    public String buildBanScreen(BanEntry entry) {
        String line = "&8&m" + "\u2500".repeat(42);
        String discordLink = plugin.getConfig().getString("discord-server", "discord.gg/example");
        boolean permanent = entry == null || entry.getExpiry() == -1L;
        return plugin.getMessageManager().color(
                "\n&#ff5555&l " + (permanent ? "BANNED FROM NETWORK" : "TEMPORARILY BANNED")
                        + "\n" + line
                        + "\n  &7Reason: &f" + (entry != null ? entry.getReason() : "No reason specified")
                        + "\n  &7Action by: &f" + (entry != null ? entry.getStaff() : "System")
                        + "\n  &7Expires: &c" + (entry != null ? formatExpiry(entry.getExpiry()) : "Permanent")
                        + (entry != null ? "\n  &7Ban ID: &f#" + entry.getId() : "")
                        + "\n\n  &7Appeal at: &#34e8eb" + discordLink
                        + "\n" + line);
    }

    public static class BanEntry {
        private final int id;
        /** The player's name, or the address for an IP ban. */
        private final String name;
        private final String reason;
        private final String staff;
        private final long createdAt;
        private final long expiry; // -1 for permanent, otherwise epoch ms

        public BanEntry(int id, String name, String reason, String staff, long createdAt, long expiry) {
            this.id = id;
            this.name = name;
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
            this.expiry = expiry;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getReason() { return reason; }
        public String getStaff() { return staff; }
        public String getBannedBy() { return staff; }
        public long getExpiry() { return expiry; }

        private boolean isExpired() {
            return expiry != -1L && System.currentTimeMillis() > expiry;
        }

        private DatabaseManager.BanRow toRow(String type) {
            return new DatabaseManager.BanRow(id, type, name, reason, staff, createdAt, expiry);
        }
    }
}
