/*
 * Shows the server name, owner, TPS and memory use to the sender as colored chat lines, then
 * repeats the same values as an embed in a configured Discord channel. All values are read once on
 * the calling thread and captured by the async task, so the chat and Discord versions always
 * match. The Discord step stops without telling the player if the bot is offline or the channel is
 * unset or missing. Config "extra-fields" entries of the form "Label|Value" add rows to both
 * outputs.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.managers.DiscordManager;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * /serverinfo — shows server info (server name, owner, TPS, memory) in-game
 * and posts it to the configured Discord channel.
 */
public class ServerInfoCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public ServerInfoCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("staffmod.serverinfo")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission")); return true;
        }

        FileConfiguration cfg = plugin.getConfig();
        // Falls back to the plugin's own server name when the config key is absent.
        String serverName  = cfg.getString("serverinfo.server-name",  plugin.getServerName());
        String serverOwner = cfg.getString("serverinfo.server-owner", "Unknown");
        // Each entry is expected as "Label|Value"; see the parsing below.
        java.util.List<String> extraFields = cfg.getStringList("serverinfo.extra-fields");

        // Takes the first entry of Paper's TPS averages (the one-minute value) and caps it at 20,
        // so a catch-up burst such as 20.4 shows as "20.00".
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);
        String tpsStr = String.format("%.2f", tps);
        // maxMemory is the heap ceiling; used heap is allocated minus free.
        long max   = Runtime.getRuntime().maxMemory();
        long used  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Divides by 1048576 bytes per MB, so 536870912 used bytes prints as "512MB".
        String memStr = String.format("%.0fMB / %.0fMB", used / 1048576.0, max / 1048576.0);

        StringBuilder msg = new StringBuilder();
        msg.append(plugin.getMessageManager().color("&#00A4FC&l" + serverName + " &7| Server Info\n"));
        msg.append(plugin.getMessageManager().color("&7Server Name: &f"  + serverName  + "\n"));
        msg.append(plugin.getMessageManager().color("&7Server Owner: &f" + serverOwner + "\n"));
        msg.append(plugin.getMessageManager().color("&7TPS: &f"          + tpsStr      + "\n"));
        msg.append(plugin.getMessageManager().color("&7Memory: &f"       + memStr));
        for (String field : extraFields) {
            // A split limit of 2 cuts only at the first pipe, so "Vote|a|b" gives label "Vote" and
            // value "a|b"; entries with no pipe are skipped.
            String[] parts = field.split("\\|", 2);
            if (parts.length == 2) {
                msg.append("\n").append(plugin.getMessageManager().color(
                    "&7" + parts[0].trim() + ": &f" + parts[1].trim()));
            }
        }
        sender.sendMessage(msg.toString());

        // Channel lookup and sending run off the main thread; the player already has the in-game
        // info whatever happens here.
        plugin.getScheduler().runAsync(() -> {
            try {
                DiscordManager discordManager = plugin.getDiscordManager();
                // Returns quietly, because the command has already succeeded in game.
                if (discordManager == null || discordManager.getJda() == null) return;
                String channelId = plugin.getConfig().getString("serverinfo.channel-id", "");
                if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
                TextChannel channel = discordManager.getChannel(channelId);
                if (channel == null) return;

                // The title comes from config with a default, and the footer is built by
                // EmbedConfig under the "serverinfo" key.
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "serverinfo", EmbedConfig.BLUE(),
                        EmbedConfig.msg(plugin, "serverinfo.title", "%server% | Server Info"));
                embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-server-name", "Server Name"), serverName, true);
                embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-server-owner", "Server Owner"), serverOwner, true);
                embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-tps", "TPS"), tpsStr, true);
                embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-memory", "Memory"), memStr, true);
                for (String field : extraFields) {
                    String[] parts = field.split("\\|", 2);
                    // Same parsing as the chat version, so both outputs list the same extra rows.
                    if (parts.length == 2) embed.addField(parts[0].trim(), parts[1].trim(), true);
                }
                // Sending is queued; a rejection from Discord is only logged.
                channel.sendMessageEmbeds(embed.build())
                    .queue(m -> {}, err -> plugin.getLogger().warning("[ServerInfoCommand] Failed to send Discord embed: " + err.getMessage()));
            } catch (Exception e) {
                // Catches anything thrown inside the task so that a config or lookup error becomes
                // a log warning.
                plugin.getLogger().warning("[ServerInfoCommand] Exception sending Discord embed: " + e.getMessage());
            }
        });
        return true;
    }

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, Command cmd,
                                                String alias, String[] args) {
        // No arguments are used, so nothing is suggested.
        return Collections.emptyList();
    }
}
