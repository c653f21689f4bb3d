/*
 * Backs three commands, kills, death and playerinfo, which share one executor and branch on the
 * command's registered name. onCommand checks the permission, resolves a target name from the
 * arguments or falls back to the sending player, and rejects names that have never joined. Each
 * handler then reads the stored counts in an async task, replies in chat, and posts a Discord
 * embed built through EmbedConfig if the Discord manager, the configured playerinfo.channel-id and
 * the channel all resolve. Any failed check on the Discord side ends the task silently after the
 * chat reply.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.managers.DiscordManager;
import dev.telrolio.staffmoderation.managers.EconomyHook;
import dev.telrolio.staffmoderation.utils.EmbedConfig;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /kills, /death, and /playerinfo.
 *
 * Discord embeds are built through EmbedConfig and sent to the channel
 * configured under playerinfo.channel-id.
 *
 * Colours for stat embeds come from EmbedConfig.ORANGE() and RED().
 */
public class StatsCommand implements CommandExecutor, TabCompleter {

    private final StaffModeration plugin;

    public StatsCommand(StaffModeration plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {
        // One permission covers all three commands handled by this executor.
        if (!sender.hasPermission("staffmod.stats")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // null means no usable argument; only a player gets past that, by defaulting to themself,
        // while console gets the usage line.
        String targetName = resolveTargetArg(args);
        if (targetName == null) {
            if (!(sender instanceof Player self)) {
                sender.sendMessage(plugin.getMessageManager().color(
                    "&#ff5555&l\u2716 &7Usage: &f/" + command.getName() + " <player>"));
                return true;
            }
            targetName = self.getName();
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // getOfflinePlayer never returns null and keeps the typed name, so an unknown name is
        // detected by being offline with no prior join.
        if (!target.isOnline() && !target.hasPlayedBefore()) {
            sender.sendMessage(plugin.getMessageManager().color(
                "&#ff5555&l\u2716 &cPlayer &e" + targetName + " &chas never played on this server."));
            return true;
        }

        // The stored name is shown when present, and the typed name only when the server has none.
        String name = target.getName() != null ? target.getName() : targetName;

        // A command name not listed here falls through with no action, and true is still returned.
        switch (command.getName().toLowerCase()) {
            case "kills"      -> handleKills(sender, target, name);
            case "death"      -> handleDeath(sender, target, name);
            case "playerinfo" -> handlePlayerInfo(sender, target, name);
        }
        return true;
    }

    /* ── Arg resolver ───────────────────────────────────────────────────── */

    private String resolveTargetArg(String[] args) {
        // An ign: prefix in any case is stripped: "ign:Steve" gives Steve, "ign:" followed by
        // "Steve" as a separate argument also gives Steve, and a lone "ign:" gives null. Any other
        // first argument is returned as is.
        if (args.length == 0) return null;
        String raw = args[0];
        if (raw.toLowerCase().startsWith("ign:")) {
            String name = raw.substring(4).trim();
            if (!name.isEmpty()) return name;
            if (args.length > 1) return args[1];
            return null;
        }
        return raw;
    }

    /* ── /kills ─────────────────────────────────────────────────────────── */

    private void handleKills(CommandSender sender, OfflinePlayer target, String name) {
        // The count lookup, chat reply and Discord call all run inside one runAsync task.
        plugin.getScheduler().runAsync(() -> {
            var counts = plugin.getPlayerStatsManager().getCounts(target.getUniqueId());

            // The kills.desc text, or the default, has %player% and %kills% replaced; with the
            // default, Steve with 12 kills gives "Steve has 12 kills".
            String desc = EmbedConfig.msg(plugin, "kills.desc", "%player% has %kills% kills")
                .replace("%player%", name)
                .replace("%kills%", String.valueOf(counts.kills));

            sender.sendMessage(plugin.getMessageManager().color("&#ffaa00" + desc));
            sendStatEmbed("kills", EmbedConfig.ORANGE(), desc);
        });
    }

    /* ── /death ─────────────────────────────────────────────────────────── */

    private void handleDeath(CommandSender sender, OfflinePlayer target, String name) {
        plugin.getScheduler().runAsync(() -> {
            var counts = plugin.getPlayerStatsManager().getCounts(target.getUniqueId());

            // Same as kills, using death.desc and the %deaths% placeholder.
            String desc = EmbedConfig.msg(plugin, "death.desc", "%player% has %deaths% deaths")
                .replace("%player%", name)
                .replace("%deaths%", String.valueOf(counts.deaths));

            sender.sendMessage(plugin.getMessageManager().color("&#e85050" + desc));
            sendStatEmbed("death", EmbedConfig.RED(), desc);
        });
    }

    /**
     * Returns quietly, in order, when Discord is not connected, the channel id is empty or equals
     * YOUR_CHANNEL_ID_HERE, or no channel matches; the section name selects the title key and the
     * footer passed to EmbedConfig.
     */
    private void sendStatEmbed(String section, Color color, String description) {
        DiscordManager discord = plugin.getDiscordManager();
        if (discord == null || discord.getJda() == null) return;

        String channelId = plugin.getConfig().getString("playerinfo.channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;

        TextChannel channel = findChannel(channelId);
        if (channel == null) return;

        String title = EmbedConfig.msg(plugin, section + ".title",
            "%server% | " + section);

        EmbedBuilder builder = EmbedConfig.withFooter(plugin, section, color, title)
                .setDescription(description);

        // Success is ignored and a failure is only logged with the section name.
        channel.sendMessageEmbeds(builder.build())
            .queue(s -> {},
                   e -> plugin.getLogger().warning("[StatsCommand] Failed to send "
                       + section + " embed: " + e.getMessage()));
    }

    /* ── /playerinfo ────────────────────────────────────────────────────── */

    private void handlePlayerInfo(CommandSender sender, OfflinePlayer target, String name) {
        plugin.getScheduler().runAsync(() -> {
            var counts = plugin.getPlayerStatsManager().getCounts(target.getUniqueId());

            // Money and playtime fall back to N/A when their hook is absent, and money also when
            // the economy reports itself unavailable.
            EconomyHook eco   = plugin.getEconomyHook();
            String moneyStr   = (eco != null && eco.isAvailable())
                ? EconomyHook.formatCompact(eco.getBalance(target)) : "N/A";
            String playtime   = plugin.getEssentialsHook() != null
                ? plugin.getEssentialsHook().getFormattedPlaytime(target) : "N/A";
            // Online state is read once so the chat colour and the status text agree.
            boolean online    = target.isOnline();
            String statusStr  = online
                ? EmbedConfig.msg(plugin, "playerinfo.status-online",  "Online")
                : EmbedConfig.msg(plugin, "playerinfo.status-offline", "Offline");

            /* In-game chat */
            StringBuilder sb = new StringBuilder();
            // Each line is coloured separately and all are joined with newlines into one chat
            // message.
            sb.append(plugin.getMessageManager().color("&#eb34c9&l" + name + " &7| Player Info\n"));
            sb.append(plugin.getMessageManager().color("&7Ign: &f" + name + "\n"));
            sb.append(plugin.getMessageManager().color("&7Death: &f" + counts.deaths + "\n"));
            sb.append(plugin.getMessageManager().color("&7Kills: &f" + counts.kills + "\n"));
            sb.append(plugin.getMessageManager().color("&7Money: &f" + moneyStr + "\n"));
            sb.append(plugin.getMessageManager().color("&7Playtime: &f" + playtime + "\n"));
            sb.append(plugin.getMessageManager().color("&7Status: "
                + (online ? "&a" : "&c") + statusStr));
            sender.sendMessage(sb.toString());

            /* Discord embed */
            DiscordManager discord = plugin.getDiscordManager();
            // Same gates as sendStatEmbed, repeated because this embed uses fields instead of a
            // description; returning here ends only the task, after the chat reply is sent.
            if (discord == null || discord.getJda() == null) return;

            String channelId = plugin.getConfig().getString("playerinfo.channel-id", "");
            if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;

            TextChannel channel = findChannel(channelId);
            if (channel == null) return;

            String title = EmbedConfig.msg(plugin, "playerinfo.title",
                "%server% | Player Info");

            EmbedBuilder embed = EmbedConfig
                .withFooter(plugin, "playerinfo", new Color(0xEB34C9), title);

            // Six inline fields, each label overridable in config, carry the same values as the
            // chat lines.
            embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-ign",      "Ign"),      name,                    true);
            embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-death",    "Death"),    String.valueOf(counts.deaths), true);
            embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-kills",    "Kills"),    String.valueOf(counts.kills),  true);
            embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-money",    "Money"),    moneyStr,                true);
            embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-playtime", "Playtime"), playtime,                true);
            embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-status",   "Status"),   statusStr,               true);

            // The thumbnail is an avatar image fetched by player name at size 100.
            embed.setThumbnail("https://mc-heads.net/avatar/" + name + "/100");

            channel.sendMessageEmbeds(embed.build())
                .queue(s -> {},
                       e -> plugin.getLogger().warning(
                           "[StatsCommand] Failed to send playerinfo embed: " + e.getMessage()));
        });
    }

    /**
     * Only reached after the caller has checked that the Discord manager is non-null.
     */
    private TextChannel findChannel(String channelId) {
        return plugin.getDiscordManager().getChannel(channelId);
    }

    /* ── Tab Complete ────────────────────────────────────────────────────── */

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                       @NotNull String label, @NotNull String[] args) {
        // Only the first argument completes, from online players' names matched
        // case-insensitively; offline names and the ign: form are not offered.
        if (args.length == 1) {
            List<String> names = Bukkit.getOnlinePlayers().stream()
                .map(Player::getName).collect(Collectors.toList());
            String prefix = args[0].toLowerCase();
            List<String> out = new ArrayList<>();
            for (String n : names) if (n.toLowerCase().startsWith(prefix)) out.add(n);
            return out;
        }
        return Collections.emptyList();
    }
}
