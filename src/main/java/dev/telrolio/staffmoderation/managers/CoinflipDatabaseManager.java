package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Dedicated SQLite store for the coinflip system, kept in its own file
 * (coinflip.db). Holds open bets (active_bets) and settled rounds
 * (coinflip_history).
 *
 * DISASTER-RECOVERY DESIGN:
 * - On every startup: connection -> schema -> backup -> integrity check.
 *   The backup is taken before the check, so even a corrupt file gets a copy.
 * - A rolling window of the last 20 backups is kept (older ones pruned).
 * - Settlement is done as a single transaction (bet delete + history insert):
 *   either both happen or neither does.
 * - attemptRepair() rebuilds a fresh DB from every row that is still
 *   individually readable and quarantines the corrupt file as
 *   "coinflip-corrupt.db".
 */
public class CoinflipDatabaseManager {

    private final StaffModeration plugin;
    private final File dbFile;
    private final File backupDir;
    /**
     * attemptRepair replaces this connection. All methods that use it are synchronized on this
     * instance, except close().
     */
    private Connection connection;
    private boolean healthy;

    public CoinflipDatabaseManager(StaffModeration plugin) {
        this.plugin = plugin;
        this.healthy = false;
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        this.dbFile = new File(dataFolder, "coinflip.db");
        this.backupDir = new File(dataFolder, "coinflip-backups");
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        // init never throws. Any startup failure leaves healthy false, so callers must check
        // isHealthy() before using the store.
        init();
    }

    private void init() {
        try {
            // A missing driver class lands in the generic catch in init and disables coinflip. It
            // does not crash construction.
            Class.forName("org.sqlite.JDBC");
            // The SQLite driver creates coinflip.db if it does not exist yet, so the file normally
            // exists by the time backupNow runs.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // WAL = readers never block writers and vice versa; FULL sync =
                // survive sudden power loss with at most a transaction or two
                // lost. busy_timeout makes a brief lock contention wait instead
                // of instantly throwing SQLITE_BUSY.
                statement.execute("PRAGMA journal_mode=WAL;");
                statement.execute("PRAGMA synchronous=FULL;");
                statement.execute("PRAGMA busy_timeout=5000;");
                statement.execute("PRAGMA foreign_keys=ON;");
            }
            createTables();
            // Take a startup backup BEFORE the integrity check: it copies
            // whatever's currently on disk (even a corrupt file — that's worth
            // preserving) and only THEN runs the check against the live
            // connection. The backup is never skipped just because the check
            // fails.
            backupNow("startup");
            // This is the only place startup sets healthy to true. A failed backup above does not
            // block it.
            healthy = runIntegrityCheck();
            if (!healthy) {
                plugin.getLogger().severe("[CoinflipDatabaseManager] coinflip.db FAILED its integrity check! "
                    + "A backup was taken to " + backupDir.getPath() + " before this check ran. "
                    + "New coinflip bets are disabled until this is resolved — see "
                    + "CoinflipDatabaseManager#attemptRepair() / restore a backup manually, then run /staffmodreload.");
            } else {
                plugin.getLogger().info("[CoinflipDatabaseManager] coinflip.db loaded OK (" + dbFile.getName() + ").");
            }
        } catch (Exception e) {
            // Any exception after the connection opened also marks the store unhealthy, even if
            // the tables were created.
            healthy = false;
            plugin.getLogger().severe("[CoinflipDatabaseManager] Failed to initialize coinflip.db: " + e.getMessage()
                + " — coinflip is disabled until this is fixed.");
        }
    }

    public boolean isHealthy() {
        // Both are needed. connection stays null if init threw before getConnection, and healthy
        // stays false after a failed integrity check or a failed repair.
        return healthy && connection != null;
    }

    // =====================================================================
    // INTEGRITY CHECK
    // =====================================================================

    /**
     * Runs SQLite's built-in integrity check (PRAGMA integrity_check), which
     * walks every page of the database and verifies internal consistency.
     * Any result other than exactly "ok" counts as a failure.
     */
    private boolean runIntegrityCheck() {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA integrity_check;")) {
            if (result.next()) {
                // SQLite returns a single "ok" row when the file is consistent, and one row per
                // problem otherwise. Checking the first row is enough to tell the two apart.
                return "ok".equalsIgnoreCase(result.getString(1));
            }
            // An empty result is treated as a failure, not as a pass.
            return false;
        } catch (SQLException e) {
            plugin.getLogger().severe("[CoinflipDatabaseManager] Integrity check itself failed: " + e.getMessage());
            return false;
        }
    }

    // =====================================================================
    // BACKUPS
    // =====================================================================

    /**
     * Copies coinflip.db to a timestamped file in coinflip-backups/. Runs
     * PRAGMA wal_checkpoint(FULL) first so the main file contains every
     * committed transaction before copying. Failures are logged, not thrown.
     */
    public synchronized void backupNow(String reason) {
        try {
            if (connection != null) {
                try (Statement statement = connection.createStatement()) {
                    // Only the main .db file is copied below. Without this checkpoint, commits
                    // still sitting in the -wal file would be missing from the backup.
                    statement.execute("PRAGMA wal_checkpoint(FULL);");
                }
            }
            // If there is nothing on disk to copy, the backup is skipped and pruning does not run
            // either.
            if (!dbFile.exists()) {
                return;
            }
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            // Example name: coinflip-<yyyy-MM-dd_HH-mm-ss>-startup.db. Two backups with the same
            // reason within one second share a name, and the later one replaces the earlier.
            File backupFile = new File(backupDir, "coinflip-" + timestamp + "-" + reason + ".db");
            Files.copy(dbFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            pruneOldBackups();
        } catch (Exception e) {
            plugin.getLogger().warning("[CoinflipDatabaseManager] Backup failed (non-fatal): " + e.getMessage());
        }
    }

    /**
     * Caps the files in coinflip-backups/. Every startup and every pre-repair run adds one file.
     */
    private static final int MAX_BACKUPS = 20;

    private void pruneOldBackups() {
        // Only coinflip-*.db files inside coinflip-backups/ are counted. coinflip-recovered.db and
        // coinflip-corrupt.db live in the data folder and are never pruned.
        File[] backups = backupDir.listFiles((dir, name) -> name.startsWith("coinflip-") && name.endsWith(".db"));
        // listFiles returns null if the directory is missing or unreadable; nothing is pruned
        // then.
        if (backups == null || backups.length <= MAX_BACKUPS) {
            return;
        }
        // Oldest by last-modified time goes first. Example: 23 backups gives deleteCount 3, so the
        // three oldest are removed. A failed delete() is ignored, and that file is counted again
        // on the next prune.
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
        int deleteCount = backups.length - MAX_BACKUPS;
        for (int i = 0; i < deleteCount; i++) {
            backups[i].delete();
        }
    }

    // =====================================================================
    // REPAIR / RECOVERY
    // =====================================================================

    /**
     * Attempts to recover from a failed integrity_check on the live file:
     * 1. Backup whatever's currently broken
     * 2. Create a fresh coinflip-recovered.db with the full schema
     * 3. Copy out every individually-readable row from the live (corrupt)
     *    database into it, skipping rows that can't be read
     * 4. Close the old connection, move the corrupt file to
     *    coinflip-corrupt.db, move the recovered file into its place and
     *    reopen it
     *
     * Returns true if coinflip.db was rebuilt and passes the integrity check.
     * The number of salvaged rows is logged at WARNING level.
     */
    public synchronized boolean attemptRepair() {
        // 1. One more backup of whatever's broken, before touching anything.
        backupNow("pre-repair");

        // This file is deleted first because createTablesOn uses IF NOT EXISTS. Otherwise leftover
        // rows from an earlier repair run would be kept, and re-inserting the same ids would hit
        // primary-key conflicts, so those rows would be skipped as "unreadable".
        File recoveredFile = new File(plugin.getDataFolder(), "coinflip-recovered.db");
        if (recoveredFile.exists()) {
            recoveredFile.delete();
        }
        try (Connection salvageConnection = DriverManager.getConnection("jdbc:sqlite:" + recoveredFile.getAbsolutePath())) {
            try (Statement statement = salvageConnection.createStatement()) {
                statement.execute("PRAGMA journal_mode=WAL;");
            }
            createTablesOn(salvageConnection);

            // The column count passed in must equal both the SELECT list and the number of
            // placeholders (12 here and below). Otherwise setObject fails on every row and nothing
            // is salvaged.
            int salvagedActive = salvageTable("active_bets",
                "SELECT id, cf_id, creator_uuid, creator_name, creator_discord_id, opponent_uuid, opponent_name, opponent_discord_id, amount, status, channel_id, created_at FROM active_bets",
                "INSERT INTO active_bets (id, cf_id, creator_uuid, creator_name, creator_discord_id, opponent_uuid, opponent_name, opponent_discord_id, amount, status, channel_id, created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                12, salvageConnection);
            int salvagedHistory = salvageTable("coinflip_history",
                "SELECT id, cf_id, winner_uuid, winner_name, winner_discord_id, loser_uuid, loser_name, loser_discord_id, winner_bet, loser_bet, total, settled_at FROM coinflip_history",
                "INSERT INTO coinflip_history (id, cf_id, winner_uuid, winner_name, winner_discord_id, loser_uuid, loser_name, loser_discord_id, winner_bet, loser_bet, total, settled_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                12, salvageConnection);
            plugin.getLogger().warning("[CoinflipDatabaseManager] Repair salvaged " + salvagedActive
                + " active bet(s) and " + salvagedHistory + " history row(s) from the corrupted database.");

            // 2. Close the old (corrupt) connection, quarantine its file,
            //    move the recovered copy into its place, and reopen. The salvage connection is
            //    closed first, so the rows in its WAL are written into the file that moves.
            salvageConnection.close();
            if (connection != null) {
                // The old connection is closed before the file moves, so the live handle no longer
                // points at coinflip.db.
                connection.close();
            }
            File quarantinedOriginal = new File(plugin.getDataFolder(), "coinflip-corrupt.db");
            if (quarantinedOriginal.exists()) {
                quarantinedOriginal.delete();
            }
            if (dbFile.exists()) {
                // Only one quarantined copy is kept; an earlier coinflip-corrupt.db has already
                // been removed above.
                Files.move(dbFile.toPath(), quarantinedOriginal.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(recoveredFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA journal_mode=WAL;");
                statement.execute("PRAGMA synchronous=FULL;");
                statement.execute("PRAGMA busy_timeout=5000;");
            }
            // After a successful rebuild, healthy is driven only by this check. A false return can
            // therefore mean coinflip.db was already replaced but the new file still failed the
            // check.
            healthy = runIntegrityCheck();
            return healthy;
        } catch (Exception e) {
            plugin.getLogger().severe("[CoinflipDatabaseManager] Repair attempt failed: " + e.getMessage()
                + " — the original (corrupt) file was left untouched at " + dbFile.getPath()
                + ". A pre-repair backup was also taken. Manual recovery from coinflip-backups/ is needed.");
            return false;
        }
    }

    /**
     * Copies every readable row from tableName in the currently-open (old,
     * possibly corrupt) connection into the same table in targetConnection,
     * reading one row at a time inside a try/catch so an unreadable row is
     * skipped (and logged) rather than aborting the whole copy. Returns the
     * number of rows salvaged.
     */
    private int salvageTable(String tableName, String selectSql, String insertSql, int columnCount, Connection targetConnection) {
        int count = 0;
        try (Statement readStatement = connection.createStatement();
             ResultSet result = readStatement.executeQuery(selectSql);
             PreparedStatement insertStatement = targetConnection.prepareStatement(insertSql)) {
            // next() sits inside the per-row try, so a read error on one row is logged and the
            // loop moves on. The loop ends only when next() returns false.
            while (true) {
                try {
                    if (!result.next()) {
                        break;
                    }
                    for (int column = 1; column <= columnCount; column++) {
                        // Values are copied column by column with getObject/setObject, so each
                        // value keeps its SQLite storage type. The original id is copied too, so
                        // AUTOINCREMENT carries on past the salvaged ids.
                        insertStatement.setObject(column, result.getObject(column));
                    }
                    insertStatement.executeUpdate();
                    count++;
                } catch (SQLException e) {
                    plugin.getLogger().warning("[CoinflipDatabaseManager] Skipped one unreadable row in " + tableName + " during repair: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            // A table that can't be queried at all counts as 0 salvaged rows. It does not abort
            // the repair.
            plugin.getLogger().warning("[CoinflipDatabaseManager] Could not read " + tableName + " at all during repair (table may itself be gone): " + e.getMessage());
        }
        return count;
    }

    // =====================================================================
    // SCHEMA
    // =====================================================================

    private void createTables() throws SQLException {
        createTablesOn(connection);
    }

    /**
     * Every statement uses IF NOT EXISTS, so this is safe to run on each startup and on a fresh
     * salvage file. Existing tables are never altered, so new columns need their own migration.
     */
    private void createTablesOn(Connection target) throws SQLException {
        try (Statement statement = target.createStatement()) {
            // Active (open) bets table.
            statement.execute("CREATE TABLE IF NOT EXISTS active_bets ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "cf_id VARCHAR(16) UNIQUE NOT NULL,"
                + "creator_uuid VARCHAR(36) NOT NULL,"
                + "creator_name VARCHAR(16) NOT NULL,"
                + "creator_discord_id VARCHAR(32),"
                + "opponent_uuid VARCHAR(36),"
                + "opponent_name VARCHAR(16),"
                + "opponent_discord_id VARCHAR(32),"
                + "amount DOUBLE NOT NULL,"
                + "status VARCHAR(16) NOT NULL DEFAULT 'OPEN',"
                + "channel_id VARCHAR(32),"
                + "created_at BIGINT NOT NULL"
                + ");");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_active_bets_status ON active_bets(status);");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_active_bets_creator ON active_bets(creator_uuid);");

            // History table. This class only ever inserts into it; it is read
            // page by page through loadHistoryPage/countHistory.
            statement.execute("CREATE TABLE IF NOT EXISTS coinflip_history ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "cf_id VARCHAR(16) NOT NULL,"
                + "winner_uuid VARCHAR(36) NOT NULL,"
                + "winner_name VARCHAR(16) NOT NULL,"
                + "winner_discord_id VARCHAR(32),"
                + "loser_uuid VARCHAR(36) NOT NULL,"
                + "loser_name VARCHAR(16) NOT NULL,"
                + "loser_discord_id VARCHAR(32),"
                + "winner_bet DOUBLE NOT NULL,"
                + "loser_bet DOUBLE NOT NULL,"
                + "total DOUBLE NOT NULL,"
                + "settled_at BIGINT NOT NULL" // millis epoch
                + ");");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_cf_history_settled_at ON coinflip_history(settled_at);");
        }
    }

    // =====================================================================
    // OPEN BETS
    // =====================================================================

    /**
     * Persists a new OPEN bet with the given cf_id and channelId. Returns the
     * cf_id on success, or null if the insert failed.
     */
    public synchronized String insertOpenBet(String cfId, UUID creatorUuid, String creatorName, String creatorDiscordId, double amount, String channelId) {
        // Status is always written as 'OPEN'. cf_id is UNIQUE, so reusing an existing cfId fails
        // the insert and returns null. creatorDiscordId and channelId may be null because those
        // columns are nullable.
        String sql = "INSERT INTO active_bets (cf_id, creator_uuid, creator_name, creator_discord_id, amount, status, channel_id, created_at) VALUES (?,?,?,?,?,'OPEN',?,?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, cfId);
            // A null creatorUuid throws here, and that exception is not caught by the SQLException
            // handler.
            statement.setString(2, creatorUuid.toString());
            statement.setString(3, creatorName);
            statement.setString(4, creatorDiscordId);
            statement.setDouble(5, amount);
            statement.setString(6, channelId);
            statement.setLong(7, System.currentTimeMillis());
            statement.executeUpdate();
            return cfId;
        } catch (SQLException e) {
            plugin.getLogger().severe("[CoinflipDatabaseManager] Failed to insert open bet: " + e.getMessage());
            return null;
        }
    }

    /**
     * Row loaded back from active_bets.
     */
    public static final class OpenBet {

        /**
         * Immutable snapshot of one active_bets row. Status is not carried because only OPEN rows
         * are loaded into it.
         */
        public final String cfId;

        public final UUID creatorUuid;

        public final String creatorName;

        public final String creatorDiscordId;

        public final double amount;

        public final String channelId;

        public final long createdAt;

        /**
         * Fields are stored as given; null discord and channel ids come straight from nullable
         * columns.
         */
        public OpenBet(String cfId, UUID creatorUuid, String creatorName, String creatorDiscordId, double amount, String channelId, long createdAt) {
            this.cfId = cfId;
            this.creatorUuid = creatorUuid;
            this.creatorName = creatorName;
            this.creatorDiscordId = creatorDiscordId;
            this.amount = amount;
            this.channelId = channelId;
            this.createdAt = createdAt;
        }
    }

    /**
     * Loads every bet whose status is still OPEN.
     */
    public synchronized List<OpenBet> loadOpenBets() {
        List<OpenBet> bets = new ArrayList<>();
        String sql = "SELECT cf_id, creator_uuid, creator_name, creator_discord_id, amount, channel_id, created_at FROM active_bets WHERE status = 'OPEN'";
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            while (result.next()) {
                bets.add(new OpenBet(
                    result.getString("cf_id"),
                    UUID.fromString(result.getString("creator_uuid")),
                    result.getString("creator_name"),
                    result.getString("creator_discord_id"),
                    result.getDouble("amount"),
                    result.getString("channel_id"),
                    result.getLong("created_at")
                ));
            }
        } catch (SQLException e) {
            // On an SQL error, the rows read before the failure are still returned.
            plugin.getLogger().severe("[CoinflipDatabaseManager] Failed to load open bets: " + e.getMessage());
        }
        return bets;
    }

    /**
     * Removes an OPEN bet's row. Returns true if a row was deleted.
     */
    public synchronized boolean deleteOpenBet(String cfId) {
        // Only OPEN rows match. A false return covers both "no such cf_id" and "row exists with
        // another status".
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM active_bets WHERE cf_id = ? AND status = 'OPEN'")) {
            statement.setString(1, cfId);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("[CoinflipDatabaseManager] Failed to delete open bet " + cfId + ": " + e.getMessage());
            return false;
        }
    }

    // =====================================================================
    // SETTLEMENT
    // =====================================================================

    /**
     * Records a completed round in a single transaction: removes it from
     * active_bets and inserts one coinflip_history row. If either step fails
     * the whole thing rolls back. Returns true if the round was recorded,
     * false if the transaction rolled back.
     */
    public synchronized boolean settleBet(String cfId, UUID winnerUuid, String winnerName, String winnerDiscordId,
                                          UUID loserUuid, String loserName, String loserDiscordId,
                                          double winnerBet, double loserBet) {
        try {
            // Turning autocommit off opens the transaction. The method is synchronized, so no
            // other method on this shared connection can run inside it.
            connection.setAutoCommit(false);
            // The delete matches any status, and zero deleted rows is not an error. The history
            // row is still written in that case.
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM active_bets WHERE cf_id = ?")) {
                delete.setString(1, cfId);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO coinflip_history (cf_id, winner_uuid, winner_name, winner_discord_id, loser_uuid, loser_name, loser_discord_id, winner_bet, loser_bet, total, settled_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                insert.setString(1, cfId);
                insert.setString(2, winnerUuid.toString());
                insert.setString(3, winnerName);
                insert.setString(4, winnerDiscordId);
                insert.setString(5, loserUuid.toString());
                insert.setString(6, loserName);
                insert.setString(7, loserDiscordId);
                insert.setDouble(8, winnerBet);
                insert.setDouble(9, loserBet);
                // Total is the sum of both stakes, e.g. 250.0 + 250.0 gives total 500.0.
                insert.setDouble(10, winnerBet + loserBet);
                insert.setLong(11, System.currentTimeMillis());
                insert.executeUpdate();
            }
            connection.commit();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("[CoinflipDatabaseManager] Failed to settle bet " + cfId
                + " — rolling back, NO money should have moved for this call: " + e.getMessage());
            try {
                connection.rollback();
            } catch (SQLException rollbackError) {
                plugin.getLogger().severe("[CoinflipDatabaseManager] Rollback ALSO failed for " + cfId + ": " + rollbackError.getMessage() + " — manual DB check needed.");
            }
            return false;
        } finally {
            try {
                // Autocommit is restored after either commit or rollback, so every later single
                // statement commits on its own again.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                // Ignore reset failure
            }
        }
    }

    // =====================================================================
    // HISTORY
    // =====================================================================

    public static final class HistoryEntry {

        /**
         * Immutable snapshot of one coinflip_history row. Player UUIDs are not carried.
         */
        public final String cfId;

        public final String winnerName;

        public final String winnerDiscordId;

        public final String loserName;

        public final String loserDiscordId;

        public final double winnerBet;

        public final double loserBet;

        public final double total;

        public final long settledAt; // millis epoch

        public HistoryEntry(String cfId, String winnerName, String winnerDiscordId, String loserName,
                    String loserDiscordId, double winnerBet, double loserBet, double total, long settledAt) {
            this.cfId = cfId;
            this.winnerName = winnerName;
            this.winnerDiscordId = winnerDiscordId;
            this.loserName = loserName;
            this.loserDiscordId = loserDiscordId;
            this.winnerBet = winnerBet;
            this.loserBet = loserBet;
            this.total = total;
            this.settledAt = settledAt;
        }
    }

    /**
     * One page of history, newest first (ORDER BY settled_at DESC): at most
     * limit rows, skipping the first offset rows.
     */
    public synchronized List<HistoryEntry> loadHistoryPage(int limit, int offset) {
        List<HistoryEntry> entries = new ArrayList<>();
        String sql = "SELECT cf_id, winner_uuid, winner_name, winner_discord_id, loser_uuid, loser_name, loser_discord_id, winner_bet, loser_bet, total, settled_at "
            + "FROM coinflip_history ORDER BY settled_at DESC LIMIT ? OFFSET ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // SQLite treats a negative LIMIT as no limit. Example: page 3 with 10 per page is
            // limit 10, offset 20.
            statement.setInt(1, limit);
            statement.setInt(2, offset);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    entries.add(new HistoryEntry(
                        result.getString("cf_id"),
                        result.getString("winner_name"),
                        result.getString("winner_discord_id"),
                        result.getString("loser_name"),
                        result.getString("loser_discord_id"),
                        result.getDouble("winner_bet"),
                        result.getDouble("loser_bet"),
                        result.getDouble("total"),
                        result.getLong("settled_at")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[CoinflipDatabaseManager] Failed to load history page: " + e.getMessage());
        }
        return entries;
    }

    /**
     * Total number of history rows, or 0 on error.
     */
    public synchronized int countHistory() {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM coinflip_history")) {
            // COUNT(*) always yields one row; the 0 fallback only matters if the query returns
            // none.
            return result.next() ? result.getInt(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    // =====================================================================
    // SHUTDOWN
    // =====================================================================

    public void close() {
        try {
            if (connection != null) {
                // Final checkpoint so committed WAL contents are written back
                // into the main .db file before closing.
                try (Statement statement = connection.createStatement()) {
                    // If this checkpoint throws, the catch below logs it and the close() call that
                    // follows is skipped.
                    statement.execute("PRAGMA wal_checkpoint(FULL);");
                }
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[CoinflipDatabaseManager] Error closing coinflip.db: " + e.getMessage());
        }
    }
}
