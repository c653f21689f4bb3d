/*
 * Enforces screenshare rules and bans. A player who quits while in a session is taken out of it,
 * banned by name for three days, and reported to staff in chat and to Discord one tick later. At
 * login, banned names are refused first, then banned IPs. While a session lasts, that player's
 * commands are cancelled unless they hold staffmod.bypass. Session state stays in the SS manager
 * and ban data in the ban manager; this listener only reads it and acts on it.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.BanManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles SS quit-dodge detection, blocked commands during SS,
 * and IP ban enforcement on login.
 */
public class SSListener implements Listener {

    private final StaffModeration plugin;

    public SSListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    // ----------------------------------------------------------------
    // SS quit-dodge
    // ----------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Quits by players not in a session are ignored.
        if (!plugin.getSSManager().isInSS(player)) return;

        // Grab staff name before ending session
        String staffName = plugin.getSSManager().getSSStaffName(player.getUniqueId());
        plugin.getSSManager().removeFromSS(player);

        // Auto-ban 3 days
        long expiry = System.currentTimeMillis() + (3L * 24 * 60 * 60 * 1000);
        // The expiry is an absolute timestamp: the current time plus 259,200,000 ms, which is
        // three days.
        plugin.getBanManager().ban(player.getName(), "Dodge SS — Logged out during screenshare",
                "StaffMod[AutoBan]", expiry);

        // Chat alerts go out one tick later on the global scheduler. The captured player object
        // still gives the name after the quit.
        plugin.getScheduler().runGlobalLater(() -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("staffmod.ss")) {
                    online.sendMessage(plugin.getMessageManager().color(
                            "&#aa00ff&l[SS] &7" + player.getName()
                                    + " &cdisconnected during screenshare. Auto-banned for &f3 days&c."));
                }
            }
            // The Discord alert runs in the same deferred task, after the chat messages.
            plugin.getDiscordManager().sendSSAlert(player.getName(), staffName);
        }, 1L);
    }

    // ----------------------------------------------------------------
    // Ban and IP ban enforcement on pre-login
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        // At HIGHEST priority this handler runs after lower-priority listeners, so its disallow
        // overrides their result. The event is asynchronous, so this code runs off the main
        // thread.
        String name = event.getName();

        // The name ban is checked first and returns, so a player banned both ways sees the
        // name-ban screen.
        if (plugin.getBanManager().isBanned(name)) {
            BanManager.BanEntry ban = plugin.getBanManager().getBan(name);
            String msg = plugin.getBanManager().buildBanScreen(ban);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, msg);
            return;
        }

        // The textual address only, taken from the connecting InetAddress with no port.
        String ip = event.getAddress().getHostAddress();
        if (plugin.getBanManager().isIpBanned(ip)) {
            // Can be null even when isIpBanned returned true. The screen then falls back to "No
            // reason specified" and "System".
            BanManager.BanEntry ipBan = plugin.getBanManager().getIpBan(ip);
            // Read from the main config on each login; a default link is used when the key is
            // missing.
            String discordLink = plugin.getConfig().getString("discord-server", "discord.gg/example");
            String screen = plugin.getMessageManager().color(
                    "\n&#ff5555&l IP BANNED FROM NETWORK"
                            + "\n&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
                            + "\n  &7Reason: &f" + (ipBan != null ? ipBan.getReason() : "No reason specified")
                            + "\n  &7Target IP: &c" + ip
                            + "\n  &7Action by: &f" + (ipBan != null ? ipBan.getStaff() : "System")
                            + "\n\n  &7Appeal at: &#34e8eb" + discordLink
                            + "\n&8&m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            );
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen);
        }
    }

    // ----------------------------------------------------------------
    // Block commands during SS (except staffmod.bypass)
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only players currently in a session are affected.
        if (!plugin.getSSManager().isInSS(player)) return;
        if (player.hasPermission("staffmod.bypass")) return;

        // Cancelling at HIGHEST priority stops the command from running, whatever command it is.
        event.setCancelled(true);
        player.sendMessage(plugin.getMessageManager().color(
                "&#ff5555&lSS &8» &cCommands are disabled during screenshare."));
    }
}
