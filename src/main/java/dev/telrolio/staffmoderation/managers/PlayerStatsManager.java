/*
 * Reads and writes player kill, death and playtime statistics through the plugin's database
 * manager, and adds the economy balance for the full stats view. Each method fetches the database
 * manager from the plugin on every call and falls back to an empty result when it is null: a
 * no-op, an EMPTY constant or an empty list. The two leaderboards share one JDBC query that reads
 * rows from the player_stats table into LeaderboardEntry objects.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

public class PlayerStatsManager {

    private final StaffModeration plugin;

    public PlayerStatsManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /** Record a death: increments the victim's deaths and the killer's kills. */
    public void recordDeath(UUID victim, String victimName, UUID killer, String killerName) {
        DatabaseManager db = plugin.getDatabaseManager();
        // With no database manager the death is dropped and neither counter changes.
        if (db == null) return;
        db.incrementDeaths(victim, victimName);
        // A null killer, meaning a death with no killing player passed in, raises only the
        // victim's death count.
        if (killer != null) db.incrementKills(killer, killerName);
    }

    public DatabaseManager.KillDeathCounts getCounts(UUID uuid) {
        DatabaseManager db = plugin.getDatabaseManager();
        // The shared EMPTY constant stands in for a player with no counts whenever the database
        // manager is absent.
        return db == null ? DatabaseManager.KillDeathCounts.EMPTY : db.getKillDeathCounts(uuid);
    }

    /** One row on a leaderboard. */
    public static final class LeaderboardEntry {
        public final String playerName;
        public final UUID uuid;
        public final int value;
        public LeaderboardEntry(String playerName, UUID uuid, int value) {
            this.playerName = playerName;
            this.uuid = uuid;
            this.value = value;
        }
    }

    /** Shared leaderboard query — {@code column} is concatenated into the SQL and must be a trusted column name. */
    public List<LeaderboardEntry> getTopBy(String column, int limit) {
        List<LeaderboardEntry> out = new ArrayList<>();
        // For getTopKills(10) this builds "SELECT uuid, player_name, kills FROM player_stats WHERE
        // kills > 0 ORDER BY kills DESC LIMIT ?" and binds 10. Players with zero kills never
        // appear, so the board can be shorter than the limit.
        String sql = "SELECT uuid, player_name, " + column + " FROM player_stats WHERE " + column
                + " > 0 ORDER BY " + column + " DESC LIMIT ?";
        // Without a database manager the board is empty, as the other methods here treat it.
        if (plugin.getDatabaseManager() == null) return out;
        // Try-with-resources closes the connection, the statement and the result set, even when
        // the query fails.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID uuid;
                    try {
                        // A row whose uuid text does not parse is skipped rather than aborting the
                        // board, so one bad row only shortens the list.
                        uuid = UUID.fromString(rs.getString("uuid"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // The score is read by the same column name that the query selected and sorted
                    // on.
                    out.add(new LeaderboardEntry(rs.getString("player_name"), uuid, rs.getInt(column)));
                }
            }
        } catch (SQLException ex) {
            // On an SQL error the method logs a warning and returns the rows collected before the
            // failure, which may be none.
            plugin.getLogger().warning("[PlayerStatsManager] Failed to fetch top " + column + ": " + ex.getMessage());
        }
        return out;
    }

    public List<LeaderboardEntry> getTopKills(int limit) {
        return getTopBy("kills", limit);
    }

    public List<LeaderboardEntry> getTopDeaths(int limit) {
        return getTopBy("deaths", limit);
    }

    /**
     * Kills, deaths, playtime and balance of a player. {@link #balance} is -1 when no
     * economy plugin is available.
     */
    public static final class FullStats {
        public final int kills;
        public final int deaths;
        public final long playtimeSeconds;
        public final double balance;
        public FullStats(int kills, int deaths, long playtimeSeconds, double balance) {
            this.kills = kills;
            this.deaths = deaths;
            this.playtimeSeconds = playtimeSeconds;
            this.balance = balance;
        }
    }

    public FullStats getFullStats(UUID uuid) {
        DatabaseManager db = plugin.getDatabaseManager();
        // A missing database manager gives the EMPTY row, so kills, deaths and playtime come from
        // that constant.
        DatabaseManager.PlayerStatRow row = db != null ? db.getPlayerStatRow(uuid) : DatabaseManager.PlayerStatRow.EMPTY;
        double balance = -1;
        EconomyHook eco = plugin.getEconomyHook();
        // The balance stays -1 unless an economy hook exists and reports itself available.
        if (eco != null && eco.isAvailable()) {
            // getOfflinePlayer takes the UUID, so the balance can be looked up for players who are
            // not online.
            balance = eco.getBalance(Bukkit.getOfflinePlayer(uuid));
        }
        return new FullStats(row.kills, row.deaths, row.playtimeSeconds, balance);
    }

    public List<DatabaseManager.PlayerStatRow.WithIdentity> getRoster() {
        DatabaseManager db = plugin.getDatabaseManager();
        // Without a database manager a new empty list is returned rather than null.
        return db == null ? new ArrayList<>() : db.getAllPlayerStatRows();
    }
}
