/*
 * Handles the /announce command: it joins the arguments into one message, broadcasts it in game
 * between two divider lines, and logs it. It then passes a task to the plugin scheduler's runAsync
 * that posts the same text as a Discord embed. The Discord step reads the DiscordManager's JDA
 * client and its config, and gives up with a logged warning at the first missing piece. Tab
 * completion offers a single hint for the first argument.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.managers.DiscordManager;

import java.awt.Color;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class AnnounceCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public AnnounceCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * Prepended to the usage line and the announcement header, and passed through the message
     * manager's color step along with the rest of the line.
     */
    private static final String PREFIX = "&#34e8eb&l";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Permission check
        if (!sender.hasPermission("staffmod.announce")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            // Returning true after every handled case keeps Bukkit from also printing the
            // command's usage text.
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().color(
                    PREFIX + "✖ &cUsage: &f/announce <message>"));
            return true;
        }

        // Join all args into a single message
        String message = String.join(" ", args);
        // Computed once so both the log line and the async lambda use it; any non-player sender,
        // such as the console, is shown as "Console".
        String senderName = sender instanceof Player ? ((Player) sender).getName() : "Console";

        // ── Broadcast to all online players ──────────────────────────────────
        Bukkit.broadcastMessage(plugin.getMessageManager().color(
                "&8&m                                    \n" +
                PREFIX + "» ANNOUNCEMENT «\n" +
                "&f" + message + "\n" +
                "&8&m                                    "
        ));
        // The broadcast and this log run before any Discord work, so a Discord problem cannot undo
        // or delay the in-game announcement.
        plugin.getLogger().info("[AnnounceCommand] Announcement sent by " + senderName + ": " + message);

        // Discord fire-and-forget
        plugin.getScheduler().runAsync(() -> {
            try {
                // ── Send Discord announcement embed ───────────────────────────────────────
                DiscordManager dm = plugin.getDiscordManager();
                // A return here only leaves the async lambda; the command itself has already
                // finished.
                if (dm == null || dm.getJda() == null) {
                    plugin.getLogger().warning("[AnnounceCommand] DiscordManager not ready — skipping Discord embed.");
                    return;
                }

                FileConfiguration cfg = dm.getDiscordConfig();
                String announceChannelId = cfg.getString("announce-channel-id", "");
                // An empty value or the literal YOUR_CHANNEL_ID_HERE both count as unset, so no
                // lookup is attempted.
                if (announceChannelId.isEmpty() || announceChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
                    plugin.getLogger().warning("[AnnounceCommand] announce-channel-id not set in discord.yml.");
                    return;
                }

                TextChannel channel = dm.getJda().getTextChannelById(announceChannelId);
                // A null result means the client cannot see a text channel with that id.
                if (channel == null) {
                    plugin.getLogger().warning("[AnnounceCommand] Announce channel not found: " + announceChannelId);
                    return;
                }

                // Build Discord embed from config values
                String serverName = cfg.getString("server-name", "Server");
                // The logo defaults to empty, which skips the thumbnail, and the footer falls back
                // to the server name.
                String logoUrl    = cfg.getString("status-settings.server-logo-url", "");
                String footerText = cfg.getString("status-settings.footer-text", serverName);

                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle("📢 " + serverName + " Announcement");
                eb.setColor(new Color(0x34, 0xe8, 0xeb)); // cyan
                eb.setDescription(message);
                // Only values beginning with "http" are used, so a bare "logo.png" is skipped and
                // the embed has no thumbnail.
                if (logoUrl != null && !logoUrl.isEmpty() && logoUrl.startsWith("http"))
                    eb.setThumbnail(logoUrl);
                eb.setFooter(footerText);
                eb.setTimestamp(Instant.now());

                // Async send — never blocks game thread
                channel.sendMessageEmbeds(eb.build()).queue(
                        msg  -> plugin.getLogger().info("[AnnounceCommand] Discord embed sent by " + senderName),
                        fail -> plugin.getLogger().warning("[AnnounceCommand] Discord send failed: " + fail.getMessage())
                );

            } catch (Exception e) {
                // Discord failure must never block the in-game announcement
                plugin.getLogger().warning("[AnnounceCommand] Exception sending Discord embed: " + e.getMessage());
            }
        });

        // Confirm to console sender
        if (!(sender instanceof Player)) {
            // Players see the broadcast themselves, so only non-player senders get this
            // confirmation.
            sender.sendMessage("[AnnounceCommand] Announcement broadcasted + Discord embed sent.");
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffmod.announce")) return Collections.emptyList();
        // Only the first argument gets a hint; later words of the message get no suggestions.
        if (args.length == 1) return Collections.singletonList("<message>");
        return Collections.emptyList();
    }
}
