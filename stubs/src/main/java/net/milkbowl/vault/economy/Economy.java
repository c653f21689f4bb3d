// Stand-in for Vault's Economy service (Vault is not served by any registry); standin.plugins.VaultPlugin provides it
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();
    String getName();
    boolean hasAccount(OfflinePlayer player);
    boolean createPlayerAccount(OfflinePlayer player);
    double getBalance(OfflinePlayer player);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
