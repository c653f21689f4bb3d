package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Coinflip manager: open bets are posted by one player and settled when
 * another player joins. The winner is picked here by a luck-weighted roll
 * (see getLuck()/determineWinner()), and the winner is paid both stakes
 * ($amount * 2.0).
 */
public class CoinflipManager {

    private final StaffModeration plugin;
    private FileConfiguration config;
    private CoinflipDatabaseManager db;

    /** cfId -> open (unsettled) bet. In-memory mirror of the open bets in the
     *  database; kept in sync by createBet()/joinBet()/refundOpenBet(). */
    private final Map<String, OpenBetView> openBets = new ConcurrentHashMap<>();

    /** Random source used for the coin flip. Shared instance -- SecureRandom
     *  is thread-safe. */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Alphabet for generated coinflip IDs: a-z + digits. */
    private static final String ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

    /** Shorthand-amount regex: a positive number, no scientific notation, with
     *  an optional k/m/b/t suffix (case-insensitive) -- see parseAmount(). */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile(
            "^(\\d+(?:\\.\\d+)?)\\s*([kKmMbBtT]?)$");

    // ----------------------------------------------------------------------
    //  Luck: a fresh 1-100 random value per player, kept for 5 seconds
    //  after each roll. Purely in-memory.
    // ----------------------------------------------------------------------

    private static final long LUCK_ROLL_INTERVAL_MS = 5000L;

    private static final class LuckEntry {
        final int value;
        final long rolledAt;
        LuckEntry(int value, long rolledAt) { this.value = value; this.rolledAt = rolledAt; }
    }

    private final Map<String, LuckEntry> currentLuck = new ConcurrentHashMap<>();

    public CoinflipManager(StaffModeration plugin) {
        this.plugin = plugin;
        this.db = new CoinflipDatabaseManager(plugin);
        load();
        loadOpenBetsFromDb();
    }

    // ----------------------------------------------------------------------
    //  Config
    // ----------------------------------------------------------------------

    public void load() {
        File f = new File(plugin.getDataFolder(), "cores/coinflip.yml");
        if (!f.exists()) plugin.saveResource("cores/coinflip.yml", false);
        config = YamlConfiguration.loadConfiguration(f);
    }

    public void reload() {
        load();
        loadOpenBetsFromDb();
    }

    private void loadOpenBetsFromDb() {
        // Clearing first means a database that is missing or unhealthy leaves no open bets in
        // memory, so joins then report BET_NOT_FOUND.
        openBets.clear();
        if (db == null || !db.isHealthy()) return;
        for (CoinflipDatabaseManager.OpenBet b : db.loadOpenBets()) {
            openBets.put(b.cfId, new OpenBetView(
                    b.cfId, b.creatorUuid, b.creatorName, b.creatorDiscordId, b.amount, b.channelId, b.createdAt));
        }
    }

    public boolean isEnabled() {
        return config.getBoolean("coinflip.enabled", true);
    }

    /** Flip the coinflip kill switch. Live immediately; written to
     *  coinflip.yml so it survives a restart. */
    public void setEnabled(boolean enabled) {
        config.set("coinflip.enabled", enabled);
        saveConfig();
    }

    /** Write the in-memory coinflip.yml back to disk. Logs (does not throw) on
     *  failure. */
    private void saveConfig() {
        try {
            File f = new File(plugin.getDataFolder(), "cores/coinflip.yml");
            config.save(f);
        } catch (Exception e) {
            plugin.getLogger().severe("[CoinflipManager] Failed to save coinflip.yml: " + e.getMessage());
        }
    }

    public boolean requireLinkedAccount() {
        return config.getBoolean("coinflip.require-linked-account", true);
    }

    public double minBet() {
        return config.getDouble("coinflip.min-bet", 1000);
    }

    /** 0 = no cap. */
    public double maxBet() {
        return config.getDouble("coinflip.max-bet", 0);
    }

    public int flipDelaySeconds() {
        // Negative config values are clamped to 0.
        return Math.max(0, config.getInt("coinflip.flip-delay-seconds", 3));
    }

    public int historyPageSize() {
        // Clamped to at least 1 row per page.
        return Math.max(1, config.getInt("coinflip.history-page-size", 10));
    }

    // ----------------------------------------------------------------------
    //  Luck / outcome
    // ----------------------------------------------------------------------

    /** 1-100, fresh every LUCK_ROLL_INTERVAL_MS for a given key. */
    public int getLuck(String playerKey) {
        // A null key gets a one-off roll that is never stored.
        if (playerKey == null) return rollLuck();
        // Keys are lower-cased so the same name in different case shares one roll instead of
        // getting a fresh one.
        String key = playerKey.toLowerCase();
        long now = System.currentTimeMillis();
        // compute() on a ConcurrentHashMap is atomic per key, so two calls at the same moment see
        // the same roll. A value rolled at t is reused until t + 5000 ms.
        return currentLuck.compute(key, (k, cur) -> {
            if (cur == null || now - cur.rolledAt >= LUCK_ROLL_INTERVAL_MS) {
                return new LuckEntry(rollLuck(), now);
            }
            return cur;
        }).value;
    }

    /**
     * Always 1 to 100 inclusive, so two sides' luck never sums to zero in determineWinner().
     */
    private int rollLuck() {
        return 1 + RANDOM.nextInt(100);
    }

    public enum CreateResult {
        SUCCESS,
        DISABLED,
        DB_UNHEALTHY,
        NOT_LINKED,
        ECONOMY_UNAVAILABLE,
        INVALID_AMOUNT,
        BELOW_MIN,
        ABOVE_MAX,
        INSUFFICIENT_FUNDS,
        WITHDRAW_FAILED,
        DB_WRITE_FAILED
    }

    public static final class CreateOutcome {
        public final CreateResult result;
        public final String cfId;          // only set on SUCCESS
        public final String detail;        // withdraw error message on WITHDRAW_FAILED

        private CreateOutcome(CreateResult result, String cfId, String detail) {
            this.result = result;
            this.cfId = cfId;
            this.detail = detail;
        }
    }

    // ----------------------------------------------------------------------
    //  Bet lifecycle
    // ----------------------------------------------------------------------

    /**
     * Do the shared validation + the money withdrawal + the DB insert for a
     * new open bet. The caller is responsible for its own linked-account
     * check beforehand.
     */
    public CreateOutcome createBet(UUID creatorUuid, String creatorName, String creatorDiscordId,
                                   double amount, String channelId) {
        if (!isEnabled()) return new CreateOutcome(CreateResult.DISABLED, null, null);
        if (!isDatabaseHealthy()) return new CreateOutcome(CreateResult.DB_UNHEALTHY, null, null);
        // Checked before the min-bet test so that parseAmount()'s -1 and zero report
        // INVALID_AMOUNT even when min-bet is set to 0 or less.
        if (amount <= 0) return new CreateOutcome(CreateResult.INVALID_AMOUNT, null, null);
        if (amount < minBet()) return new CreateOutcome(CreateResult.BELOW_MIN, null, null);
        // A max-bet of 0 or less disables the cap.
        if (maxBet() > 0 && amount > maxBet()) return new CreateOutcome(CreateResult.ABOVE_MAX, null, null);

        EconomyHook eco = plugin.getEconomyHook();
        if (eco == null || !eco.isAvailable()) return new CreateOutcome(CreateResult.ECONOMY_UNAVAILABLE, null, null);

        OfflinePlayer player = Bukkit.getOfflinePlayer(creatorUuid);
        eco.ensureAccount(player);

        // A negative balance means "unknown" and does not block the bet;
        // withdraw() below is the real check.
        double cachedBalance = eco.getBalance(player);
        if (cachedBalance >= 0 && cachedBalance < amount) {
            return new CreateOutcome(CreateResult.INSUFFICIENT_FUNDS, null, null);
        }

        // Money is taken before the row is written, so no bet row ever exists without its stake
        // withdrawn.
        EconomyHook.MoneyResult wd = eco.withdraw(player, amount);
        if (!wd.success) return new CreateOutcome(CreateResult.WITHDRAW_FAILED, null, wd.errorMessage);

        String cfId = generateCfId();
        String inserted = db.insertOpenBet(cfId, creatorUuid, creatorName, creatorDiscordId, amount, channelId);
        // A null return from insertOpenBet() is treated as a failed write.
        if (inserted == null) {
            // DB write failed -- return the money, since no bet row exists to
            // back it.
            EconomyHook.MoneyResult refund = eco.deposit(player, amount);
            if (!refund.success) {
                plugin.getLogger().severe("[CoinflipManager] CRITICAL: withdrew "
                        + amount + " from " + creatorName + " (" + creatorUuid + ") for a coinflip bet, "
                        + "the DB write then failed, AND the refund ALSO failed ("
                        + refund.errorMessage + "). This player is short " + amount + " and needs to be "
                        + "paid back manually. cf_id was going to be " + cfId + ".");
            }
            return new CreateOutcome(CreateResult.DB_WRITE_FAILED, null, null);
        }

        // The map entry is added only after a successful insert, keeping memory a mirror of the
        // database.
        openBets.put(cfId, new OpenBetView(cfId, creatorUuid, creatorName, creatorDiscordId,
                amount, channelId, System.currentTimeMillis()));
        return new CreateOutcome(CreateResult.SUCCESS, cfId, null);
    }

    public enum JoinResult {
        SUCCESS,
        DISABLED,
        DB_UNHEALTHY,
        NOT_LINKED,
        ECONOMY_UNAVAILABLE,
        BET_NOT_FOUND,
        CANNOT_JOIN_OWN_BET,
        INSUFFICIENT_FUNDS,
        WITHDRAW_FAILED,
        SETTLE_FAILED
    }

    public static final class JoinOutcome {
        public final JoinResult result;
        public final boolean joinerWon;   // meaningful on SUCCESS
        public final OpenBetView bet;     // set on SUCCESS and on a failed winner payout

        private JoinOutcome(JoinResult result, boolean joinerWon, OpenBetView bet) {
            this.result = result;
            this.joinerWon = joinerWon;
            this.bet = bet;
        }
    }

    /**
     * Resolve a match: withdraw from the joiner, pick a winner via the weighted
     * luck roll and pay out both stakes to whoever won, then record the result
     * via CoinflipDatabaseManager.settleBet.
     *
     * If the winner payout fails, the joiner's deposit is refunded and the bet
     * stays open. A failed history write after a successful payout is only
     * logged; the join still reports SUCCESS. Joins and cancels run one at a time, so a bet
     * is settled or refunded only once.
     */
    public synchronized JoinOutcome joinBet(String cfId, UUID joinerUuid, String joinerName, String joinerDiscordId) {
        if (!isEnabled()) return new JoinOutcome(JoinResult.DISABLED, false, null);
        if (!isDatabaseHealthy()) return new JoinOutcome(JoinResult.DB_UNHEALTHY, false, null);

        OpenBetView bet = openBets.get(cfId);
        if (bet == null) return new JoinOutcome(JoinResult.BET_NOT_FOUND, false, null);
        if (bet.creatorUuid.equals(joinerUuid)) return new JoinOutcome(JoinResult.CANNOT_JOIN_OWN_BET, false, null);

        EconomyHook eco = plugin.getEconomyHook();
        if (eco == null || !eco.isAvailable()) return new JoinOutcome(JoinResult.ECONOMY_UNAVAILABLE, false, null);

        OfflinePlayer joiner = Bukkit.getOfflinePlayer(joinerUuid);
        eco.ensureAccount(joiner);

        // Same reasoning as createBet(): a negative balance means "unknown".
        double cachedBalance = eco.getBalance(joiner);
        if (cachedBalance >= 0 && cachedBalance < bet.amount) {
            return new JoinOutcome(JoinResult.INSUFFICIENT_FUNDS, false, null);
        }

        EconomyHook.MoneyResult wd = eco.withdraw(joiner, bet.amount);
        if (!wd.success) return new JoinOutcome(JoinResult.WITHDRAW_FAILED, false, null);

        // The joiner's money is already withdrawn before the winner is picked, so both stakes are
        // held when the payout runs.
        boolean joinerWon = determineWinner(joinerName, bet.creatorName);
        UUID winnerUuid = joinerWon ? joinerUuid : bet.creatorUuid;
        String winnerName = joinerWon ? joinerName : bet.creatorName;
        String winnerDiscord = joinerWon ? joinerDiscordId : bet.creatorDiscordId;
        UUID loserUuid = joinerWon ? bet.creatorUuid : joinerUuid;
        String loserName = joinerWon ? bet.creatorName : joinerName;
        String loserDiscord = joinerWon ? bet.creatorDiscordId : joinerDiscordId;
        double betAmount = bet.amount;
        // Both the recorded amount and the stake are the creator's original
        // bet; the winner's payout is both sides combined.
        double stake = bet.amount;
        // Example: a 1,000,000 bet pays the winner 2,000,000, the joiner's stake plus the
        // creator's stake taken in createBet().
        double payout = bet.amount * 2.0;

        EconomyHook.MoneyResult pay = eco.deposit(Bukkit.getOfflinePlayer(winnerUuid), payout);
        if (!pay.success) {
            // Refund the joiner's deposit -- never keep money that failed to
            // reach anyone.
            EconomyHook.MoneyResult refund = eco.deposit(joiner, bet.amount);
            if (!refund.success) {
                plugin.getLogger().severe("[CoinflipManager] CRITICAL: joiner "
                        + joinerName + " (" + joinerUuid + ") lost " + bet.amount + " on cf_id " + cfId
                        + " — payout to winner failed (" + pay.errorMessage + ") AND the joiner refund "
                        + "ALSO failed (" + refund.errorMessage + "). Manual payout of " + bet.amount
                        + " to " + joinerName + " is needed.");
            }
            return new JoinOutcome(JoinResult.WITHDRAW_FAILED, false, bet);
        }

        boolean settled = db.settleBet(cfId, winnerUuid, winnerName, winnerDiscord,
                loserUuid, loserName, loserDiscord, betAmount, stake);
        if (!settled) {
            plugin.getLogger().severe("[CoinflipManager] cf_id " + cfId
                    + " paid out correctly (" + winnerName + " won " + payout + ") but the "
                    + "history/settle DB write failed — this bet's row needs to be reconciled manually, "
                    + "though no money is at risk.");
        }

        // The bet leaves the map only after the payout succeeded, whether or not the settle write
        // worked.
        openBets.remove(cfId);
        return new JoinOutcome(JoinResult.SUCCESS, joinerWon, bet);
    }

    /**
     * Cancel an open bet (matched by cf_id) -- deposits the stake straight
     * back to its creator. Returns true on a successful refund, false if the
     * bet isn't in the map, the economy is unavailable or the refund itself
     * failed (refund failure leaves the bet in place for manual retry).
     */
    public synchronized boolean refundOpenBet(String cfId) {
        // Only bets in the in-memory map can be refunded. A row present only in the database
        // returns false.
        OpenBetView bet = openBets.get(cfId);
        if (bet == null) return false;

        EconomyHook eco = plugin.getEconomyHook();
        if (eco == null || !eco.isAvailable()) return false;

        EconomyHook.MoneyResult refund = eco.deposit(Bukkit.getOfflinePlayer(bet.creatorUuid), bet.amount);
        if (!refund.success) {
            plugin.getLogger().severe("[CoinflipManager] Failed to refund " + bet.amount + " to "
                    + bet.creatorName + " (" + bet.creatorUuid + ") for cancelled bet "
                    + cfId + ": " + refund.errorMessage);
            return false;
        }

        // The refund has already happened at this point, so a failed delete is only logged and the
        // method still returns true.
        boolean deleted = db.deleteOpenBet(cfId);
        if (!deleted) {
            plugin.getLogger().warning("[CoinflipManager] Refunded " + bet.amount + " to "
                    + bet.creatorName + " for cf_id " + cfId + " but the DB row didn't delete "
                    + "cleanly — check active_bets manually.");
        }
        openBets.remove(cfId);
        return true;
    }

    /** null if not found. */
    public OpenBetView getOpenBet(String cfId) {
        return openBets.get(cfId);
    }

    /**
     * The open bet posted by a given player, by Minecraft name OR UUID string.
     * Returns the NEWEST such bet. null if they have no open bet.
     */
    public OpenBetView findOpenBetByPlayer(String playerIdentifier) {
        OpenBetView best = null;
        for (OpenBetView b : openBets.values()) {
            // A null identifier matches nothing, because equalsIgnoreCase(null) is false, so the
            // result is null.
            boolean match = b.creatorName.equalsIgnoreCase(playerIdentifier)
                    || b.creatorUuid.toString().equalsIgnoreCase(playerIdentifier);
            // Strictly greater means that, on equal createdAt, the first bet the iteration meets
            // is kept.
            if (match && (best == null || b.createdAt > best.createdAt)) best = b;
        }
        return best;
    }

    public List<OpenBetView> listOpenBets() {
        // A copy, so callers can iterate or modify it without touching the live map.
        return new ArrayList<>(openBets.values());
    }

    /** Closes the coinflip database. */
    public void shutdown() {
        if (db != null) db.close();
    }

    /** Snapshot of an open bet. */
    public static final class OpenBetView {
        public final String cfId;
        public final UUID creatorUuid;
        public final String creatorName;
        public final String creatorDiscordId;
        public final double amount;
        public final String channelId;
        public final long createdAt;

        public OpenBetView(String cfId, UUID creatorUuid, String creatorName, String creatorDiscordId,
                           double amount, String channelId, long createdAt) {
            this.cfId = cfId;
            this.creatorUuid = creatorUuid;
            this.creatorName = creatorName;
            this.creatorDiscordId = creatorDiscordId;
            this.amount = amount;
            this.channelId = channelId;
            this.createdAt = createdAt;
        }
    }

    // ----------------------------------------------------------------------
    //  Shared helpers
    // ----------------------------------------------------------------------

    /**
     * Parse "100m" / "3.5b" / "76000" / "1k" -> 100_000_000 / 3_500_000_000 /
     * 76_000 / 1_000. Case-insensitive suffix (k/m/b/t); positive numeric part
     * only (digits, optional single "." as a decimal point) -- never scientific
     * notation. Returns -1 if the input doesn't match, so callers can show a
     * single "invalid amount" message for any malformed input.
     */
    public static double parseAmount(String input) {
        if (input == null) return -1;
        Matcher m = AMOUNT_PATTERN.matcher(input.trim());
        // Negative numbers, exponents, commas and an empty string fail the pattern and give -1.
        // Example: "1.5k" gives 1.5 * 1,000 = 1,500.
        if (!m.matches()) return -1;

        double base;
        try {
            base = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }

        double multiplier;
        // An empty suffix group yields "" and falls through to the default multiplier of 1.
        switch (m.group(2).toLowerCase()) {
            case "k": multiplier = 1_000d; break;
            case "m": multiplier = 1_000_000d; break;
            case "b": multiplier = 1_000_000_000d; break;
            case "t": multiplier = 1_000_000_000_000d; break;
            default:  multiplier = 1d; break;
        }
        return base * multiplier;
    }

    /** A fresh 7-character a-z/0-9 id, regenerated (at most 20 attempts)
     *  while it collides with an id in the in-memory open bet map. */
    public String generateCfId() {
        String id;
        int attempts = 0;
        do {
            StringBuilder sb = new StringBuilder(7);
            for (int i = 0; i < 7; i++) {
                // Each character is drawn uniformly from 36 symbols, so there are 36^7 possible
                // ids.
                sb.append(ID_ALPHABET.charAt(RANDOM.nextInt(ID_ALPHABET.length())));
            }
            id = sb.toString();
            attempts++;
        } while (openBets.containsKey(id) && attempts < 20);
        return id;
    }

    /** true if the first side wins; false if the second side wins.
     *  The first side's chance of winning is its current luck divided by the
     *  sum of both sides' luck. */
    public boolean determineWinner(String firstSideKey, String secondSideKey) {
        int firstLuck = getLuck(firstSideKey);
        int secondLuck = getLuck(secondSideKey);
        // Example: luck 30 against 70 gives the first side 30 / 100 = 0.3. Each side's luck is at
        // least 1, so the divisor is never zero.
        double firstWinProbability = (double) firstLuck / (firstLuck + secondLuck);
        return RANDOM.nextDouble() < firstWinProbability;
    }

    public boolean isDatabaseHealthy() {
        return db != null && db.isHealthy();
    }

    public CoinflipDatabaseManager getDatabase() {
        return db;
    }
}
