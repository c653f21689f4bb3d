/*
 * Screens logins before the player joins. It first runs an anti-VPN lookup on the connecting IP,
 * which can refuse the login with either the country message or the VPN message. If the login is
 * still allowed, it then records the UUID, name and IP with the anti-alts manager. It runs at LOW
 * priority and returns at once if an earlier listener already refused the login, so refused
 * attempts are neither checked nor recorded.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.AntiVpnManager;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class AntiCheatJoinListener implements Listener {

    private final StaffModeration plugin;

    public AntiCheatJoinListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;

        String ip = event.getAddress().getHostAddress();
        String name = event.getName();

        // ── AntiVPN check
        if (plugin.getAntiVpnManager().isEnabled()) {
            AntiVpnManager.VpnResult result = plugin.getAntiVpnManager().check(ip);
            // The fail-open setting is passed into allowed, so the result itself decides whether
            // this lookup lets the player through.
            if (!result.allowed(plugin.getAntiVpnManager().isFailOpen())) {
                boolean isCountry = result.blacklistedCountry;
                String kickMsg = isCountry
                        ? plugin.getAntiVpnManager().getCountryKickMessage()
                        : plugin.getAntiVpnManager().getKickMessage();
                String colored = plugin.getMessageManager().color(kickMsg);
                plugin.getLogger().info("[AntiVPN] Blocked " + name + " (" + ip + ") — reason: "
                        + (isCountry ? "blacklisted country" : "VPN/proxy detected"));
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, colored);
                // Returning here also skips the alt recording, so blocked connections never reach
                // the anti-alts manager.
                return;
            }
        }

        // ── AntiAlts: record IP → account mapping
        if (plugin.getAntiAltsManager().isEnabled()) {
            UUID uuid = event.getUniqueId();
            plugin.getAntiAltsManager().checkAndRecord(uuid, name, ip);
        }
    }
}
