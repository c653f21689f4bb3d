/*
 * Refuses logins from banned players before they join. It checks the connecting IP first and then
 * the account name against the ban manager. On a hit, the matching entry is rendered into the ban
 * screen and used as the KICK_BANNED message. It does not look at the current login result, so at
 * HIGHEST priority it can override what earlier pre-login listeners decided.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.BanManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class BanListener implements Listener {

    private final StaffModeration plugin;

    public BanListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String playerName = event.getName();
        String ip = event.getAddress().getHostAddress();
        BanManager banManager = plugin.getBanManager();

        // Check IP ban first
        if (banManager.isIpBanned(ip)) {
            BanManager.BanEntry entry = banManager.getIpBan(ip);
            String kickMessage = banManager.buildBanScreen(entry);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickMessage);
            // Returning keeps the name-ban check from replacing the IP-ban screen with its own.
            return;
        }

        // Check name ban
        if (banManager.isBanned(playerName)) {
            BanManager.BanEntry entry = banManager.getBan(playerName);
            String kickMessage = banManager.buildBanScreen(entry);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickMessage);
        }
    }
}
