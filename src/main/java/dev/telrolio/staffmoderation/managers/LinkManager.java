package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Guild;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import dev.telrolio.staffmoderation.utils.GeoTimeUtil;

import java.awt.Color;
import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Manages Discord account linking (/link), role sync, rank-based nickname
 * formatting, link rewards (one-time, per Minecraft UUID) and unlink
 * (/unlink).
 * <p>
 * Link flow:
 * 1. Player runs /link in-game → receives an 8-char code
 * 2. Player runs /link code:<code> in Discord
 * 3. Bot verifies, links the two accounts, dispatches reward commands,
 * syncs rank nametag + roles, and logs the event in the link-log channel.
 * <p>
 * Unlink flow:
 * 1. /unlink is run (from Discord or in-game)
 * 2. Discord ID is removed from the link map, nick/roles are cleared,
 * and the MC player is notified
 * <p>
 * Rank sync:
 * - Minecraft: LuckPerms determines the primary group; the display name
 * (strip color codes) is used for the Discord nick and role.
 * - Discord nick: "{GroupDisplay} | {MCName}"
 * - Discord roles: the guild role named after the group display name is
 * assigned and other rank roles are removed.
 * <p>
 * Link rewards: dispatches the configured link-reward-commands the first
 * time a given Minecraft UUID links (tracked via DatabaseManager).
 * Unlinking / relinking the same account does not grant them again.
 * <p>
 * LuckPerms hook: re-syncs rank + Discord role whenever a user's permissions
 * are recalculated.
 */
public class LinkManager {

    private final StaffModeration plugin;

    // pending codes: code → mcPlayerName
    private final Map<String, String> pendingByCode = new ConcurrentHashMap<>();
    // linked accounts
    private final Map<String, UUID> discordToMc = new ConcurrentHashMap<>();
    /**
     * This is the reverse of discordToMc. Every link, load and unlink updates both maps together.
     */
    private final Map<UUID, String> mcToDiscord = new ConcurrentHashMap<>();

    // ── Link rewards (one-time per Minecraft UUID) ────────────────────────
    // Configure the commands run after a first-time link (and at first join if
    // the player linked while offline) in config.yml "link-reward-commands".
    // %player% is replaced with the player's in-game name. Each entry runs
    // exactly once per UUID; UUIDs that already claimed aren't re-eligible.
    private static final String REWARD_CRIMSON = "Crimson";
    private static final String REWARD_PRIME   = "Prime";

    /**
     * Commands run for a first-time Minecraft link reward, read from
     * config.yml "link-reward-commands". %player% is replaced with the
     * in-game name. Defaults give 1 Crimson + 1 Prime key.
     */
    private List<String> getLinkRewardCommands() {
        // The config file is re-read on every call, so edits to link-reward-commands apply without
        // a restart.
        File f = new File(plugin.getDataFolder(), "config.yml");
        List<String> cmds = java.util.Collections.emptyList();
        if (f.exists()) {
            cmds = YamlConfiguration.loadConfiguration(f).getStringList("link-reward-commands");
        }
        // A missing file, a missing key or an empty list all fall back to the two default key
        // commands.
        if (cmds == null || cmds.isEmpty()) {
            cmds = java.util.Arrays.asList(
                "excellentcrates key give %player% " + REWARD_CRIMSON + " 1",
                "excellentcrates key give %player% " + REWARD_PRIME   + " 1"
            );
        }
        return cmds;
    }

    /** Human-readable summary of the configured link rewards, derived from the commands. */
    public String describeLinkRewards() {
        List<String> parts = new ArrayList<>();
        for (String cmd : getLinkRewardCommands()) parts.add(describeOneRewardCommand(cmd));
        return String.join(", ", parts);
    }

    // Matches "<something> key give <player> <KeyId> <qty>" and
    // "givekey <player> <KeyId> <qty>".
    private static final Pattern KEY_CMD_PATTERN = Pattern.compile(
        "(?i)\\bkey\\s+give\\b.*?%player%\\s+(\\S+)\\s+(\\d+)" +
        "|(?i)\\bgivekey\\b\\s+%player%\\s+(\\S+)\\s+(\\d+)");
    // Matches "eco give %player% <amount>"
    private static final Pattern ECO_CMD_PATTERN = Pattern.compile(
        "(?i)\\beco\\s+give\\s+%player%\\s+(\\d+(?:\\.\\d+)?)");

    private String describeOneRewardCommand(String cmd) {
        Matcher m = KEY_CMD_PATTERN.matcher(cmd);
        if (m.find()) {
            String keyId = m.group(1) != null ? m.group(1) : m.group(3);
            String qty   = m.group(2) != null ? m.group(2) : m.group(4);
            return qty + "x " + keyId + " Key";
        }
        Matcher eco = ECO_CMD_PATTERN.matcher(cmd);
        if (eco.find()) return "$" + eco.group(1);
        // Fallback: show the command with %player% swapped for "player".
        return cmd.replace("%player%", "player").trim();
    }

    /** Runs every configured link-reward command for {@code mcName} from console. */
    private void dispatchLinkRewardCommands(String mcName) {
        for (String raw : getLinkRewardCommands()) {
            // Commands run as the console, with %player% replaced by the name captured when the
            // code was issued.
            String cmd = raw.replace("%player%", mcName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
    }

    // Alphanumeric chars for link codes
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * SecureRandom makes the codes unpredictable from earlier ones.
     */
    private static final Random RNG = new java.security.SecureRandom();
    /**
     * This set is consulted from runGlobal tasks and written from the same flow, so it is a
     * concurrent set.
     */
    private final Set<UUID> rewardedUuids = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // ── Result types ──────────────────────────────────────────────────────

    public static final class LinkResult {
        public enum Type { SUCCESS, ALREADY_LINKED, INVALID_CODE }

        public final Type   type;
        public final String message;
        public final boolean success;
        public final String playerName;

        private LinkResult(Type type, String message,
                            boolean success, String playerName) {
            this.type = type; this.message = message;
            this.success = success; this.playerName = playerName;
        }

        static LinkResult success(String mcName, String rewardText) {
            return new LinkResult(Type.SUCCESS,
                "Your Minecraft account **" + mcName + "** has been successfully linked.\n" +
                "Reward dispatched: **" + rewardText + "**.",
                true, mcName);
        }
        static LinkResult alreadyLinked() {
            return new LinkResult(Type.ALREADY_LINKED,
                "Your Discord account is already linked to a Minecraft account.",
                false, null);
        }
        static LinkResult invalidCode() {
            return new LinkResult(Type.INVALID_CODE,
                "The code you entered is invalid or has expired.\n" +
                "Run `/link` in-game to generate a new code.",
                false, null);
        }
    }

    public static final class UnlinkResult {
        public enum Type { SUCCESS, NOT_LINKED }

        public final Type   type;
        public final String message;
        public final boolean success;
        public final String playerName;

        private UnlinkResult(Type type, String message,
                              boolean success, String playerName) {
            this.type = type; this.message = message;
            this.success = success; this.playerName = playerName;
        }

        static UnlinkResult success(String mcName) {
            return new UnlinkResult(Type.SUCCESS,
                "Your Minecraft account **" + mcName + "** has been successfully unlinked.",
                true, mcName);
        }
        static UnlinkResult notLinked() {
            return new UnlinkResult(Type.NOT_LINKED,
                "Your Discord account is not linked to any Minecraft account.",
                false, null);
        }
    }

    public static final class SyncResult {
        public final boolean success;
        public final String  groupDisplay;
        public final String  nickname;
        public final String  errorMessage;

        private SyncResult(boolean success, String groupDisplay,
                            String nickname, String errorMessage) {
            this.success      = success;
            this.groupDisplay = groupDisplay;
            this.nickname     = nickname;
            this.errorMessage = errorMessage;
        }

        public static SyncResult ok(String group, String nick) {
            return new SyncResult(true, group, nick, null);
        }
        public static SyncResult fail(String error) {
            return new SyncResult(false, null, null, error);
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────

    /** Builds the rewards-got field for the link log: the rewards, or a note when already claimed. */
    private String[] buildRewardField(boolean rewarded) {
        // The value reports the configured rewards only when this link actually granted them.
        return new String[]{"Rewards Got", rewarded ? describeLinkRewards() : "None (already claimed)"};
    }

    public LinkManager(StaffModeration plugin) {
        this.plugin = plugin;
        // The order matters. Links and rewarded UUIDs are loaded before the LuckPerms hook is
        // registered, so recalculation events already find mcToDiscord populated.
        loadData();
        loadRewardData();
        registerLuckPermsHook();
        // A link redeemed while its player was offline is stored as rewarded only once the reward
        // is delivered, so a reward still owed from before a restart is delivered at the next join.
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent e) {
                UUID uuid = e.getPlayer().getUniqueId();
                if (!mcToDiscord.containsKey(uuid) || hasReceivedLinkReward(uuid)) return;
                markLinkRewarded(uuid);
                e.getPlayer().sendMessage(plugin.getMessageManager().color(
                    "&8&m                                        \n" +
                    "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
                    "&7Your Minecraft account is linked to Discord.\n" +
                    "&7Reward&8: &f" + describeLinkRewards() + "\n" +
                    "&8&m                                        "));
                dispatchLinkRewardCommands(e.getPlayer().getName());
            }
        }, plugin);
    }

    // ── Linked account persistence ────────────────────────────────────────
    // Stored via DatabaseManager.

    private void loadData() {
        // The legacy YAML is copied into the database first so its rows are included in the load
        // below. The file is deleted afterwards, so the migration only runs while the file exists.
        migrateLegacyLinksYml();
        Map<String, String> rows = plugin.getDatabaseManager().loadAccountLinks();
        // Rows whose value is not a valid UUID are skipped silently. Each kept row is written to
        // both maps, which must stay exact inverses of each other.
        for (Map.Entry<String, String> e : rows.entrySet()) {
            try {
                UUID mc = UUID.fromString(e.getValue());
                discordToMc.put(e.getKey(), mc);
                mcToDiscord.put(mc, e.getKey());
            } catch (IllegalArgumentException ignored) {}
        }
        plugin.getLogger().info("[LinkManager] Loaded " + discordToMc.size() + " linked accounts.");
    }

    private void migrateLegacyLinksYml() {
        File f = new File(plugin.getDataFolder(), "data/links.yml");
        if (!f.exists()) return;
        try {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
            for (String disc : cfg.getKeys(false)) {
                String mc = cfg.getString(disc);
                if (mc != null) plugin.getDatabaseManager().saveAccountLink(disc, mc);
            }
            f.delete();
        } catch (Exception e) {
            plugin.getLogger().warning("[LinkManager] Could not migrate legacy links.yml: " + e.getMessage());
        }
    }

    // Writes the discord↔mc link on a background thread, or inline when the
    // plugin is already disabled.
    private void saveLink(String discordId, UUID mcUuid) {
        // Once the plugin is disabled, async scheduling is no longer used, so the write runs on
        // the calling thread instead.
        Runnable task = () -> plugin.getDatabaseManager().saveAccountLink(discordId, mcUuid.toString());
        if (!plugin.isEnabled()) {
            task.run();
        } else {
            plugin.getScheduler().runAsync(task);
        }
    }

    // Pull the configured server name for use in embed/player-facing copy.
    private String serverName() { return plugin.getServerName(); }

    // ── Link-reward persistence (one reward per Minecraft UUID) ──────────
    // Stored via DatabaseManager so the one-time-per-UUID guarantee is kept.

    private void loadRewardData() {
        migrateLegacyRewardsYml();
        for (String r : plugin.getDatabaseManager().loadLinkRewardedUuids()) {
            try { rewardedUuids.add(UUID.fromString(r)); }
            catch (IllegalArgumentException ignored) {}
        }
        plugin.getLogger().info("[LinkManager] Loaded " + rewardedUuids.size() + " rewarded UUIDs.");
    }

    private void migrateLegacyRewardsYml() {
        File f = new File(plugin.getDataFolder(), "data/link_rewards.yml");
        if (!f.exists()) return;
        try {
            for (String u : YamlConfiguration.loadConfiguration(f).getKeys(false)) {
                plugin.getDatabaseManager().addLinkRewardedUuid(u);
            }
            f.delete();
        } catch (Exception e) {
            plugin.getLogger().warning("[LinkManager] Could not migrate legacy link_rewards.yml: " + e.getMessage());
        }
    }

    public boolean hasReceivedLinkReward(UUID uuid) {
        return rewardedUuids.contains(uuid);
    }

    private void markLinkRewarded(UUID uuid) {
        // The in-memory set is updated before the database write is queued. A later
        // hasReceivedLinkReward check therefore sees the claim even if the async write has not
        // landed.
        rewardedUuids.add(uuid);
        // Persisted off the main thread, like saveLink() above.
        Runnable task = () -> plugin.getDatabaseManager().addLinkRewardedUuid(uuid.toString());
        if (!plugin.isEnabled()) {
            task.run();
        } else {
            plugin.getScheduler().runAsync(task);
        }
    }

    // ── LuckPerms integration ─────────────────────────────────────────────

    private void registerLuckPermsHook() {
        // LuckPermsProvider.get() throws when LuckPerms is not loaded, so its presence is checked
        // first.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
            plugin.getLogger().info("[LinkManager] LuckPerms not found — rank sync disabled.");
            return;
        }
        try {
            LuckPerms lp = LuckPermsProvider.get();
            lp.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, event -> {
                UUID uuid = event.getUser().getUniqueId();
                String discordId = mcToDiscord.get(uuid);
                if (discordId == null) return;
                // The 5-tick delay and async run let LuckPerms finish recalculating. Running off
                // the main thread also lets getPrimaryGroupDisplayName load an uncached user
                // instead of falling back to "Member".
                plugin.getScheduler().runAsyncLater(() -> syncRankToDiscord(uuid, discordId, null), 5L);
            });
            plugin.getLogger().info("[LinkManager] LuckPerms rank-sync hook registered.");
        } catch (Exception e) {
            plugin.getLogger().warning("[LinkManager] LuckPerms hook failed: " + e.getMessage());
        }
    }

    // ── Player initiates link from in-game ───────────────────────────────

    public void initiateLinkFromGame(Player player) {
        UUID uuid = player.getUniqueId();
        // An already-linked UUID never gets a code, so one Minecraft account maps to at most one
        // Discord ID through this path.
        if (mcToDiscord.containsKey(uuid)) {
            player.sendMessage(plugin.getMessageManager().color(
                "&8&m                                        \n" +
                "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
                "&cYour Minecraft account is already linked to Discord.\n" +
                "&8&m                                        "));
            return;
        }
        DiscordManager dm = plugin.getDiscordManager();
        if (dm == null || dm.getJda() == null) {
            player.sendMessage(plugin.getMessageManager().color(
                "&#34e8eb&l" + serverName() + " &8| &cThe Discord bot is not connected. Contact an administrator."));
            return;
        }
        String code = generateCode();
        // Every /link issues a fresh code and revokes the player's earlier one, so two Discord
        // users cannot redeem two codes for the same Minecraft account.
        pendingByCode.values().remove(player.getName());
        pendingByCode.put(code, player.getName());
        player.sendMessage(plugin.getMessageManager().color(
            "&8&m                                        \n" +
            "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
            "&7Use the following command in Discord&8:\n" +
            "&f  /link code:" + code + "\n" +
            "&8This code expires in &75 minutes&8.\n" +
            "&8&m                                        "));
        // The delay is 20 × 60 × 5 = 6000 ticks, which matches the 5 minutes in the message at 20
        // ticks per second. The expiry notice is sent only if the code was still pending, meaning
        // it was not redeemed.
        plugin.getScheduler().runAsyncLater(() -> {
            if (pendingByCode.remove(code) != null) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) p.sendMessage(plugin.getMessageManager().color(
                    "&#34e8eb&l" + serverName() + " &8| &cYour link code expired. Run /link again."));
            }
        }, 20L * 60 * 5);
    }

    // ── Discord user redeems code ────────────────────────────────────────

    public LinkResult handleDiscordLink(String discordId, String code) {
        // This is checked before the code is consumed, so an already-linked Discord user does not
        // burn a valid code.
        if (discordToMc.containsKey(discordId)) return LinkResult.alreadyLinked();
        // Removing the code is the claim itself. With concurrent redemptions of the same code,
        // ConcurrentHashMap hands the name to only one caller, and every other caller gets
        // invalidCode. Codes are stored upper-case, so input is matched case-insensitively.
        String mcName = pendingByCode.remove(code.toUpperCase());
        if (mcName == null) return LinkResult.invalidCode();

        final String mcNameFinal    = mcName;
        final String upperCodeFinal = code.toUpperCase();
        plugin.getScheduler().runGlobal(() -> {
            Player p = Bukkit.getPlayer(mcNameFinal);
            // The pending entry holds only the name, so an offline player is resolved by name at
            // redemption time.
            UUID uuid = p != null ? p.getUniqueId() : Bukkit.getOfflinePlayer(mcNameFinal).getUniqueId();
            discordToMc.put(discordId, uuid);
            mcToDiscord.put(uuid, discordId);
            saveLink(discordId, uuid);

            // Link rewards are one-time per Minecraft UUID — only the first link ever grants them;
            // unlinking / relinking the same account does not.
            boolean rewardEligible = !hasReceivedLinkReward(uuid);

            if (p != null) {
                if (rewardEligible) {
                    p.sendMessage(plugin.getMessageManager().color(
                        "&8&m                                        \n" +
                        "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
                        "&7Your Minecraft account has been linked to Discord.\n" +
                        "&7Reward&8: &f" + describeLinkRewards() + "\n" +
                        "&8&m                                        "));
                    dispatchLinkRewardCommands(mcNameFinal);
                    // In the online branch the UUID is marked after the commands are dispatched.
                    // Both happen inside the same runGlobal task.
                    markLinkRewarded(uuid);
                } else {
                    p.sendMessage(plugin.getMessageManager().color(
                        "&8&m                                        \n" +
                        "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
                        "&7Your Minecraft account has been linked to Discord.\n" +
                        "&8Link rewards are only granted on first-time link.\n" +
                        "&8&m                                        "));
                }
            } else if (rewardEligible) {
                // Player is offline — register a one-time join listener to deliver the reward.
                // Claim the reward in memory at queue time so duplicate links can't double-stack;
                // it is stored at delivery, so after a restart the constructor's listener delivers it.
                rewardedUuids.add(uuid);
                plugin.getServer().getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void onJoin(PlayerJoinEvent e) {
                        // The listener receives every join on the server. It acts only on the
                        // linked UUID and unregisters itself on that first matching join, so the
                        // reward is dispatched once.
                        if (!e.getPlayer().getUniqueId().equals(uuid)) return;
                        HandlerList.unregisterAll(this);
                        markLinkRewarded(uuid);
                        e.getPlayer().sendMessage(plugin.getMessageManager().color(
                            "&8&m                                        \n" +
                            "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
                            "&7Your Minecraft account is linked to Discord.\n" +
                            "&7Reward&8: &f" + describeLinkRewards() + "\n" +
                            "&8&m                                        "));
                        dispatchLinkRewardCommands(mcNameFinal);
                    }
                }, plugin);
            }
            plugin.getScheduler().runAsync(() -> {
                syncRankToDiscord(uuid, discordId, null);
                sendLinkLogEmbed(discordId, mcNameFinal, true, upperCodeFinal, buildRewardField(rewardEligible), uuid);
            });
        });
        // This returns before the runGlobal task has run. The link maps, the reward decision and
        // the log embed all happen afterwards, so the caller cannot rely on them being done yet.
        return LinkResult.success(mcName, describeLinkRewards());
    }

    // ── Rank sync ─────────────────────────────────────────────────────────

    public void syncRankToDiscord(UUID mcUuid, String discordId, Consumer<SyncResult> callback) {
        DiscordManager dm = plugin.getDiscordManager();
        if (dm == null || dm.getJda() == null) {
            if (callback != null) callback.accept(SyncResult.fail("Discord bot is not connected."));
            return;
        }
        String rankDisplay = getPrimaryGroupDisplayName(mcUuid);
        String mcName      = getMcName(mcUuid);
        if (mcName == null) {
            if (callback != null) callback.accept(SyncResult.fail("Could not resolve Minecraft username."));
            return;
        }
        // For example, display "Admin" and name "Steve" give "Admin | Steve".
        String nickname = rankDisplay + " | " + mcName;

        // A member lookup is queued per guild the bot is in, so the callback can fire once per
        // guild, or not at all when there are no guilds.
        for (Guild guild : dm.getJda().getGuilds()) {
            // retrieveMemberById fetches live member data from Discord.
            guild.retrieveMemberById(discordId).queue(freshMember -> {
                if (freshMember == null) {
                    plugin.getLogger().warning("[LinkManager] Member " + discordId + " not found in guild.");
                    if (callback != null) callback.accept(SyncResult.fail("User is not in the Discord server."));
                    return;
                }

                guild.modifyNickname(freshMember, nickname).queue(
                    ok  -> plugin.getLogger().info("[LinkManager] Nickname set: " + nickname),
                    err -> plugin.getLogger().warning("[LinkManager] Nickname set failed for " + mcName + ": "
                        + err.getMessage() + " (If this user is the server owner, Discord blocks bot nick changes.)")
                );

                // The nickname request has already been queued at this point, whether or not a
                // matching role exists.
                boolean roleAssigned = syncDiscordRole(guild, freshMember, rankDisplay, dm.getDiscordConfig());
                if (callback != null) {
                    if (roleAssigned) callback.accept(SyncResult.ok(rankDisplay, nickname));
                    else callback.accept(SyncResult.fail("Role '" + rankDisplay + "' not found in discord.yml rank-roles. Verify the key matches your LuckPerms group display name."));
                }
            }, err -> {
                plugin.getLogger().warning("[LinkManager] Member lookup failed for " + discordId + ": " + err.getMessage());
                if (callback != null) callback.accept(SyncResult.fail("Discord member lookup failed: " + err.getMessage()));
            });
        }
    }

    public void syncByMinecraft(UUID mcUuid, Consumer<SyncResult> callback) {
        String discordId = mcToDiscord.get(mcUuid);
        if (discordId == null) {
            if (callback != null) callback.accept(SyncResult.fail("Player is not linked to Discord."));
            return;
        }
        // The sync runs async for the same reason. On the main thread, an uncached LuckPerms user
        // would yield the "Member" fallback.
        plugin.getScheduler().runAsync(() -> syncRankToDiscord(mcUuid, discordId, callback));
    }

    public void syncByMinecraft(UUID mcUuid) { syncByMinecraft(mcUuid, null); }

    public void handleDiscordRoleAssign(String discordId, String addedRoleId) {
        UUID mcUuid = discordToMc.get(discordId);
        if (mcUuid == null) return;
        DiscordManager dm = plugin.getDiscordManager();
        if (dm == null) return;
        // Without LuckPerms there are no groups to assign, so the role change is dropped.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) return; // silently ignore

        String roleName = null;
        if (dm.getJda() != null) {
            // The role ID is resolved in the first guild that knows it.
            for (Guild guild : dm.getJda().getGuilds()) {
                Role r = guild.getRoleById(addedRoleId);
                if (r != null) { roleName = r.getName(); break; }
            }
        }
        if (roleName == null) return; // silently ignore if role not found

        final UUID   finalUuid     = mcUuid;
        try {
            LuckPerms lp = LuckPermsProvider.get();
            String lpGroup = resolveLpGroupByDisplay(lp, roleName);
            if (lpGroup == null) { plugin.getLogger().warning("[LinkManager] Discord→MC sync: no LuckPerms group for display '" + roleName + "'"); return; }

            // Every inheritance node for other loaded groups is cleared before the target group is
            // added and made primary. Groups that LuckPerms has not loaded are left untouched.
            lp.getUserManager().loadUser(finalUuid).thenAcceptAsync(user -> {
                if (user == null) return;
                for (Group g : lp.getGroupManager().getLoadedGroups()) {
                    String gName = g.getName();
                    // The target group is skipped so its existing node is not cleared before it is
                    // re-added.
                    if (gName.equalsIgnoreCase(lpGroup)) continue;
                    user.data().clear(n -> n instanceof InheritanceNode parentNode
                        && parentNode.getGroupName().equalsIgnoreCase(gName));
                }
                user.data().add(InheritanceNode.builder(lpGroup).build());
                user.setPrimaryGroup(lpGroup);
                lp.getUserManager().saveUser(user);
                plugin.getLogger().info("[LinkManager] Discord→MC: set " + getMcName(finalUuid) + " → " + lpGroup);
            });
        } catch (Exception e) {
            plugin.getLogger().warning("[LinkManager] Discord→MC LP update failed: " + e.getMessage());
        }
    }

    // ── Discord role assignment ────────────────────────────────────────────

    private boolean syncDiscordRole(Guild guild, Member member,
                                     String rankDisplay,
                                     FileConfiguration cfg) {
        // Find the target Discord role by the display name of the LP group
        Role targetRole = null;
        // The match is case-insensitive, and the first role in guild order wins.
        for (Role r : guild.getRoles()) {
            if (r.getName().equalsIgnoreCase(rankDisplay)) {
                targetRole = r;
                break;
            }
        }
        if (targetRole == null) {
            plugin.getLogger().warning("[LinkManager] Auto role sync: no Discord role named '"
                + rankDisplay + "' found in guild '" + guild.getName()
                + "'. Create a role with that exact name in Discord.");
            return false;
        }

        // Build the set of all LP group display names (lower-case) from LuckPerms
        // so we can identify which Discord roles are rank roles and clean up
        // stale ones when a user changes rank.
        Set<String> allLpRankNamesLower = new java.util.HashSet<>();
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                for (net.luckperms.api.model.group.Group g
                        : LuckPermsProvider.get().getGroupManager().getLoadedGroups()) {
                    String display = g.getDisplayName();
                    // The name is built the same way as getPrimaryGroupDisplayName: the stripped
                    // display name, or the capitalised group name. It is lower-cased so it
                    // compares with role names case-insensitively.
                    allLpRankNamesLower.add(
                        (display != null && !display.isBlank()
                            ? stripColorCodes(display) : capitalize(g.getName()))
                        .toLowerCase()
                    );
                }
            } catch (Exception ignored) {}
        }

        // Remove ALL Discord roles whose name matches any LP group display name
        // (except the one we're about to assign) in one modifyMemberRoles call.
        Role finalTarget = targetRole;
        List<Role> rolesToRemove = new ArrayList<>();
        for (Role r : member.getRoles()) {
            // The target is excluded so the same role is never both added and removed.
            if (r.equals(finalTarget)) continue;
            if (allLpRankNamesLower.contains(r.getName().toLowerCase())) {
                rolesToRemove.add(r);
            }
        }
        if (!rolesToRemove.isEmpty()) {
            // A single request both adds the target role and removes the stale rank roles.
            guild.modifyMemberRoles(member, List.of(finalTarget), rolesToRemove).queue(
                ok -> plugin.getLogger().info("[LinkManager] Roles updated for "
                    + member.getEffectiveName() + ": +" + finalTarget.getName()
                    + " -" + rolesToRemove.size() + " stale"),
                err -> plugin.getLogger().warning("[LinkManager] Role modify failed: " + err.getMessage())
            );
        } else if (!member.getRoles().contains(finalTarget)) {
            guild.addRoleToMember(member, finalTarget).queue(
                ok -> plugin.getLogger().info("[LinkManager] Role assigned: "
                    + member.getEffectiveName() + " → " + finalTarget.getName()),
                err -> plugin.getLogger().warning("[LinkManager] Add role failed: " + err.getMessage())
            );
        } else {
            plugin.getLogger().info("[LinkManager] Role already correct for "
                + member.getEffectiveName() + " (" + finalTarget.getName() + ")");
        }
        // This returns true as soon as the target role exists. Failures of the queued role
        // requests are only logged.
        return true;
    }

    // ── LuckPerms helpers ─────────────────────────────────────────────────

    public String getPrimaryGroupDisplayName(UUID mcUuid) {
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) return "Member";
        try {
            LuckPerms lp = LuckPermsProvider.get();

            // Try the in-memory cache first.
            User user = lp.getUserManager().getUser(mcUuid);
            // join() blocks until LuckPerms loads the user. The primary-thread check keeps that
            // wait off the server thread, at the cost of reporting "Member" there.
            if (user == null) {
                // Not cached: on the main thread return the fallback rather than
                // block; otherwise load the user and wait for it.
                if (Bukkit.isPrimaryThread()) {
                    return "Member";
                }
                user = lp.getUserManager().loadUser(mcUuid).join();
                if (user == null) return "Member";
            }

            String groupName = user.getPrimaryGroup();
            Group  group     = lp.getGroupManager().getGroup(groupName);
            // When the primary group is not loaded, the internal name is capitalised, so "admin"
            // becomes "Admin".
            if (group == null) return capitalize(groupName);
            String display = group.getDisplayName();
            return (display != null && !display.isBlank())
                ? stripColorCodes(display) : capitalize(groupName);
        } catch (Exception e) {
            plugin.getLogger().warning("[LinkManager] LuckPerms lookup failed: " + e.getMessage());
            return "Member";
        }
    }

    private String resolveLpGroupByDisplay(LuckPerms lp, String displayName) {
        for (Group g : lp.getGroupManager().getLoadedGroups()) {
            String d = g.getDisplayName();
            // For each group the display name is tried before the internal name. The first loaded
            // group that matches either one wins.
            if (d != null && stripColorCodes(d).equalsIgnoreCase(displayName)) return g.getName();
            if (g.getName().equalsIgnoreCase(displayName)) return g.getName();
        }
        return null;
    }

    private String stripColorCodes(String input) {
        if (input == null) return "";
        // Hex codes are removed first. For example, "&#34e8eb&lAdmin" becomes "Admin". Both & and
        // § legacy forms are stripped.
        return input
            .replaceAll("&#[0-9a-fA-F]{6}", "")
            .replaceAll("&[0-9a-fA-Fk-orK-OR]", "")
            .replaceAll("§[0-9a-fA-Fk-orK-OR]", "")
            .trim();
    }

    private String capitalize(String s) {
        // Null and empty strings are returned unchanged.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String getMcName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        // A player who never joined resolves to null, which makes rank sync fail with "Could not
        // resolve Minecraft username."
        return offline.hasPlayedBefore() ? offline.getName() : null;
    }

    private String generateCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(CODE_CHARS.charAt(RNG.nextInt(CODE_CHARS.length())));
        return sb.toString();
    }

    // ── Unlink ────────────────────────────────────────────────────────────

    public UnlinkResult handleDiscordUnlink(String discordId) {
        // Removing from discordToMc is the "is linked" test. Of two concurrent unlinks for the
        // same ID, only one gets a UUID and goes on to clear the reverse map, the row, the roles
        // and the nickname.
        UUID mcUuid = discordToMc.remove(discordId);
        if (mcUuid == null) return UnlinkResult.notLinked();

        // The name is resolved before the maps change. It is null for an offline player who never
        // joined, and is shown as "Unknown" below.
        String mcName = getMcName(mcUuid);
        mcToDiscord.remove(mcUuid);
        // Remove the DB row off the main thread, or inline when the plugin is disabled.
        Runnable task = () -> plugin.getDatabaseManager().deleteAccountLink(discordId);
        if (!plugin.isEnabled()) {
            task.run();
        } else {
            plugin.getScheduler().runAsync(task);
        }

        plugin.getScheduler().runAsync(() -> {
            DiscordManager dm = plugin.getDiscordManager();
            if (dm == null || dm.getJda() == null) return;
            for (Guild guild : dm.getJda().getGuilds()) {
                // retrieveMemberById fetches live member data before clearing nick and roles.
                guild.retrieveMemberById(discordId).queue(freshMember -> {
                    if (freshMember == null) return;
                    // A null nickname resets the member to their account name. Any failure is
                    // ignored.
                    guild.modifyNickname(freshMember, null).queue(ok -> {}, err -> {});

                    // Collect all LP group display names (lower-case) for comparison
                    List<Role> rolesToRemove = new ArrayList<>();
                    if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
                        try {
                            LuckPerms lp = LuckPermsProvider.get();
                            java.util.Set<String> lpDisplayNames = new java.util.HashSet<>();
                            for (Group g : lp.getGroupManager().getLoadedGroups()) {
                                String d = g.getDisplayName();
                                // The raw group name is used here without capitalize. Because the
                                // result is lower-cased, it matches the set built in
                                // syncDiscordRole.
                                lpDisplayNames.add(
                                    (d != null && !d.isBlank()
                                        ? stripColorCodes(d) : g.getName()).toLowerCase()
                                );
                            }
                            for (Role r : freshMember.getRoles()) {
                                if (lpDisplayNames.contains(r.getName().toLowerCase())) {
                                    rolesToRemove.add(r);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    if (!rolesToRemove.isEmpty()) {
                        guild.modifyMemberRoles(freshMember, List.of(), rolesToRemove).queue(
                            ok -> {}, err -> {});
                    }
                }, err -> {}); // member not in guild → silently skip
            }
        });

        // The message is queued on the player's own scheduler, and isOnline is re-checked because
        // the player may leave before the task runs.
        Player online = Bukkit.getPlayer(mcUuid);
        if (online != null) {
            plugin.getScheduler().runAtEntity(online, () -> {
                if (online.isOnline()) {
                    online.sendMessage(plugin.getMessageManager().color(
                        "&8&m                                        \n" +
                        "&#34e8eb&l" + serverName() + " &8| &7Account Linking\n" +
                        "&cYour Minecraft account has been unlinked from Discord.\n" +
                        "&8&m                                        "));
                }
            });
        }

        sendLinkLogEmbed(discordId, mcName != null ? mcName : "Unknown", false, null, null, mcUuid);
        return UnlinkResult.success(mcName != null ? mcName : "Unknown");
    }

    public UnlinkResult handleMinecraftUnlink(UUID mcUuid) {
        // This delegates to the Discord path, so both unlink directions share one cleanup and one
        // log entry.
        String discordId = mcToDiscord.get(mcUuid);
        if (discordId == null) return UnlinkResult.notLinked();
        return handleDiscordUnlink(discordId);
    }

    // ── Link log embed ────────────────────────────────────────────────────

    /**
     * Sends a link/unlink embed to the configured link-log channel.
     * {@code mcUuid} is optional — when supplied, the player's IP is used
     * to localize the "Time" line. Pass null for callers that don't have a
     * UUID handy. {@code extraField} is an optional {name, value} pair
     * appended after the standard fields.
     */
    public void sendLinkLogEmbed(String discordId, String mcName,
                                  Boolean linked, String code,
                                  String[] extraField, UUID mcUuid) {
        DiscordManager dm = plugin.getDiscordManager();
        if (dm == null || dm.getJda() == null) return;
        FileConfiguration cfg = dm.getDiscordConfig();
        String channelId = cfg.getString("link-log-channel-id", "");
        // A blank ID, or one still starting with the "YOUR_" placeholder, turns link logging off.
        if (channelId.isBlank() || channelId.startsWith("YOUR_")) return;

        // The address is read here, before the async hop, and only for an online player. Otherwise
        // ip stays null.
        Player online = mcUuid != null ? Bukkit.getPlayer(mcUuid) : null;
        final String ip = (online != null && online.getAddress() != null)
            ? online.getAddress().getAddress().getHostAddress() : null;

        plugin.getScheduler().runAsync(() -> {
            TextChannel channel = null;
            for (Guild g : dm.getJda().getGuilds()) {
                channel = g.getTextChannelById(channelId);
                if (channel != null) break;
            }
            if (channel == null) {
                plugin.getLogger().warning("[LinkManager] link-log-channel-id not found: " + channelId);
                return;
            }

            // linked == null means "daily reward" caller — picks its own footer key + status copy
            String footerKey = linked == null ? "daily-reward" : linked ? "link" : "unlink";
            Color statusColor = linked == null ? EmbedConfig.CYAN()
                              : linked ? EmbedConfig.GREEN() : EmbedConfig.RED();
            EmbedBuilder embed = EmbedConfig.withFooter(plugin, footerKey, statusColor,
                linked == null ? plugin.getServerName() + " | Daily Reward"
                               : plugin.getServerName() + " | Link Status");

            String statusLabel;
            if      (linked == null) statusLabel = EmbedConfig.msg(plugin, "daily-reward.status-claimed", "Claimed");
            else if (linked)         statusLabel = EmbedConfig.msg(plugin, "link.status-linked",   "Linked");
            else                     statusLabel = EmbedConfig.msg(plugin, "link.status-unlinked", "Unlinked");

            embed.addField(EmbedConfig.msg(plugin, "link.field-status", "Status"),         statusLabel,                          true);
            embed.addField(EmbedConfig.msg(plugin, "link.field-discord","Discord User"),   "<@" + discordId + ">",               true);
            embed.addField(EmbedConfig.msg(plugin, "link.field-ign",    "In Game Name"),  mcName,                                true);
            String timeStr = GeoTimeUtil.formatNowForIp(plugin, ip, DateTimeFormatter.ofPattern("MMM d h:mma"));
            embed.addField(EmbedConfig.msg(plugin, "link.field-time",   "Time"),          timeStr,                              true);
            if (code != null && !code.isBlank()) {
                embed.addField(EmbedConfig.msg(plugin, "link.field-code",   "Code"),      code,                                 true);
            }
            // The extra field is added only when it is exactly a {name, value} pair.
            if (extraField != null && extraField.length == 2) {
                embed.addField(extraField[0], extraField[1], true);
            }

            channel.sendMessageEmbeds(embed.build()).queue(
                ok  -> {},
                err -> plugin.getLogger().warning("[LinkManager] Could not send link log embed: " + err.getMessage())
            );
        });
    }

    /** Convenience overload without a player UUID — IP-derived timezone won't apply. */
    public void sendLinkLogEmbed(String discordId, String mcName,
                                  Boolean linked, String code,
                                  String[] extraField) {
        sendLinkLogEmbed(discordId, mcName, linked, code, extraField, null);
    }

    // ── Query helpers ─────────────────────────────────────────────────────

    public boolean isLinked(UUID mcUuid)               { return mcToDiscord.containsKey(mcUuid); }
    public boolean isLinkedByDiscord(String discordId) { return discordToMc.containsKey(discordId); }
    public String  getDiscordId(UUID mcUuid)           { return mcToDiscord.get(mcUuid); }
    public UUID    getMcUuid(String discordId)          { return discordToMc.get(discordId); }
}
