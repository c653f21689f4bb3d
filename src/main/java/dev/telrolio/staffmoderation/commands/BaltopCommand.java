/*
 * Handles /baltop by checking permission, then a per-player cooldown, then that an economy hook, a
 * connected Discord bot and a configured channel are all present, and finally posts the
 * leaderboard to that channel on an async task. Each failed check sends the sender one colored
 * error and stops. The cooldown map is the only state kept between calls; console senders skip the
 * cooldown entirely.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.managers.DiscordManager;
import dev.telrolio.staffmoderation.managers.EconomyHook;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /baltop — posts the balance leaderboard to the configured fixed Discord channel.
 *
 * config.yml:
 *   baltop:
 *     channel-id: "YOUR_CHANNEL_ID_HERE"
 *     cooldown-seconds: 30
 */
public class BaltopCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;
    /**
     * Player UUID mapped to the epoch-millisecond time their cooldown ends; concurrent so async
     * work can share it safely with the main thread.
     */
    private final Map<UUID, Long> cooldownEnds = new ConcurrentHashMap<>();

    public BaltopCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("staffmod.baltop")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission")); return true;
        }

        // Per-player cooldown to limit Discord embed spam.
        if (sender instanceof Player p) {
            // Seconds from config converted to milliseconds, so the default 30 becomes 30000.
            long cdMs = plugin.getConfig().getLong("baltop.cooldown-seconds", 30) * 1000L;
            long now = System.currentTimeMillis();
            Long cooldownEnd = cooldownEnds.get(p.getUniqueId());
            if (cooldownEnd != null && now < cooldownEnd) {
                // Rounds the remaining time up to whole seconds, so 1500 ms left gives (1500 +
                // 999) / 1000 = 2 and a blocked player never sees "0s".
                long remaining = (cooldownEnd - now + 999) / 1000;
                p.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cPlease wait &e" + remaining + "s &cbefore using &f/baltop &cagain."));
                return true;
            }
            // The cooldown starts here, before the economy and Discord checks, so an attempt those
            // checks reject still costs the player a cooldown.
            cooldownEnds.put(p.getUniqueId(), now + cdMs);
        }

        EconomyHook eco = plugin.getEconomyHook();
        if (eco == null || !eco.isAvailable()) {
            sender.sendMessage(plugin.getMessageManager().color(
                "&#ff5555&l\u2716 &cNo economy plugin is hooked (Vault + an economy plugin required for /baltop)."));
            return true;
        }

        DiscordManager discord = plugin.getDiscordManager();
        if (discord == null || discord.getJda() == null) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cThe Discord bot isn't connected right now."));
            return true;
        }

        String channelId = plugin.getConfig().getString("baltop.channel-id", "");
        // The template placeholder counts as unset, the same as an empty value.
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cbaltop.channel-id isn't set in config.yml."));
            return true;
        }

        // Null means the ID did not resolve to a text channel the bot can see.
        TextChannel channel = discord.getChannel(channelId);
        if (channel == null) {
            sender.sendMessage(plugin.getMessageManager().color("&#ff5555&l\u2716 &cbaltop.channel-id channel not found \u2014 check the ID in config.yml."));
            return true;
        }

        // Sent before the async post runs, so it confirms only that the request was queued, not
        // that Discord accepted it.
        sender.sendMessage(plugin.getMessageManager().color("&#55ff55&l\u2714 &aFetching balances and posting to Discord..."));

        // Fetch balances and send the embed off the main thread.
        plugin.getScheduler().runAsync(() -> discord.postBaltopEmbed(channel, eco.getTopBalances(-1), 1, true));

        // Always true, so Bukkit never prints the command's usage text.
        return true;
    }

    @Override
    public java.util.List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                                @NotNull String label, @NotNull String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
