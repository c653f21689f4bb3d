// Stand-in for the Vault plug-in with an economy kept in memory (Vault is not served by any registry), and `eco give|take|set`
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin implements Economy {

    public static final String PLUGIN_YML = """
            name: Vault
            version: 1.7.3-standin
            main: standin.plugins.VaultPlugin
            commands:
              eco:
                usage: /eco give|take|set <player> <amount>
                permission: vault.eco
            permissions:
              vault.eco:
                default: op
            """;

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Vault itself holds no accounts and only bridges to an economy plug-in; this stub
        // registers its own in-memory balances as the Economy service, and they are lost when the
        // server stops.
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    @Override public boolean hasAccount(OfflinePlayer player) { return balances.containsKey(player.getUniqueId()); }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return balances.putIfAbsent(player.getUniqueId(), 0.0) == null;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "A withdrawal cannot be negative");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "A deposit cannot be negative");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    /**
     * The eco command is not part of Vault, whose own commands are vault-info and vault-convert.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3) return false;
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        EconomyResponse r;
        synchronized (this) {
            r = switch (args[0].toLowerCase()) {
                case "give" -> depositPlayer(target, amount);
                case "take" -> withdrawPlayer(target, amount);
                case "set" -> {
                    if (amount < 0) yield new EconomyResponse(0, getBalance(target), ResponseType.FAILURE, "A balance cannot be negative");
                    balances.put(target.getUniqueId(), amount);
                    yield new EconomyResponse(amount, amount, ResponseType.SUCCESS, null);
                }
                default -> null;
            };
        }
        if (r == null) return false;
        if (!r.transactionSuccess()) {
            sender.sendMessage("\u00A7c" + r.errorMessage);
            return true;
        }
        String balance = String.format("$%,.2f", getBalance(target));
        sender.sendMessage("\u00A7a" + target.getName() + " now has " + balance + ".");
        Player online = target.getPlayer();
        if (online != null && online != sender) online.sendMessage("\u00A7aYour balance is now " + balance + ".");
        return true;
    }
}
