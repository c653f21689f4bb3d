/*
 * Persists the plugin's moderation, player-stat, Discord-link, reward and alt-detection data in a
 * single pooled JDBC database, either MySQL or a local SQLite file. Construction runs in a fixed
 * order: it prepares the data folder and the two backend YAML files, builds the connection pool
 * from the chosen backend, then creates every table and applies a column migration. The `mysql`
 * flag set during pool setup is read by nearly every write method, which picks between MySQL's `ON
 * DUPLICATE KEY`/`INSERT IGNORE` forms and SQLite's `ON CONFLICT`/`INSERT OR IGNORE` forms.
 * Counter and playtime writes and new ratings are handed to the plugin scheduler's async runner,
 * while all reads and the remaining writes run on the caller's thread and borrow a pooled
 * connection only for the length of one method. Most methods catch `SQLException`, log a warning
 * and return an empty or default result, so callers cannot tell "no data" from a failed query.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.hikari.HikariConfig;
import dev.telrolio.staffmoderation.libs.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns the one connection pool for the plugin; `close()` must be called on shutdown to release it,
 * and no method here may be used after that.
 */
public class DatabaseManager {

    /**
     * Source of the data folder, `config.yml`, the logger and the async scheduler used throughout.
     */
    private final StaffModeration plugin;
    /**
     * Set once in `setupDatabase`; stays null only if pool creation failed, in which case the
     * constructor has already thrown.
     */
    private HikariDataSource dataSource;
    /**
     * True only when `database-type` is MySQL; it decides both the pool tuning and which SQL
     * dialect each upsert or insert-ignore uses.
     */
    private boolean mysql;

    /**
     * The three steps depend on each other in this order: the YAML files must exist before the
     * pool reads them, and the pool must exist before tables are created.
     */
    public DatabaseManager(StaffModeration plugin) {
        this.plugin = plugin;
        // Runs first so a fresh install has default `mysql.yml` and `sqlite.yml` to read.
        setupFiles();
        // Throws a `RuntimeException` if the pool cannot be built, which aborts construction of
        // this manager.
        setupDatabase();
        createTables();
    }

    /**
     * Creates the data folder, moves files from the older `data/` layout, and writes default
     * backend files only where none exist, so edits an admin made are never overwritten.
     */
    private void setupFiles() {
        File dataFolder = plugin.getDataFolder();
        // `mkdirs` also creates any missing parents; its boolean result is not checked, so a
        // failure here shows up later as a failed save or move.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        // Migrate files from old "data/" subfolder to the plugin root on upgrade.
        migrateLegacyFile(new File(dataFolder, "data/mysql.yml"), new File(dataFolder, "mysql.yml"));
        migrateLegacyFile(new File(dataFolder, "data/sqlite.yml"), new File(dataFolder, "sqlite.yml"));
        migrateLegacyFile(new File(dataFolder, "data/database.db"), new File(dataFolder, "storage.db"));

        // Create mysql.yml if not exists
        File mysqlFile = new File(dataFolder, "mysql.yml");
        // Defaults use keys under `mysql.`; `setupDatabase` reads exactly these paths, so renaming
        // one here means renaming it there too.
        if (!mysqlFile.exists()) {
            FileConfiguration config = new YamlConfiguration();
            config.set("mysql.host", "localhost");
            config.set("mysql.port", 3306);
            config.set("mysql.database", "staffmoderation");
            config.set("mysql.username", "root");
            config.set("mysql.password", "password");
            config.set("mysql.useSSL", false);
            // This value is read back in `setupDatabase`, where `Math.min` caps it at 5, and the
            // MySQL tuning block later sets the size to 5 in any case.
            config.set("mysql.settings.maximum-pool-size", 5);
            config.set("mysql.settings.connection-timeout", 5000);
            try {
                config.save(mysqlFile);
            } catch (IOException e) {
                // A failed save is only logged; startup continues and `setupDatabase` then falls
                // back to the defaults passed to each `get` call, or null where none is given.
                plugin.getLogger().severe("Could not create mysql.yml!");
            }
        }

        // Create sqlite.yml if not exists
        File sqliteFile = new File(dataFolder, "sqlite.yml");
        // Only the file name is configurable for SQLite; the file always sits in the plugin data
        // folder.
        if (!sqliteFile.exists()) {
            FileConfiguration config = new YamlConfiguration();
            config.set("sqlite.file-name", "storage.db");
            try {
                config.save(sqliteFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create sqlite.yml!");
            }
        }
    }

    /** Move a single legacy "data/" file to its new plugin-root path, best-effort. */
    private void migrateLegacyFile(File legacy, File target) {
        if (!legacy.exists() || target.exists()) {
            return;
        }
        try {
            // Targets sit directly in the data folder, so the parent already exists after
            // `setupFiles`; this call just returns in that case.
            Files.createDirectories(target.getParentFile().toPath());
            // `REPLACE_EXISTING` only matters if the target appears between the `exists` check
            // above and this move.
            Files.move(legacy.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("[DatabaseManager] Migrated " + legacy.getName() + " to plugin root.");
        } catch (IOException e) {
            // An `IOException` is logged as a warning and the legacy file stays where it is, so
            // the move is tried again on the next startup.
            plugin.getLogger().warning("[DatabaseManager] Could not migrate " + legacy.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * Builds the Hikari config for the selected backend, applies backend-specific pool limits,
     * then opens the pool; any failure is rethrown unchecked.
     */
    private void setupDatabase() {
        // Upper-casing makes the setting case-insensitive: "mysql", "MySQL" and "MYSQL" all select
        // MySQL, and any other value, including a typo, selects SQLite. The default only applies
        // when the key is missing.
        String dbType = plugin.getConfig().getString("database-type", "SQLite").toUpperCase();
        this.mysql = dbType.equals("MYSQL");

        HikariConfig hikariConfig = new HikariConfig();

        if (mysql) {
            // `loadConfiguration` returns an empty configuration when the file is missing or
            // unreadable, so the getters below then return null or 0 (no default is given for
            // host, database, username or password).
            FileConfiguration mysqlConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "mysql.yml"));
            String host = mysqlConfig.getString("mysql.host");
            int port = mysqlConfig.getInt("mysql.port");
            String dbName = mysqlConfig.getString("mysql.database");
            String username = mysqlConfig.getString("mysql.username");
            String password = mysqlConfig.getString("mysql.password");
            boolean useSSL = mysqlConfig.getBoolean("mysql.useSSL", false);

            String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + dbName + "?useSSL=" + useSSL + "&allowPublicKeyRetrieval=true&characterEncoding=utf8&useUnicode=true";
            
            hikariConfig.setJdbcUrl(jdbcUrl);
            // The driver class must be on the classpath at runtime, otherwise Hikari fails while
            // the pool is being built and the catch below turns that into a `RuntimeException`.
            hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikariConfig.setUsername(username);
            hikariConfig.setPassword(password);
            hikariConfig.setPoolName("StaffModMySQLPool");
            
            int maxSize = mysqlConfig.getInt("mysql.settings.maximum-pool-size", 5);
            // Example: a configured 10 becomes 5 and a configured 3 stays 3, though the tuning
            // block below then sets the size to 5 either way.
            hikariConfig.setMaximumPoolSize(Math.min(maxSize, 5)); // Cap at 5
            hikariConfig.setConnectionTimeout(mysqlConfig.getLong("mysql.settings.connection-timeout", 5000L));
        } else {
            File dataFolder = plugin.getDataFolder();
            FileConfiguration sqliteConfig = YamlConfiguration.loadConfiguration(new File(dataFolder, "sqlite.yml"));
            // The file name is resolved against the data folder, so "storage.db" maps to
            // `<dataFolder>/storage.db`.
            String fileName = sqliteConfig.getString("sqlite.file-name", "storage.db");
            File dbFile = new File(dataFolder, fileName);

            // The absolute path keeps the URL independent of the server's working directory; the
            // SQLite driver creates the file on first connect if it is absent.
            hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            hikariConfig.setDriverClassName("org.sqlite.JDBC");
            hikariConfig.setPoolName("StaffModSQLitePool");
        }

        // Pool tuning (MySQL optimization)
        if (mysql) {
            // Driver-side prepared-statement caching; the SQL strings built in this class repeat,
            // so cached statements can be reused across calls.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "128");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            hikariConfig.setMaximumPoolSize(5); // Strictly 5
            hikariConfig.setMinimumIdle(1);
            // Idle timeout of 60000 ms is one minute and max lifetime of 1800000 ms is 30 minutes;
            // both are in milliseconds as Hikari expects.
            hikariConfig.setIdleTimeout(60000);
            hikariConfig.setMaxLifetime(1800000);
            hikariConfig.setConnectionTimeout(5000);
        } else {
            // A single connection means every SQLite caller, sync or async, takes turns: a call
            // waits in `getConnection` until the current holder closes its connection, up to
            // Hikari's connection timeout.
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setMinimumIdle(1);
        }

        try {
            // Hikari opens its minimum-idle connection here, so bad credentials or an unreachable
            // host surface at construction time.
            this.dataSource = new HikariDataSource(hikariConfig);
            plugin.getLogger().info("Successfully connected to " + (mysql ? "MySQL" : "SQLite") + " database.");
        } catch (Exception e) {
            plugin.getLogger().severe("Critical: Could not connect to database!");
            // Rethrown so the plugin does not start with no database; `dataSource` stays null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets callers choose dialect-specific SQL of their own, the same way this class does.
     */
    public boolean isMySQL() {
        return mysql;
    }

    /**
     * Each statement uses `IF NOT EXISTS`, so this runs on every startup without touching existing
     * tables or data.
     */
    private void createTables() {
        // Defensive guard; in practice `setupDatabase` has thrown before this point if the pool
        // was not created.
        if (dataSource == null) return;
        // All DDL shares one statement and connection; if one statement throws, the statements
        // after it are skipped but the column migration below still runs.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Per-staff counters keyed by UUID string; 36 characters fits the canonical hyphenated
            // UUID form.
            stmt.execute("CREATE TABLE IF NOT EXISTS staff_stats ("
                    + "uuid VARCHAR(36) PRIMARY KEY,"
                    + "player_name VARCHAR(16),"
                    + "bans_issued INT DEFAULT 0,"
                    + "mutes_issued INT DEFAULT 0,"
                    + "kicks_issued INT DEFAULT 0"
                    + ");");
            // Keyed by Discord ID so each user can pre-register at most once, which
            // `addPreRegistration` relies on.
            stmt.execute("CREATE TABLE IF NOT EXISTS pre_registrations ("
                    + "discord_id VARCHAR(32) PRIMARY KEY,"
                    + "discord_tag VARCHAR(64),"
                    + "registered_at BIGINT"
                    + ");");
            // MySQL and SQLite spell auto-increment keys differently; notes are trimmed by
            // descending `id`, so ids must grow with insertion order.
            String idType = mysql ? "id INT AUTO_INCREMENT PRIMARY KEY," : "id INTEGER PRIMARY KEY AUTOINCREMENT,";
            // Many notes per Discord user; the index on `discord_id` below serves the per-user
            // select, trim and clear queries.
            stmt.execute("CREATE TABLE IF NOT EXISTS ai_user_memory ("
                    + idType
                    + "discord_id VARCHAR(32) NOT NULL,"
                    + "note TEXT NOT NULL,"
                    + "created_at BIGINT"
                    + ");");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_ai_user_memory_discord_id ON ai_user_memory(discord_id);");
            // One row per punished player, created by the first kick or ban and then incremented
            // in place.
            stmt.execute("CREATE TABLE IF NOT EXISTS target_punishment_history ("
                    + "uuid VARCHAR(36) PRIMARY KEY,"
                    + "player_name VARCHAR(16),"
                    + "kick_count INT DEFAULT 0,"
                    + "ban_count INT DEFAULT 0"
                    + ");");
            // New databases get `playtime_seconds` here; older ones receive it from
            // `migratePlayerStatsPlaytimeColumn`.
            stmt.execute("CREATE TABLE IF NOT EXISTS player_stats ("
                    + "uuid VARCHAR(36) PRIMARY KEY,"
                    + "player_name VARCHAR(16),"
                    + "kills INT DEFAULT 0,"
                    + "deaths INT DEFAULT 0,"
                    + "playtime_seconds BIGINT DEFAULT 0"
                    + ");");
            // Rows are only ever appended; the summary query averages all of them.
            stmt.execute("CREATE TABLE IF NOT EXISTS player_ratings ("
                    + (mysql ? "id INT AUTO_INCREMENT PRIMARY KEY," : "id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    + "uuid VARCHAR(36) NOT NULL,"
                    + "player_name VARCHAR(16),"
                    + "stars INT NOT NULL,"
                    + "message TEXT,"
                    + "created_at BIGINT"
                    + ");");
            // `id` has no auto-increment on either backend, so every insert supplies it; see
            // `saveBan`.
            stmt.execute("CREATE TABLE IF NOT EXISTS bans ("
                    + "id INTEGER PRIMARY KEY,"
                    + "target_type VARCHAR(8) NOT NULL,"
                    + "target VARCHAR(64) NOT NULL,"
                    + "reason TEXT,"
                    + "staff VARCHAR(32),"
                    + "created_at BIGINT,"
                    + "expires_at BIGINT"
                    + ");");
            // Composite index for lookups by type plus value, such as a name or an IP.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_bans_target ON bans(target_type, target);");
            // One active mute per player name; names are stored lower-cased by `upsertMute`,
            // making this key case-insensitive in effect.
            stmt.execute("CREATE TABLE IF NOT EXISTS mutes ("
                    + "player_name VARCHAR(16) PRIMARY KEY,"
                    + "reason TEXT,"
                    + "staff VARCHAR(32),"
                    + "expires_at BIGINT"
                    + ");");
            // Reports have no natural key; the auto-increment id gives `loadAllReports` its
            // insertion order.
            stmt.execute("CREATE TABLE IF NOT EXISTS reports ("
                    + (mysql ? "id INT AUTO_INCREMENT PRIMARY KEY," : "id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    + "reporter VARCHAR(16),"
                    + "target VARCHAR(16),"
                    + "reason TEXT,"
                    + "created_at BIGINT,"
                    + "status VARCHAR(16),"
                    + "staff VARCHAR(32)"
                    + ");");
            // Presence of a row is the whole state: a UUID is frozen if and only if it is listed.
            stmt.execute("CREATE TABLE IF NOT EXISTS frozen_players ("
                    + "uuid VARCHAR(36) PRIMARY KEY"
                    + ");");
            // One Minecraft UUID per Discord ID; the index on `mc_uuid` supports lookups from the
            // Minecraft side.
            stmt.execute("CREATE TABLE IF NOT EXISTS account_links ("
                    + "discord_id VARCHAR(32) PRIMARY KEY,"
                    + "mc_uuid VARCHAR(36) NOT NULL"
                    + ");");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_account_links_uuid ON account_links(mc_uuid);");
            // A row marks that a UUID has already been rewarded for linking; `INSERT IGNORE` keeps
            // it to one row.
            stmt.execute("CREATE TABLE IF NOT EXISTS link_rewards ("
                    + "mc_uuid VARCHAR(36) PRIMARY KEY"
                    + ");");
            // Maps a claim key to its last claim time; the key format is chosen by callers.
            stmt.execute("CREATE TABLE IF NOT EXISTS daily_rewards ("
                    + "claim_key VARCHAR(64) PRIMARY KEY,"
                    + "last_claim BIGINT"
                    + ");");
            // Generic key-value store read and written through `getState` and `setState`.
            stmt.execute("CREATE TABLE IF NOT EXISTS plugin_state ("
                    + "state_key VARCHAR(64) PRIMARY KEY,"
                    + "state_value VARCHAR(255)"
                    + ");");
            // Every distinct (account, IP) pair seen at login; multiple accounts on one IP point to alts.
            stmt.execute("CREATE TABLE IF NOT EXISTS seen_logins ("
                    + "uuid VARCHAR(36) NOT NULL,"
                    + "player_name VARCHAR(16),"
                    + "ip VARCHAR(64) NOT NULL,"
                    + "first_seen BIGINT,"
                    + "last_seen BIGINT,"
                    + "PRIMARY KEY (uuid, ip)"
                    + ");");
            // Indexed by IP because alt lookup filters on IP alone.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_seen_logins_ip ON seen_logins(ip);");
            // Anti-op: unauthorized op attempts are logged here.
            stmt.execute("CREATE TABLE IF NOT EXISTS anti_op_log ("
                    + (mysql ? "id INT AUTO_INCREMENT PRIMARY KEY," : "id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    + "uuid VARCHAR(36),"
                    + "player_name VARCHAR(16),"
                    + "detected_at BIGINT"
                    + ");");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error creating database tables!");
            // Prints the full trace to stderr in addition to the log line above.
            e.printStackTrace();
        }
        // Runs after table creation so `player_stats` is certain to exist; on a fresh database the
        // column is already present and this does nothing.
        migratePlayerStatsPlaytimeColumn();
    }

    /** Adds the playtime_seconds column to player_stats for databases created before it existed. */
    private void migratePlayerStatsPlaytimeColumn() {
        // Looks the column up with each backend's own catalog query, then adds it only when
        // absent, so repeat runs are no-ops.
        try (Connection conn = getConnection()) {
            boolean columnExists = false;
            if (mysql) {
                // `DATABASE()` limits the check to the schema named in the JDBC URL; without it a
                // same-named table in another schema could make the column look present.
                String check = "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = DATABASE() "
                        + "AND table_name = 'player_stats' AND column_name = 'playtime_seconds'";
                try (PreparedStatement stmt = conn.prepareStatement(check);
                     ResultSet rs = stmt.executeQuery()) {
                    // `COUNT(*)` always yields one row, so `rs.next()` is a formality and the
                    // count alone decides.
                    columnExists = rs.next() && rs.getInt(1) > 0;
                }
            } else {
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("PRAGMA table_info(player_stats)")) {
                    while (rs.next()) {
                        // Case-insensitive because SQLite column names are case-insensitive.
                        if ("playtime_seconds".equalsIgnoreCase(rs.getString("name"))) {
                            columnExists = true;
                            break;
                        }
                    }
                }
            }
            if (!columnExists) {
                try (Statement stmt = conn.createStatement()) {
                    // Existing rows take the `DEFAULT 0`, so old players start with zero recorded
                    // playtime.
                    stmt.execute("ALTER TABLE player_stats ADD COLUMN playtime_seconds BIGINT DEFAULT 0");
                }
                plugin.getLogger().info("[DatabaseManager] Migrated player_stats: added playtime_seconds column.");
            }
        } catch (SQLException e) {
            // Failure is logged, not thrown; later playtime queries will then fail and log their
            // own warnings.
            plugin.getLogger().warning("[DatabaseManager] Could not check/migrate playtime_seconds column: " + e.getMessage());
        }
    }

    // ── Escalation tracking (kick/ban counters) ──────────────────────────────

    public void incrementKickCount(UUID targetUuid, String targetName) {
        // Fire-and-forget: the count is updated later on an async thread, so an immediate
        // `getPunishmentCounts` may still see the old value.
        incrementPunishmentCount(targetUuid, targetName, "kick_count");
    }

    public void incrementBanCount(UUID targetUuid, String targetName) {
        incrementPunishmentCount(targetUuid, targetName, "ban_count");
    }

    /**
     * `column` is pasted into the SQL text rather than bound, so only the fixed names passed by
     * the two public wrappers may reach it.
     */
    private void incrementPunishmentCount(UUID targetUuid, String targetName, String column) {
        // A null UUID is ignored silently; there is no row to key on.
        if (targetUuid == null) return;
        String sql;
        if (mysql) {
            // Upsert example: the first kick inserts kick_count 1 with ban_count at its default 0;
            // a second kick hits the duplicate key and makes kick_count 2. The stored name is
            // refreshed each time.
            sql = "INSERT INTO target_punishment_history (uuid, player_name, " + column + ") "
                + "VALUES (?, ?, 1) "
                + "ON DUPLICATE KEY UPDATE " + column + " = " + column + " + 1, player_name = VALUES(player_name)";
        } else {
            // Same upsert in SQLite syntax; `excluded` holds the row that failed to insert, so its
            // name replaces the stored one.
            sql = "INSERT INTO target_punishment_history (uuid, player_name, " + column + ") "
                + "VALUES (?, ?, 1) "
                + "ON CONFLICT(uuid) DO UPDATE SET " + column + " = " + column + " + 1, player_name = excluded.player_name";
        }
        // The SQL string is built before the task is queued, and the lambda captures only final
        // values.
        plugin.getScheduler().runAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, targetUuid.toString());
                stmt.setString(2, targetName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                // Failures inside the async task are only logged; the caller has already returned.
                plugin.getLogger().warning("[DatabaseManager] Failed to increment " + column + " for " + targetName + ": " + e.getMessage());
            }
        });
    }

    /** {@code kicks} and {@code bans} are the lifetime counts received by one target player's UUID. */
    public static final class PunishmentCounts {
        public static final PunishmentCounts EMPTY = new PunishmentCounts(0, 0);
        public final int kicks;
        public final int bans;
        public PunishmentCounts(int kicks, int bans) {
            this.kicks = kicks;
            this.bans = bans;
        }
    }

    /**
     * Returns the lifetime kick/ban counts for the given UUID, or {@link PunishmentCounts#EMPTY} if
     * the UUID has no recorded punishments (or on a DB error). Runs synchronously.
     */
    public PunishmentCounts getPunishmentCounts(UUID targetUuid) {
        // Runs on the caller's thread and blocks it for the query.
        if (targetUuid == null) return PunishmentCounts.EMPTY;
        String sql = "SELECT kick_count, ban_count FROM target_punishment_history WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, targetUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // `kick_count` and `ban_count` both have `DEFAULT 0`, so a row created by one
                    // kind of punishment reports 0 for the other.
                    return new PunishmentCounts(rs.getInt("kick_count"), rs.getInt("ban_count"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to fetch punishment counts: " + e.getMessage());
        }
        return PunishmentCounts.EMPTY;
    }

    /**
     * Every caller must close the returned connection, as the try-with-resources blocks here do;
     * closing returns it to the pool, and a connection never closed stays out of the pool.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null) {
            // Thrown as `SQLException` so callers' existing catch blocks handle it like any other
            // database failure.
            throw new SQLException("Connection pool is not initialized.");
        }
        // Blocks until a pooled connection is free; with SQLite's pool of one this serializes all
        // database work.
        return dataSource.getConnection();
    }

    // ── Kill / death tracking ────────────────────────────────────────────────

    /** Lifetime kill and death counts for a single Minecraft player UUID. */
    public static final class KillDeathCounts {
        public static final KillDeathCounts EMPTY = new KillDeathCounts(0, 0);
        public final int kills;
        public final int deaths;

        public KillDeathCounts(int kills, int deaths) {
            this.kills = kills;
            this.deaths = deaths;
        }
    }

    public void incrementKills(UUID uuid, String playerName) {
        // Queued on the async scheduler like the punishment counters.
        incrementStatColumn(uuid, playerName, "kills");
    }

    public void incrementDeaths(UUID uuid, String playerName) {
        incrementStatColumn(uuid, playerName, "deaths");
    }

    /**
     * Same upsert pattern as `incrementPunishmentCount`, applied to `player_stats`; the row's
     * other counters and playtime keep their defaults on first insert.
     */
    private void incrementStatColumn(UUID uuid, String playerName, String column) {
        if (uuid == null) return;
        String sql;
        // Example: a player with 4 kills who gets another kill hits the duplicate key on `uuid`,
        // so kills becomes 5 and the stored name is refreshed.
        if (mysql) {
            sql = "INSERT INTO player_stats (uuid, player_name, " + column + ") VALUES (?, ?, 1) "
                + "ON DUPLICATE KEY UPDATE " + column + " = " + column + " + 1, player_name = VALUES(player_name)";
        } else {
            sql = "INSERT INTO player_stats (uuid, player_name, " + column + ") VALUES (?, ?, 1) "
                + "ON CONFLICT(uuid) DO UPDATE SET " + column + " = " + column + " + 1, player_name = excluded.player_name";
        }
        // Queued so the caller's thread does not wait on the database.
        plugin.getScheduler().runAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, playerName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("[DatabaseManager] Failed to increment " + column + " for " + playerName + ": " + e.getMessage());
            }
        });
    }

    /** Returns lifetime kill/death counts for {@code uuid}, or EMPTY if none / on error. */
    public KillDeathCounts getKillDeathCounts(UUID uuid) {
        // Runs synchronously; reads only the kill and death columns.
        if (uuid == null) return KillDeathCounts.EMPTY;
        String sql = "SELECT kills, deaths FROM player_stats WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new KillDeathCounts(rs.getInt("kills"), rs.getInt("deaths"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to fetch kill/death counts: " + e.getMessage());
        }
        return KillDeathCounts.EMPTY;
    }

    /** Adds {@code seconds} to the stored playtime of {@code uuid}; ignored for non-positive amounts. */
    public void addPlaytimeSeconds(UUID uuid, String playerName, long seconds) {
        // Zero or negative amounts return before any task is queued, so stored playtime never
        // decreases through this method.
        if (uuid == null || seconds <= 0L) return;
        // `VALUES(playtime_seconds)` on MySQL and `excluded.playtime_seconds` on SQLite both mean
        // the amount being inserted: a stored 120 plus an incoming 30 becomes 150, while a new row
        // simply stores 30.
        String sql = mysql
                ? "INSERT INTO player_stats (uuid, player_name, playtime_seconds) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE playtime_seconds = playtime_seconds + VALUES(playtime_seconds), player_name = VALUES(player_name)"
                : "INSERT INTO player_stats (uuid, player_name, playtime_seconds) VALUES (?, ?, ?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET playtime_seconds = playtime_seconds + excluded.playtime_seconds, player_name = excluded.player_name";
        plugin.getScheduler().runAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, playerName);
                // Bound as a long to match the `BIGINT` column.
                stmt.setLong(3, seconds);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("[DatabaseManager] Failed to add playtime for " + playerName + ": " + e.getMessage());
            }
        });
    }

    /** Returns kills, deaths and playtime for {@code uuid}, or EMPTY if none / on error. */
    public PlayerStatRow getPlayerStatRow(UUID uuid) {
        // Synchronous read of all three stat columns in one query.
        if (uuid == null) return PlayerStatRow.EMPTY;
        String sql = "SELECT kills, deaths, playtime_seconds FROM player_stats WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // `getLong` matches the `BIGINT` playtime column, while kills and deaths are
                    // `INT`.
                    return new PlayerStatRow(rs.getInt("kills"), rs.getInt("deaths"),
                            rs.getLong("playtime_seconds"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to fetch player stat row: " + e.getMessage());
        }
        return PlayerStatRow.EMPTY;
    }

    /** Returns every player_stats row; rows with an unparsable UUID are skipped. */
    public List<PlayerStatRow.WithIdentity> getAllPlayerStatRows() {
        List<PlayerStatRow.WithIdentity> rows = new ArrayList<>();
        String sql = "SELECT uuid, player_name, kills, deaths, playtime_seconds FROM player_stats";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                UUID uuid;
                try {
                    // Rows whose stored UUID text does not parse are dropped rather than failing
                    // the whole read.
                    uuid = UUID.fromString(rs.getString("uuid"));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                rows.add(new PlayerStatRow.WithIdentity(uuid, rs.getString("player_name"), rs.getInt("kills"),
                        rs.getInt("deaths"), rs.getLong("playtime_seconds")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to fetch all player stat rows: " + e.getMessage());
        }
        // Returns whatever was collected before an error, possibly an empty list.
        return rows;
    }

    /** Kill, death and playtime totals for a single player. */
    public static class PlayerStatRow {
        /**
         * Shared all-zero row for missing players and failed reads.
         */
        public static final PlayerStatRow EMPTY = new PlayerStatRow(0, 0, 0L);
        public final int kills;
        public final int deaths;
        public final long playtimeSeconds;

        public PlayerStatRow(int kills, int deaths, long playtimeSeconds) {
            this.kills = kills;
            this.deaths = deaths;
            this.playtimeSeconds = playtimeSeconds;
        }

        /** A stat row together with the player's UUID and stored name. */
        public static final class WithIdentity extends PlayerStatRow {
            public final UUID uuid;
            public final String playerName;

            public WithIdentity(UUID uuid, String playerName, int kills, int deaths, long playtimeSeconds) {
                super(kills, deaths, playtimeSeconds);
                this.uuid = uuid;
                this.playerName = playerName;
            }
        }
    }

    // ── Player ratings ───────────────────────────────────────────────────────

    /** Records a new star rating from a player, with an optional message. */
    public void addPlayerRating(UUID uuid, String playerName, int stars, String message) {
        // `created_at` comes from the server clock at the moment the async task runs, not when
        // this method was called.
        String sql = "INSERT INTO player_ratings (uuid, player_name, stars, message, created_at) VALUES (?, ?, ?, ?, ?)";
        plugin.getScheduler().runAsync(() -> {
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, playerName);
                stmt.setInt(3, stars);
                // A null message is stored as SQL NULL, which the `TEXT` column allows.
                stmt.setString(4, message);
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("[DatabaseManager] Failed to log player rating: " + e.getMessage());
            }
        });
    }

    /** Aggregated rating summary. */
    public static final class RatingSummary {
        public static final RatingSummary EMPTY = new RatingSummary(0, 0);
        public final double averageStars;
        public final int count;

        public RatingSummary(double averageStars, int count) {
            this.averageStars = averageStars;
            this.count = count;
        }
    }

    /** Returns the average star rating and total rating count, or EMPTY if none / on error. */
    public RatingSummary getRatingSummary() {
        String sql = "SELECT AVG(stars) AS avg_stars, COUNT(*) AS total FROM player_ratings";
        // Example: ratings of 5, 4 and 3 stars give avg_stars 4.0 and total 3.
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                int total = rs.getInt("total");
                // With no rows, `AVG` returns NULL and `getDouble` would read it as 0.0, so a zero
                // count returns `EMPTY` directly.
                if (total == 0) return RatingSummary.EMPTY;
                return new RatingSummary(rs.getDouble("avg_stars"), total);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to fetch rating summary: " + e.getMessage());
        }
        return RatingSummary.EMPTY;
    }

    // ── Pre-registration ─────────────────────────────────────────────────────

    public boolean isPreRegistered(String discordId) {
        String sql = "SELECT 1 FROM pre_registrations WHERE discord_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /** Returns true if the user was newly registered, false if already existed. */
    public boolean addPreRegistration(String discordId, String discordTag) {
        // Both forms skip a duplicate instead of throwing, so the row from the first registration,
        // including its timestamp, is kept.
        String sql = mysql
            ? "INSERT IGNORE INTO pre_registrations (discord_id, discord_tag, registered_at) VALUES (?, ?, ?)"
            : "INSERT OR IGNORE INTO pre_registrations (discord_id, discord_tag, registered_at) VALUES (?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.setString(2, discordTag);
            stmt.setLong(3, System.currentTimeMillis());
            // One affected row means a new registration; 0 means already present. A database error
            // also returns false.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Errors are swallowed with no log, giving an empty or partial list.
     */
    public List<String> getAllPreRegisteredIds() {
        List<String> ids = new ArrayList<>();
        String sql = "SELECT discord_id FROM pre_registrations";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) ids.add(rs.getString("discord_id"));
        } catch (SQLException ignored) {}
        return ids;
    }

    /**
     * Returns 0 both for an empty table and on error.
     */
    public int getPreRegistrationCount() {
        String sql = "SELECT COUNT(*) FROM pre_registrations";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException ignored) {}
        return 0;
    }

    /** Stores a note for {@code discordId} and trims that user's notes to the newest {@code maxNotes}. */
    public void addAiUserMemory(String discordId, String note, int maxNotes) {
        String insertSql = "INSERT INTO ai_user_memory (discord_id, note, created_at) VALUES (?, ?, ?)";
        // The inner select is wrapped in a derived table named `keep` because MySQL rejects
        // `LIMIT` directly inside an `IN` subquery and rejects selecting from the table being
        // deleted from.
        String trimSql = "DELETE FROM ai_user_memory WHERE discord_id = ? AND id NOT IN "
                + "(SELECT id FROM (SELECT id FROM ai_user_memory WHERE discord_id = ? ORDER BY id DESC LIMIT ?) AS keep)";
        // Synchronous, unlike the stat counters: two statements run on the caller's thread.
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
                stmt.setString(1, discordId);
                stmt.setString(2, note);
                stmt.setLong(3, System.currentTimeMillis());
                stmt.executeUpdate();
            }
            try (PreparedStatement stmt = conn.prepareStatement(trimSql)) {
                stmt.setString(1, discordId);
                stmt.setString(2, discordId);
                // Example: with maxNotes 3 and a user holding ids 1 through 5, the inner query
                // keeps 5, 4 and 3 and rows 1 and 2 are deleted. A maxNotes of 0 keeps none,
                // removing the note just added.
                stmt.setInt(3, maxNotes);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to add AI user memory: " + e.getMessage());
        }
    }

    /**
     * Returns notes oldest first, since ids rise with insertion order.
     */
    public List<String> getAiUserMemory(String discordId) {
        List<String> notes = new ArrayList<>();
        String sql = "SELECT note FROM ai_user_memory WHERE discord_id = ? ORDER BY id ASC";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) notes.add(rs.getString("note"));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load AI user memory: " + e.getMessage());
        }
        return notes;
    }

    /**
     * Removes every note for the user; nothing else depends on those rows.
     */
    public void clearAiUserMemory(String discordId) {
        String sql = "DELETE FROM ai_user_memory WHERE discord_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to clear AI user memory: " + e.getMessage());
        }
    }

    // ── Plugin key-value state ────────────────────────────────────────────────

    public String getState(String key, String defaultValue) {
        String sql = "SELECT state_value FROM plugin_state WHERE state_key = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getString("state_value");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to read state '" + key + "': " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Upsert keyed on `state_key`: the first call inserts and later calls overwrite the value.
     */
    public void setState(String key, String value) {
        String sql = mysql
                ? "INSERT INTO plugin_state (state_key, state_value) VALUES (?, ?) ON DUPLICATE KEY UPDATE state_value = VALUES(state_value)"
                : "INSERT INTO plugin_state (state_key, state_value) VALUES (?, ?) ON CONFLICT(state_key) DO UPDATE SET state_value = excluded.state_value";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, key);
            stmt.setString(2, value);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to write state '" + key + "': " + e.getMessage());
        }
    }

    // ── Persistent-state tables (mutes, reports, frozen_players) ─────────────

    public static final class MuteRow {
        public final String playerName;
        public final String reason;
        public final String staff;
        public final long expiresAt;
        public MuteRow(String playerName, String reason, String staff, long expiresAt) {
            this.playerName = playerName;
            this.reason = reason;
            this.staff = staff;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Loads all stored mutes as they are; expired rows are returned too, since no time filter is
     * applied here.
     */
    public List<MuteRow> loadAllMutes() {
        List<MuteRow> rows = new ArrayList<>();
        String sql = "SELECT player_name, reason, staff, expires_at FROM mutes";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(new MuteRow(rs.getString("player_name"), rs.getString("reason"),
                        rs.getString("staff"), rs.getLong("expires_at")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load mutes: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Keeps one mute per player name; a second mute replaces reason, staff and expiry together.
     */
    public void upsertMute(String playerName, String reason, String staff, long expiresAt) {
        String sql = mysql
                ? "INSERT INTO mutes (player_name, reason, staff, expires_at) VALUES (?, ?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE reason = VALUES(reason), staff = VALUES(staff), expires_at = VALUES(expires_at)"
                : "INSERT INTO mutes (player_name, reason, staff, expires_at) VALUES (?, ?, ?, ?) "
                        + "ON CONFLICT(player_name) DO UPDATE SET reason = excluded.reason, staff = excluded.staff, expires_at = excluded.expires_at";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Lower-casing makes "Steve" and "steve" the same key; `deleteMute` does the same so
            // deletes match. A null name throws `NullPointerException`, which this catch does not
            // handle.
            stmt.setString(1, playerName.toLowerCase());
            stmt.setString(2, reason);
            stmt.setString(3, staff);
            stmt.setLong(4, expiresAt);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to upsert mute: " + e.getMessage());
        }
    }

    /**
     * Deleting a name that has no mute affects no rows and raises no error.
     */
    public void deleteMute(String playerName) {
        String sql = "DELETE FROM mutes WHERE player_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName.toLowerCase());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to delete mute: " + e.getMessage());
        }
    }

    /**
     * Report snapshot without its database id; the id is assigned anew whenever reports are
     * rewritten.
     */
    public static final class ReportRow {
        public final String reporter;
        public final String target;
        public final String reason;
        public final long createdAt;
        public final String status;
        public final String staff;
        public ReportRow(String reporter, String target, String reason, long createdAt, String status, String staff) {
            this.reporter = reporter;
            this.target = target;
            this.reason = reason;
            this.createdAt = createdAt;
            this.status = status;
            this.staff = staff;
        }
    }

    /**
     * Ordering by id returns reports in the order they were written.
     */
    public List<ReportRow> loadAllReports() {
        List<ReportRow> rows = new ArrayList<>();
        String sql = "SELECT reporter, target, reason, created_at, status, staff FROM reports ORDER BY id ASC";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(new ReportRow(rs.getString("reporter"), rs.getString("target"), rs.getString("reason"),
                        rs.getLong("created_at"), rs.getString("status"), rs.getString("staff")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load reports: " + e.getMessage());
        }
        return rows;
    }

    /**
     * Rewrites the whole table from the given list: every row is deleted, then the list is
     * re-inserted in one batch, so list order becomes the new id order.
     */
    public void replaceAllReports(List<ReportRow> rows) {
        try (Connection conn = getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                // After this delete, an empty list leaves the table empty.
                stmt.executeUpdate("DELETE FROM reports");
            }
            String insertSql = "INSERT INTO reports (reporter, target, reason, created_at, status, staff) VALUES (?, ?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
                for (ReportRow row : rows) {
                    stmt.setString(1, row.reporter);
                    stmt.setString(2, row.target);
                    stmt.setString(3, row.reason);
                    stmt.setLong(4, row.createdAt);
                    stmt.setString(5, row.status);
                    stmt.setString(6, row.staff);
                    stmt.addBatch();
                }
                // One round trip for all rows; `executeBatch` with nothing added inserts nothing.
                stmt.executeBatch();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to save reports: " + e.getMessage());
        }
    }

    /**
     * UUIDs are returned as stored strings, not parsed.
     */
    public List<String> loadFrozenUuids() {
        List<String> uuids = new ArrayList<>();
        String sql = "SELECT uuid FROM frozen_players";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) uuids.add(rs.getString("uuid"));
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load frozen players: " + e.getMessage());
        }
        return uuids;
    }

    /**
     * Adding an already-frozen UUID is ignored thanks to the primary key, so this can be called
     * repeatedly.
     */
    public void addFrozenUuid(String uuid) {
        String sql = mysql
                ? "INSERT IGNORE INTO frozen_players (uuid) VALUES (?)"
                : "INSERT OR IGNORE INTO frozen_players (uuid) VALUES (?)";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to add frozen player: " + e.getMessage());
        }
    }

    /**
     * Removing a UUID that is not frozen affects no rows.
     */
    public void removeFrozenUuid(String uuid) {
        String sql = "DELETE FROM frozen_players WHERE uuid = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to remove frozen player: " + e.getMessage());
        }
    }

    // ── Bans (target_type is "name" or "ip") ─────────────────────────────────

    public static final class BanRow {
        public final int id;
        public final String targetType;
        public final String target;
        public final String reason;
        public final String staff;
        public final long createdAt;
        public final long expiresAt;
        public BanRow(int id, String targetType, String target, String reason, String staff, long createdAt, long expiresAt) {
            this.id = id;
            this.targetType = targetType;
            this.target = target;
            this.reason = reason;
            this.staff = staff;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Includes expired bans; the caller decides what `expiresAt` means.
     */
    public List<BanRow> loadAllBans() {
        List<BanRow> rows = new ArrayList<>();
        String sql = "SELECT id, target_type, target, reason, staff, created_at, expires_at FROM bans ORDER BY id ASC";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(new BanRow(rs.getInt("id"), rs.getString("target_type"), rs.getString("target"),
                        rs.getString("reason"), rs.getString("staff"), rs.getLong("created_at"), rs.getLong("expires_at")));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load bans: " + e.getMessage());
        }
        return rows;
    }

    /** The id is chosen by the caller (the bans table has no auto-increment on MySQL). */
    public void saveBan(BanRow row) {
        // REPLACE INTO is understood by both MySQL and SQLite.
        String sql = "REPLACE INTO bans (id, target_type, target, reason, staff, created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // On a matching id, `REPLACE` deletes the old row and inserts the new one, so every column
        // is overwritten from `row`.
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The caller must supply ids that are unique per ban; reusing an id overwrites that
            // ban.
            stmt.setInt(1, row.id);
            stmt.setString(2, row.targetType);
            stmt.setString(3, row.target);
            stmt.setString(4, row.reason);
            stmt.setString(5, row.staff);
            stmt.setLong(6, row.createdAt);
            stmt.setLong(7, row.expiresAt);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to save ban: " + e.getMessage());
        }
    }

    /**
     * Deleting by id; an unknown id affects no rows.
     */
    public void deleteBan(int id) {
        String sql = "DELETE FROM bans WHERE id = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to delete ban: " + e.getMessage());
        }
    }

    /** Deletes every ban and writes the given ones, in one transaction. */
    public void replaceAllBans(List<BanRow> rows) {
        // Autocommit is turned off so the delete and the batch insert commit together.
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try (Statement stmt = conn.createStatement()) {
                // Clears the table first, so ids in `rows` cannot clash with old rows; ids that
                // repeat within `rows` make the batch fail on the primary key.
                stmt.executeUpdate("DELETE FROM bans");
            }
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO bans (id, target_type, target, reason, staff, created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                for (BanRow row : rows) {
                    stmt.setInt(1, row.id);
                    stmt.setString(2, row.targetType);
                    stmt.setString(3, row.target);
                    stmt.setString(4, row.reason);
                    stmt.setString(5, row.staff);
                    stmt.setLong(6, row.createdAt);
                    stmt.setLong(7, row.expiresAt);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
            // Only after commit do other connections see the new set of bans.
            conn.commit();
            // Restores autocommit before the connection goes back to the pool, so later borrowers
            // get the default mode.
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to save bans: " + e.getMessage());
        }
    }

    // ── Discord account linking ──────────────────────────────────────────────

    /** Returns the Discord-ID → MC-UUID mapping for every linked account. */
    public Map<String, String> loadAccountLinks() {
        // A `LinkedHashMap` keeps the order in which rows arrived from the unordered query.
        Map<String, String> links = new LinkedHashMap<>();
        String sql = "SELECT discord_id, mc_uuid FROM account_links";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                links.put(rs.getString("discord_id"), rs.getString("mc_uuid"));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load account links: " + e.getMessage());
        }
        return links;
    }

    /** Inserts or replaces the link for a Discord ID. */
    public void saveAccountLink(String discordId, String mcUuid) {
        // Upsert on `discord_id`: relinking a Discord ID replaces its UUID instead of adding a
        // row.
        String sql = mysql
                ? "INSERT INTO account_links (discord_id, mc_uuid) VALUES (?, ?) ON DUPLICATE KEY UPDATE mc_uuid = VALUES(mc_uuid)"
                : "INSERT INTO account_links (discord_id, mc_uuid) VALUES (?, ?) ON CONFLICT(discord_id) DO UPDATE SET mc_uuid = excluded.mc_uuid";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.setString(2, mcUuid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to save account link: " + e.getMessage());
        }
    }

    /**
     * Removes the link only; any `link_rewards` row for that UUID stays, so relinking does not
     * reset the reward.
     */
    public void deleteAccountLink(String discordId) {
        String sql = "DELETE FROM account_links WHERE discord_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, discordId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to delete account link: " + e.getMessage());
        }
    }

    /** Returns the set of Minecraft UUIDs that have already received the link reward. */
    public Set<String> loadLinkRewardedUuids() {
        // A set, matching the table's one-row-per-UUID key.
        Set<String> uuids = new HashSet<>();
        String sql = "SELECT mc_uuid FROM link_rewards";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) uuids.add(rs.getString("mc_uuid"));
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load link rewards: " + e.getMessage());
        }
        return uuids;
    }

    /**
     * Ignored on duplicate, so marking the same UUID twice leaves one row.
     */
    public void addLinkRewardedUuid(String mcUuid) {
        String sql = mysql
                ? "INSERT IGNORE INTO link_rewards (mc_uuid) VALUES (?)"
                : "INSERT OR IGNORE INTO link_rewards (mc_uuid) VALUES (?)";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, mcUuid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to add link reward: " + e.getMessage());
        }
    }

    /** Returns the map of daily-reward cooldown keys to their last-claim timestamps. */
    public Map<String, Long> loadDailyRewardClaims() {
        // Values are epoch timestamps as written by `saveDailyRewardClaim`; a NULL `last_claim`
        // reads as 0.
        Map<String, Long> claims = new LinkedHashMap<>();
        String sql = "SELECT claim_key, last_claim FROM daily_rewards";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                claims.put(rs.getString("claim_key"), rs.getLong("last_claim"));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to load daily rewards: " + e.getMessage());
        }
        return claims;
    }

    /**
     * Upsert on `claim_key`, so each key holds only its latest claim time.
     */
    public void saveDailyRewardClaim(String claimKey, long lastClaim) {
        String sql = mysql
                ? "INSERT INTO daily_rewards (claim_key, last_claim) VALUES (?, ?) ON DUPLICATE KEY UPDATE last_claim = VALUES(last_claim)"
                : "INSERT INTO daily_rewards (claim_key, last_claim) VALUES (?, ?) ON CONFLICT(claim_key) DO UPDATE SET last_claim = excluded.last_claim";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, claimKey);
            stmt.setLong(2, lastClaim);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to save daily reward claim: " + e.getMessage());
        }
    }

    // ── Alt detection ────────────────────────────────────────────────────────

    /**
     * Records a join for {@code uuid} from {@code ip} and returns any other accounts already
     * seen on the same IP.
     */
    public List<String> recordLoginAndFindAlts(String uuid, String playerName, String ip) {
        // One timestamp is used for both columns; on insert first_seen equals last_seen.
        long now = System.currentTimeMillis();
        String upsert;
        if (mysql) {
            // The update clause leaves `first_seen` alone, so it keeps the time of the first login
            // from this IP while `last_seen` moves forward.
            upsert = "INSERT INTO seen_logins (uuid, player_name, ip, first_seen, last_seen) VALUES (?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE player_name = VALUES(player_name), last_seen = VALUES(last_seen)";
        } else {
            upsert = "INSERT INTO seen_logins (uuid, player_name, ip, first_seen, last_seen) VALUES (?, ?, ?, ?, ?) "
                    + "ON CONFLICT(uuid, ip) DO UPDATE SET player_name = excluded.player_name, last_seen = excluded.last_seen";
        }
        List<String> alts = new ArrayList<>();
        try (Connection conn = getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(upsert)) {
                stmt.setString(1, uuid);
                stmt.setString(2, playerName);
                stmt.setString(3, ip);
                stmt.setLong(4, now);
                stmt.setLong(5, now);
                stmt.executeUpdate();
            }
            // Excludes the joining account itself. Example: if B and C have logged in from this IP
            // and A now joins from it, the result is B and C; any IP A used earlier does not
            // matter.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT DISTINCT uuid FROM seen_logins WHERE ip = ? AND uuid != ?")) {
                stmt.setString(1, ip);
                stmt.setString(2, uuid);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) alts.add(rs.getString("uuid"));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to record login / check alts: " + e.getMessage());
        }
        return alts;
    }

    // ── Anti-op ──────────────────────────────────────────────────────────────

    /** Logs an unauthorized op access attempt. */
    public void logUnauthorizedOpAccess(String uuid, String playerName) {
        // Records every detection as a new row; nothing deduplicates repeat attempts.
        String sql = "INSERT INTO anti_op_log (uuid, player_name, detected_at) VALUES (?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, uuid);
            stmt.setString(2, playerName);
            // Detection time is the moment of this synchronous insert, in epoch milliseconds.
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("[DatabaseManager] Failed to log unauthorized OP access: " + e.getMessage());
        }
    }

    /**
     * Can be called more than once; after the first close the `isClosed` check makes later calls
     * do nothing.
     */
    public void close() {
        if (dataSource != null && !dataSource.isClosed()) {
            // Closing the pool makes later `getConnection` calls on it fail with `SQLException`,
            // which the other methods log and treat as errors.
            dataSource.close();
        }
    }
}
