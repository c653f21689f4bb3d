package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Optional soft-dependency to the Vault economy API, used by the money fields and {@code /baltop}.
 *
 * <p>Every Vault class/method touched here is resolved reflectively
 * ({@link Class#forName} / {@link Class#getMethod}), so a missing Vault class is a normal, silent
 * fallback path. Money fields and {@code /baltop} render "N/A" when {@link #isAvailable()} is
 * {@code false}.
 *
 * <p>Vault being installed is not enough: an economy plugin (EssentialsX Economy, CMI, ...) also has
 * to register itself as a Vault <em>provider</em>. If none has, {@code hook()} logs a warning and
 * every caller gets a graceful "N/A"/{@code false}. {@link #hook()} can be called again once the
 * provider has registered.
 */
public class EconomyHook {

    private final StaffModeration plugin;

    /**
     * Candidates are tried in order. The first one with a registered provider and public
     * getBalance, withdrawPlayer and depositPlayer methods is committed, and the rest are not
     * tried.
     */
    private static final String[] ECONOMY_CLASS_CANDIDATES = {
            "net.milkbowl.vault.economy.Economy"
    };

    /**
     * This stays false until hook() has committed a provider together with all three required
     * method handles.
     */
    private boolean available = false;

    /** The resolved {@code Economy} provider instance, or {@code null} until {@link #hook()} succeeds. */
    private Object economy;

    // Reflected method handles, looked up once in hook() and reused for every call.
    private Method getBalance;
    private Method withdrawPlayer;
    private Method depositPlayer;
    private Method hasAccount;     // optional (not every provider implements it) — null if absent
    private Method createAccount;  // optional, same caveat

    public EconomyHook(StaffModeration plugin) {
        this.plugin = plugin;
        hook();
    }

    /**
     * Attempts (or re-attempts) to resolve an economy provider. Safe to call repeatedly — every
     * call clears the previous state and resolves the provider again.
     */
    public void hook() {
        // Everything is reset before the lookup. A failed re-hook then leaves isAvailable() false
        // with no stale provider or handle left from an earlier successful call.
        available = false;
        economy = null;
        getBalance = null;
        withdrawPlayer = null;
        depositPlayer = null;
        hasAccount = null;
        createAccount = null;

        // The check uses the plugin name only, and it returns before any Class.forName. Without
        // Vault, no Vault class is ever loaded.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().info("[EconomyHook] Vault not found — /baltop and money fields will show \"N/A\" until it's installed.");
            return;
        }

        // Only the first thrown failure is kept for the warning. A candidate skipped by a
        // `continue` records no cause.
        Exception lastCause = null;
        for (String candidate : ECONOMY_CLASS_CANDIDATES) {
            try {
                Class<?> economyClass = Class.forName(candidate);
                Object provider = resolveProvider(economyClass);
                if (provider == null) continue; // Vault is present but nothing has registered a provider yet

                // These locals shadow the fields on purpose. The fields are assigned only after
                // every required lookup below has succeeded.
                Method getBalance = findOptionalMethod(economyClass, "getBalance", OfflinePlayer.class);
                if (getBalance == null) continue;
                Method withdraw = findOptionalMethod(economyClass, "withdrawPlayer", OfflinePlayer.class, double.class);
                Method deposit = findOptionalMethod(economyClass, "depositPlayer", OfflinePlayer.class, double.class);
                // Both transaction methods are required. findOptionalMethod returns null instead
                // of throwing, so a missing one skips the candidate silently.
                if (withdraw == null || deposit == null) continue;
                // Optional — not guaranteed by every Vault-compatible provider, so look it up leniently
                // and fall back gracefully rather than refusing to hook over a missing nicety.
                Method hasAccount = findOptionalMethod(economyClass, "hasAccount", OfflinePlayer.class);
                Method createAccount = findOptionalMethod(economyClass, "createPlayerAccount", OfflinePlayer.class);

                // Only commit to this provider after every *required* method has resolved successfully,
                // so `available` can never end up true against a half-initialized `economy` reference.
                this.economy = provider;
                this.getBalance = getBalance;
                this.withdrawPlayer = withdraw;
                this.depositPlayer = deposit;
                this.hasAccount = hasAccount;
                this.createAccount = createAccount;
                this.available = true;
                plugin.getLogger().info("[EconomyHook] Hooked into Vault economy provider (" + candidate + "): "
                        + economy.getClass().getSimpleName());
                return;
            } catch (Throwable t) {
                // Remember the first failure for the warning below, then keep trying the remaining
                // candidates. Never let a reflection error escape.
                if (lastCause == null) {
                    // An Error, such as a LinkageError from Class.forName, is wrapped so lastCause
                    // stays an Exception. Its getMessage() is then the wrapped Throwable's
                    // toString().
                    lastCause = t instanceof Exception ex ? ex : new RuntimeException(t);
                }
            }
        }

        // Reached only if no candidate yielded a usable provider.
        plugin.getLogger().warning("[EconomyHook] Vault is installed, but no economy plugin "
                + "(EssentialsX Economy, CMI, etc.) appears to have registered a provider yet — /baltop "
                + "and money fields will show \"N/A\" until one does."
                + (lastCause != null ? " (" + lastCause.getMessage() + ")" : ""));
    }

    /** Resolves {@code ServicesManager.getRegistration(economyClass).getProvider()} reflectively. */
    private Object resolveProvider(Class<?> economyClass) throws ReflectiveOperationException {
        // ServicesManager is also reached through reflection. Its methods are looked up on the
        // runtime implementation class.
        Object servicesManager = Bukkit.class.getMethod("getServicesManager").invoke(null);
        Method getRegistration = servicesManager.getClass().getMethod("getRegistration", Class.class);
        Object registration = getRegistration.invoke(servicesManager, economyClass);
        if (registration == null) return null; // Vault loaded, but no provider plugin yet
        Method getProvider = registration.getClass().getMethod("getProvider");
        return getProvider.invoke(registration);
    }

    /** Returns the method if the class declares it publicly, or {@code null} if not — never throws. */
    private static Method findOptionalMethod(Class<?> economyClass, String name, Class<?>... params) {
        try {
            return economyClass.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Field findOptionalField(Class<?> type, String name) {
        try {
            return type.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Reads a player's current balance. Returns {@code -1} (the "N/A" sentinel) rather than
     * throwing when the economy isn't available or the Vault call errors out for any reason.
     */
    public double getBalance(OfflinePlayer player) {
        // -1 is the sentinel. formatCompact renders every negative as "N/A", and getTopBalances
        // drops negatives, so a genuinely negative balance is treated the same way.
        if (!available || player == null) return -1;
        try {
            Object result = getBalance.invoke(economy, player);
            // A null or non-Number result maps to the sentinel instead of 0.
            return result instanceof Number ? ((Number) result).doubleValue() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Result of {@link #withdraw}/{@link #deposit} — carries a user-presentable error message
     * back to the caller (e.g. "You have insufficient funds" from the economy plugin itself)
     * rather than just a boolean.
     */
    public static final class MoneyResult {
        public final boolean success;
        /**
         * This is null on success and always non-null on failure.
         */
        public final String errorMessage;

        private MoneyResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }

        static MoneyResult ok() {
            return new MoneyResult(true, null);
        }

        static MoneyResult fail(String errorMessage) {
            return new MoneyResult(false, errorMessage);
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Account creation/checking
    // ────────────────────────────────────────────────────────────────

    /**
     * Whether the player already has a Vault/provider account. Returns {@code true} when the
     * provider doesn't expose {@code hasAccount()} at all — assume the account already exists
     * rather than trying to create one we can't tell we need.
     */
    public boolean hasAccount(OfflinePlayer player) {
        // Unavailable or null gives false, which differs from the missing-method and error cases
        // below that give true.
        if (!available || player == null) return false;
        if (hasAccount == null) return true; // provider doesn't expose hasAccount(); assume it exists
        try {
            Object result = hasAccount.invoke(economy, player);
            // A non-Boolean result counts as "no account", so ensureAccount would try to create
            // one.
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return true; // err on the side of not attempting creation we can't verify
        }
    }

    /**
     * Creates a provider account for the player if one doesn't already exist and the provider
     * exposes {@code createPlayerAccount()}. A no-op when the account already exists or when the
     * provider doesn't support explicit account creation.
     */
    public void ensureAccount(OfflinePlayer player) {
        // createAccount is checked first so hasAccount is not invoked when creation would be
        // impossible anyway.
        if (!available || player == null || createAccount == null) return;
        // hasAccount returns true when its method is missing or throws, so creation is skipped in
        // those cases too.
        if (hasAccount(player)) return;
        try {
            createAccount.invoke(economy, player);
        } catch (Throwable ignored) {
            // Best-effort — a failure here shouldn't block the actual deposit/withdraw attempt.
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Withdraw / deposit
    // ────────────────────────────────────────────────────────────────

    /**
     * Withdraws {@code amount} from the player, handling both response shapes:
     * <ul>
     *   <li>a plain {@code boolean};</li>
     *   <li>an {@code EconomyResponse} — inspected for {@code transactionSuccess()},
     *       with {@code errorMessage()} surfaced back to the caller on failure.</li>
     * </ul>
     * Never throws.
     */
    public MoneyResult withdraw(OfflinePlayer player, double amount) {
        if (!available) return MoneyResult.fail("Economy is not available.");
        if (player == null) return MoneyResult.fail("No player given.");
        // Zero and negative amounts are rejected before the provider is called. Deposit applies
        // the same rule.
        if (amount <= 0) return MoneyResult.fail("Amount must be positive.");
        try {
            // The boxed Double is unboxed by Method.invoke into the provider's primitive double
            // parameter.
            Object response = withdrawPlayer.invoke(economy, player, amount);
            return interpretResponse(response);
        } catch (Throwable t) {
            plugin.getLogger().warning("[EconomyHook] withdraw() threw: " + t.getMessage());
            return MoneyResult.fail("Economy plugin error during withdraw.");
        }
    }

    /** Deposits {@code amount} into the player. Mirrors {@link #withdraw} exactly in behavior. */
    public MoneyResult deposit(OfflinePlayer player, double amount) {
        if (!available) return MoneyResult.fail("Economy is not available.");
        if (player == null) return MoneyResult.fail("No player given.");
        if (amount <= 0) return MoneyResult.fail("Amount must be positive.");
        try {
            Object response = depositPlayer.invoke(economy, player, amount);
            return interpretResponse(response);
        } catch (Throwable t) {
            plugin.getLogger().warning("[EconomyHook] deposit() threw: " + t.getMessage());
            return MoneyResult.fail("Economy plugin error during deposit.");
        }
    }

    /**
     * Normalizes the two response shapes {@code withdrawPlayer}/{@code depositPlayer} can
     * return (see {@link #withdraw}/{@link #deposit}) into a single {@link MoneyResult}.
     */
    private MoneyResult interpretResponse(Object response) {
        if (response == null) {
            return MoneyResult.fail("Economy plugin returned no response.");
        }
        if (response instanceof Boolean) {
            // Plain boolean, no error message available.
            return ((Boolean) response) ? MoneyResult.ok() : MoneyResult.fail("Transaction was rejected.");
        }

        try {
            // The method is looked up on the response's runtime class, so any type exposing
            // transactionSuccess() is accepted. Without it the result is failure, never success.
            Method transactionSuccess = findOptionalMethod(response.getClass(), "transactionSuccess");
            if (transactionSuccess == null) return MoneyResult.fail("Unrecognized economy response type.");
            Object successObj = transactionSuccess.invoke(response);
            // A non-Boolean or null result counts as failure.
            boolean success = successObj instanceof Boolean && (Boolean) successObj;
            if (success) return MoneyResult.ok();

            String message = "Transaction was rejected.";
            // errorMessage is a public field of Vault's response. If it is absent, or its value is
            // blank or not a String, the generic rejection text is kept.
            Field errorMessage = findOptionalField(response.getClass(), "errorMessage");
            if (errorMessage != null) {
                Object msgObj = errorMessage.get(response);
                if (msgObj instanceof String && !((String) msgObj).isBlank()) {
                    message = (String) msgObj;
                }
            }
            return MoneyResult.fail(message);
        } catch (Throwable t) {
            // Reading the response failed — don't pretend it's a success we can't verify.
            return MoneyResult.fail("Could not read economy response: " + t.getMessage());
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Formatting
    // ────────────────────────────────────────────────────────────────

    /** Formats a balance for display, using compact k$/m$/b$ suffixes for large amounts. */
    public static String formatCompact(double amount) {
        // This covers the -1 sentinel from getBalance, so "N/A" appears wherever a balance could
        // not be read.
        if (amount < 0) return "N/A";

        final double abs = Math.abs(amount);
        // Scaling happens before rounding to one decimal. For example, 1,234,567 gives "1.2m$",
        // but 999,999 gives 999.999, which becomes "1,000k$" rather than "1m$".
        final DecimalFormat df = new DecimalFormat("#,##0.#");

        if (abs >= 1_000_000_000) {
            return df.format(amount / 1_000_000_000) + "b$";
        } else if (abs >= 1_000_000) {
            return df.format(amount / 1_000_000) + "m$";
        } else if (abs >= 1000) {
            return df.format(amount / 1000) + "k$";
        }
        // Amounts below 1000 show no decimals. For example, 12.4 gives "12$".
        return new DecimalFormat("#,##0").format(amount) + "$";
    }

    /** Up to {@code limit} offline players with a Vault balance, richest first, for {@code /baltop}. */
    public List<Map.Entry<OfflinePlayer, Double>> getTopBalances(int limit) {
        List<Map.Entry<OfflinePlayer, Double>> entries = new ArrayList<>();
        if (!available) return entries;

        // This makes one reflective getBalance call per known offline player, on the calling
        // thread.
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            String name = player.getName();
            if (name == null) continue; // no name to display
            double balance = getBalance(player);
            // Unreadable balances and negative balances are both excluded.
            if (balance < 0) continue;
            entries.add(new AbstractMap.SimpleEntry<>(player, balance));
        }

        // Entries are sorted descending. List.sort is stable, so ties keep the order of
        // Bukkit.getOfflinePlayers().
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        // A limit of 0 or below means no cap.
        if (limit > 0 && entries.size() > limit) {
            // This copies so the returned list is not a view backed by the full list.
            return new ArrayList<>(entries.subList(0, limit));
        }
        return entries;
    }
}
