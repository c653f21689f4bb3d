package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.JDABuilder;
import dev.telrolio.staffmoderation.libs.jda.api.OnlineStatus;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Guild;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.OptionType;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.build.Commands;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.build.SubcommandData;
import dev.telrolio.staffmoderation.libs.jda.api.requests.GatewayIntent;
import dev.telrolio.staffmoderation.libs.jda.api.requests.restaction.CommandListUpdateAction;
import dev.telrolio.staffmoderation.libs.jda.api.utils.ChunkingFilter;
import dev.telrolio.staffmoderation.libs.jda.api.utils.MemberCachePolicy;
import dev.telrolio.staffmoderation.libs.jda.api.utils.cache.CacheFlag;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;
import dev.telrolio.staffmoderation.utils.WebhookUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Connects the plugin to Discord through JDA and receives its events as a listener. It registers
 * the slash commands and keeps the automod settings. It also holds the chat-code and
 * balance-leaderboard state. reload() discards the bot and builds a new one from discord.yml.
 */
public class DiscordManager extends ListenerAdapter {

    private final StaffModeration plugin;
    private JDA jda;
    private SchedulerAdapter.SchedulerTask statusTask;


    private SchedulerAdapter.SchedulerTask chatCodeTask;

    /**
     * One daemon thread, so a pending keep-alive never holds the JVM open at shutdown. reload()
     * does not stop it. After shutdownTypingExecutor() it cannot accept new work.
     */
    private final ScheduledExecutorService typingExecutor =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StaffModeration-TypingKeepAlive");
            t.setDaemon(true);
            return t;
        });

    private FileConfiguration discordConfig;

    /**
     * 55 symbols: 24 upper-case, 23 lower-case and the digits 2 to 9. Look-alike characters (I, O,
     * i, l, o, 0, 1) are left out.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private String activeChatCode = null;
    private boolean chatCodeActive = false;


    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private final Map<String, String> winners = new LinkedHashMap<>();


    /**
     * Concurrent set, so it can be read and written from JDA event threads without extra locking.
     */
    private final Set<String> answeredIgNs = ConcurrentHashMap.newKeySet();


    private static final int MAX_WINNERS = 10;


    private SchedulerAdapter.SchedulerTask chatCodeEndTask;


    private String chatCodeMessageId = null;
    private String chatCodeChannelId = null;


    /**
     * KEY_TYPES and KEY_WEIGHTS line up by index and must keep the same length. The weights sum to
     * 145.
     */
    private static final String[] KEY_TYPES  = {"Common", "Crimson", "Amethyst", "Prime"};
    private static final int[]    KEY_WEIGHTS = {70, 40, 25, 10};


    /**
     * MONEY_OPTIONS and MONEY_WEIGHTS line up by index and must keep the same length. The weights
     * sum to 230.
     */
    private static final int[] MONEY_OPTIONS = {10_000, 25_000, 50_000, 100_000, 200_000, 300_000};
    private static final int[] MONEY_WEIGHTS = {70, 60, 50, 30, 15, 5};


    private List<Pattern> autoModPatterns = new ArrayList<>();


    private final Map<String, Integer> autoModWarnings = new ConcurrentHashMap<>();


    /**
     * Filled from automod.exempt-role-ids as raw ID strings.
     */
    private final Set<String> autoModExemptRoles = new HashSet<>();

    private boolean autoModEnabled = false;
    private int autoModTimeoutMinutes = 5;

    private final Map<String, BaltopSnapshot> baltopCache = new ConcurrentHashMap<>();
    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    private static final long BALTOP_CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(30L);

    // Cached balance leaderboard entries that expire after BALTOP_CACHE_TTL_MS.
    private static final class BaltopSnapshot {
        final List<Map.Entry<OfflinePlayer, Double>> entries;
        final long expiresAt;

        BaltopSnapshot(List<Map.Entry<OfflinePlayer, Double>> entries) {
            this.entries = entries;
            this.expiresAt = System.currentTimeMillis() + BALTOP_CACHE_TTL_MS;
        }

        /**
         * Strictly greater, so a snapshot still counts as fresh at the exact expiry millisecond.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    public DiscordManager(StaffModeration plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Cancels the recurring tasks first, so the old ones and the new ones never run side by side.
     * The new bot is only started once the old one has stopped.
     */
    public void reload() {
        if (statusTask != null) statusTask.cancel();
        if (chatCodeTask != null) chatCodeTask.cancel();
        if (jda != null) {

            // Cleared before the async shutdown, so getJda() returns null while the old instance
            // is closing.
            final JDA oldJda = jda;
            jda = null;

            plugin.getScheduler().runAsync(() -> {
                try {
                    // Waits at most 10 seconds. A timeout or interruption only logs a warning, and
                    // the restart still happens.
                    oldJda.shutdownNow();
                    oldJda.awaitShutdown(Duration.ofSeconds(10));
                } catch (Exception e) {
                    plugin.getLogger().warning("[DiscordManager] Old JDA instance didn't shut down cleanly: " + e.getMessage());
                } finally {
                    // In finally, so a failed shutdown never leaves the manager without a bot. The
                    // restart steps run back on the global scheduler.
                    plugin.getScheduler().runGlobal(() -> {
                        loadConfig();
                        startBot();
                        startStatusUpdater();
                        startChatCodeScheduler();
                    });
                }
            });
        } else {
            // No previous bot exists, so the same steps run at once in the same order.
            loadConfig();
            startBot();
            startStatusUpdater();
            startChatCodeScheduler();
        }
    }


    public void shutdownTypingExecutor() {
        typingExecutor.shutdownNow();
    }

    /**
     * Config must load before startBot(), which reads the token and guild-id from it.
     */
    private void loadConfig() {
        File f = new File(plugin.getDataFolder(), "discord.yml");
        // Copies the bundled default only when the file is missing. false never overwrites an
        // existing file.
        if (!f.exists()) plugin.saveResource("discord.yml", false);
        discordConfig = YamlConfiguration.loadConfiguration(f);
        loadAutoModConfig();
    }


    private void loadAutoModConfig() {
        // Cleared first, so repeated reloads replace the lists instead of adding to them.
        autoModPatterns.clear();
        autoModExemptRoles.clear();

        // Automod is on unless discord.yml turns it off. The timeout defaults to 5 minutes.
        autoModEnabled      = discordConfig.getBoolean("automod.enabled", true);
        autoModTimeoutMinutes = discordConfig.getInt("automod.timeout-minutes", 5);

        List<String> words = discordConfig.getStringList("automod.banned-words");
        // A missing or empty banned-words list falls back to this built-in list.
        if (words.isEmpty()) {

            words = Arrays.asList("nigga", "nigger", "fuck you", "kys", "kill yourself");
        }
        for (String word : words) {

            // Pattern.quote makes each entry match as literal text, so regex characters in the
            // config have no effect. Surrounding spaces are trimmed.
            String escaped = Pattern.quote(word.trim().toLowerCase());

            // The \b boundaries need a word character on each side. An entry that starts or ends
            // with punctuation only matches where a letter or digit sits next to that edge. (?i)
            // makes matching case-insensitive on top of the lower-casing.
            autoModPatterns.add(Pattern.compile(
                "(?i)\\b" + escaped + "\\b"
            ));
        }


        autoModExemptRoles.addAll(discordConfig.getStringList("automod.exempt-role-ids"));
    }

    public FileConfiguration getDiscordConfig() { return discordConfig; }


    /**
     * Null before the first login finishes, during a reload, and after a failed login.
     */
    public JDA getJda() { return jda; }


    private void syncBotApplicationProfile(String botToken) {
        if (!discordConfig.getBoolean("bot-profile-sync.enabled", true)) return;
        if (botToken == null || botToken.isEmpty()) return;

        String serverIp = discordConfig.getString("status-settings.server-ip", "");
        String description = "https://modrinth.com/plugin/staffmoderation"
                + (serverIp.isEmpty() ? "" : "\nIP: " + serverIp);

        // Keeps the description at most 400 characters. The cut comes before JSON escaping, so the
        // request body can be longer than that.
        if (description.length() > 400) description = description.substring(0, 400);

        final String finalDescription = description;
        final String requestBody = "{\"description\":\"" + WebhookUtil.escapeJson(description) + "\"}";

        // Sent off the calling thread. Any failure is only logged and never retried.
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10)).build();
                HttpResponse<String> res = client.send(
                        HttpRequest.newBuilder()
                                .uri(URI.create("https://discord.com/api/v10/applications/@me"))
                                .header("Authorization", "Bot " + botToken)
                                .header("Content-Type", "application/json")
                                .timeout(Duration.ofSeconds(10))
                                .method("PATCH", HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                                .build(),
                        HttpResponse.BodyHandlers.ofString()
                );
                int status = res.statusCode();
                // Any 2xx counts as success. Other codes log Discord's response body.
                if (status >= 200 && status < 300) {
                    plugin.getLogger().info("[DiscordManager] Synced bot application description (Modrinth link + server IP): "
                        + finalDescription.replace("\n", " | "));
                } else {
                    plugin.getLogger().warning("[DiscordManager] Failed to sync bot application description — Discord returned HTTP " + status + ": " + res.body()
                        + ". This doesn't affect the bot's normal operation, only its profile page.");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[DiscordManager] Could not sync bot application description: " + e.getMessage()
                    + " — this doesn't affect the bot's normal operation, only its profile page.");
            }
        });
    }


    /**
     * Does nothing unless the current bot is fully connected, so it never runs against an instance
     * that is closing or still logging in.
     */
    public void resyncBotApplicationProfile() {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        syncBotApplicationProfile(discordConfig.getString("bot-token", ""));
    }

    private void startBot() {
        String token = discordConfig.getString("bot-token", "");
        // The placeholder value from the default discord.yml is treated the same as no token.
        if (token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
            plugin.getLogger().warning("[DiscordManager] No valid bot-token in discord.yml.");
            return;
        }

        plugin.getScheduler().runAsync(() -> {
            try {
                // awaitReady() blocks this async thread until the gateway is ready. jda is only
                // assigned after that, so a failed build or an interrupted wait leaves it
                // unchanged.
                jda = JDABuilder.createDefault(token)
                        .enableIntents(
                                GatewayIntent.GUILD_MESSAGES,
                                GatewayIntent.MESSAGE_CONTENT,
                                GatewayIntent.GUILD_MEMBERS,
                                GatewayIntent.GUILD_VOICE_STATES
                        )
                        .disableCache(
                                CacheFlag.MEMBER_OVERRIDES,
                                CacheFlag.ACTIVITY,
                                CacheFlag.CLIENT_STATUS,
                                CacheFlag.ONLINE_STATUS,
                                CacheFlag.EMOJI,
                                CacheFlag.STICKER,
                                CacheFlag.SCHEDULED_EVENTS
                        )
                        .setMemberCachePolicy(MemberCachePolicy.ALL)
                        .setChunkingFilter(ChunkingFilter.NONE)
                        .setStatus(OnlineStatus.ONLINE)
                        .setAutoReconnect(true)
                        .setBulkDeleteSplittingEnabled(false)
                        .addEventListeners(this)
                        .build()
                        .awaitReady();

                // Runs only after a successful login, so the token is known to be accepted.
                syncBotApplicationProfile(token);


                // Resolution order: the configured guild-id, then the only guild the bot is in.
                // Otherwise guild stays null and commands go global.
                String configuredGuildId = discordConfig.getString("guild-id", "");
                Guild guild = null;
                if (!configuredGuildId.isEmpty() && !configuredGuildId.equals("YOUR_GUILD_ID_HERE")) {
                    guild = jda.getGuildById(configuredGuildId);
                    if (guild == null) {
                        plugin.getLogger().warning("[DiscordManager] discord.yml guild-id (" + configuredGuildId + ") not found -- is the bot actually in that server? Falling back to auto-detection.");
                    }
                }
                if (guild == null) {
                    List<Guild> allGuilds = jda.getGuilds();
                    if (allGuilds.size() == 1) {
                        guild = allGuilds.get(0);
                        plugin.getLogger().info("[DiscordManager] discord.yml guild-id not set -- auto-detected the only server the bot is in: "
                            + guild.getName() + " (" + guild.getId() + "). You can pin this explicitly by setting guild-id in discord.yml.");
                    } else if (allGuilds.isEmpty()) {
                        plugin.getLogger().warning("[DiscordManager] The bot isn't in any Discord server yet -- invite it first, then restart. Falling back to global command registration for now.");
                    } else {
                        plugin.getLogger().warning("[DiscordManager] The bot is in " + allGuilds.size() + " different Discord servers and discord.yml's guild-id isn't set -- can't auto-pick which one gets instant commands. Set guild-id in discord.yml to your server's ID. Falling back to (slow) global command registration for now.");
                    }
                }

                // Clear the commands registered at the scope that is not used this time
                if (guild != null) {

                    // An empty global list removes global copies from a previous run, so they
                    // don't show alongside the guild copies.
                    jda.updateCommands().addCommands(Collections.emptyList())
                        .queue(success -> {}, err -> plugin.getLogger().warning("[DiscordManager] Could not clear old global commands: " + err.getMessage()));
                } else {

                    // Going global, so every guild's own list is emptied. Errors here are ignored.
                    for (Guild g : jda.getGuilds()) {
                        g.updateCommands().addCommands(Collections.emptyList()).queue(s -> {}, e -> {});
                    }
                }

                // updateCommands() replaces the whole list for that scope. Any command not added
                // below is removed from Discord.
                CommandListUpdateAction cmd = guild != null ? guild.updateCommands() : jda.updateCommands();

                if (guild != null) {
                    plugin.getLogger().info("[DiscordManager] Registering slash commands to guild " + guild.getName() + " (instant).");
                } else {
                    plugin.getLogger().info("[DiscordManager] Registering slash commands globally (can take up to 1 hour to appear).");
                }

                // All commands go out as one batch. If Discord rejects one of them, none are
                // updated.
                cmd.addCommands(
                        Commands.slash("announce", "Broadcast a formal server announcement")
                                .addOption(OptionType.STRING, "message", "The announcement content", true),

                        Commands.slash("maintenance", "Send a maintenance announcement to Discord + in-game")
                                .addOption(OptionType.STRING, "reason", "Reason for maintenance", true)
                                .addOption(OptionType.STRING, "estimated_time", "Estimated duration (e.g. 2h, 30m)", true)
                                .addOption(OptionType.STRING, "priority", "Priority: Critical / High / Normal", true),

                        Commands.slash("maintenancestop", "Stop an active maintenance and notify Discord"),

                        Commands.slash("report", "Handle in-game player reports")
                                .addSubcommands(
                                        new SubcommandData("list", "List pending reports and their IDs"),
                                        new SubcommandData("resolved", "Mark report as resolved").addOption(OptionType.INTEGER, "id", "Report ID", true),
                                        new SubcommandData("observed", "Put report under observation").addOption(OptionType.INTEGER, "id", "Report ID", true)
                                ),

                        Commands.slash("suggest", "Submit a suggestion, or manage existing ones (staff)")
                                .addSubcommands(
                                        new SubcommandData("submit", "Submit a suggestion for the server").addOption(OptionType.STRING, "message", "Your suggestion", true),
                                        new SubcommandData("list", "List pending suggestions and their IDs"),
                                        new SubcommandData("resolved", "Mark suggestion as resolved/implemented").addOption(OptionType.INTEGER, "id", "Suggestion ID", true),
                                        new SubcommandData("observed", "Mark suggestion as under consideration").addOption(OptionType.INTEGER, "id", "Suggestion ID", true),
                                        new SubcommandData("rejected", "Mark suggestion as rejected").addOption(OptionType.INTEGER, "id", "Suggestion ID", true)
                                ),

                        Commands.slash("bugs", "Report a bug, or manage existing reports (staff)")
                                .addSubcommands(
                                        new SubcommandData("submit", "Report a bug you found on the server").addOption(OptionType.STRING, "message", "Describe the bug", true),
                                        new SubcommandData("list", "List pending bug reports and their IDs"),
                                        new SubcommandData("resolved", "Mark bug report as resolved/fixed").addOption(OptionType.INTEGER, "id", "Bug report ID", true),
                                        new SubcommandData("observed", "Mark bug report as being investigated").addOption(OptionType.INTEGER, "id", "Bug report ID", true),
                                        new SubcommandData("rejected", "Mark bug report as rejected (not a bug / won't fix)").addOption(OptionType.INTEGER, "id", "Bug report ID", true)
                                ),

                        Commands.slash("link", "Link your Minecraft account to Discord")
                                .addOption(OptionType.STRING, "code", "The link code from in-game /link", true),

                        Commands.slash("link-help", "Step-by-step guide on how account linking works"),

                        Commands.slash("help", "Full guide on how every StaffModeration feature works"),

                        Commands.slash("dailyrewards", "Claim your daily in-game reward ($1,000,000)")
                                .addOption(OptionType.STRING, "ign", "Your Minecraft username", true),

                        Commands.slash("syncrank", "Force sync your Discord role and nickname with your in-game rank"),

                        Commands.slash("syncrankplayer", "Sync a specific player's Discord roles \u2192 Minecraft rank (staff only)")
                                .addOption(OptionType.STRING, "ign", "Player's Minecraft IGN", true),

                        Commands.slash("unlink", "Unlink your Minecraft account from Discord"),

                        Commands.slash("tier", "Manage the Tier Test queue")
                                .addSubcommands(
                                    new SubcommandData("start", "Open a new Tier Test queue and announce yourself as the tester").addOption(OptionType.INTEGER, "max", "Max amount of players accepted into the queue", false),
                                    new SubcommandData("stop",  "Close the active Tier Test queue")
                                ),

                        Commands.slash("dm", "Send a private message to a Discord member")
                                .addOption(OptionType.USER, "user", "The Discord user to DM", true)
                                .addOption(OptionType.STRING, "message", "The message to send", true),

                        Commands.slash("dmall", "Send a private message to ALL members in the server")
                                .addOption(OptionType.STRING, "message", "The message to send", true),
           
                        Commands.slash("message", "Anonymously post a message in a channel (sender is never shown)")
                                .addOption(OptionType.CHANNEL, "channel", "The channel to post the message in", true)
                                .addOption(OptionType.STRING, "message", "The message content to post", true),

                        Commands.slash("pre-register", "Pre-register your interest to join Brightvale when it launches"),

                        Commands.slash("pre-register-link", "Post the pre-registration embed in the pre-register channel"),

                        Commands.slash("aicredits", "Check how much AI credit/quota is left on the configured API key"),

                        Commands.slash("release", "Notify all pre-registered players that the server has launched")
                                .addOption(OptionType.STRING, "message", "Custom launch message to include in the DM", false),

                        Commands.slash("kills",  "Check a player's kill count").addOption(OptionType.STRING, "player", "The player's Minecraft username", true),
                        Commands.slash("deaths", "Check a player's death count").addOption(OptionType.STRING, "player", "The player's Minecraft username", true),
                        Commands.slash("playerinfo", "View a player's kills, deaths, money, playtime and online status")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true),

                        Commands.slash("serverinfo", "View server info (name, owner, TPS, memory, and any custom fields)"),

                        Commands.slash("serverrate", "Rate the server, or view its average rating")
                                .addSubcommands(
                                        new SubcommandData("view", "View the server's average rating"),
                                        new SubcommandData("submit", "Submit a 1-5 star rating with a message")
                                                .addOption(OptionType.INTEGER, "stars", "Your rating, 1 to 5 stars", true)
                                                .addOption(OptionType.STRING, "message", "A short message about your rating", true)
                                ),

                        Commands.slash("baltop", "View the server's balance leaderboard"),

                        Commands.slash("ban", "Permanently ban a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true)
                                .addOption(OptionType.STRING, "reason", "Reason for the ban", false),
                        Commands.slash("tempban", "Temporarily ban a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true)
                                .addOption(OptionType.STRING, "duration", "Duration (e.g. 1d, 12h, 30m)", true)
                                .addOption(OptionType.STRING, "reason", "Reason for the tempban", false),

                        Commands.slash("mute", "Mute a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true)
                                .addOption(OptionType.STRING, "reason", "Reason for the mute", false),
                        Commands.slash("unmute", "Unmute a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true),
                        Commands.slash("tempmute", "Temporarily mute a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true)
                                .addOption(OptionType.STRING, "duration", "Duration (e.g. 1d, 12h, 30m)", true)
                                .addOption(OptionType.STRING, "reason", "Reason for the tempmute", false),

                        Commands.slash("kick", "Kick a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true)
                                .addOption(OptionType.STRING, "reason", "Reason for the kick", false),

                        Commands.slash("freeze", "Toggle freeze on a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true),
                        Commands.slash("invsee", "View a player's inventory")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true),
                        Commands.slash("screenshare", "Toggle a screenshare on a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true),
                        Commands.slash("vanish", "Toggle vanish on a player")
                                .addOption(OptionType.STRING, "player", "The player's Minecraft username", true),

                        Commands.slash("serverstats", "Post a live server stats snapshot"),
                        Commands.slash("coinflip", "1v1 money coinflip")
                                .addSubcommands(
                                        new SubcommandData("balance", "Show your (or another linked player's) balance")
                                                .addOption(OptionType.STRING, "player", "IGN or @mention (defaults to you)", false),
                                        new SubcommandData("create", "Open a new coinflip bet")
                                                .addOption(OptionType.STRING, "amount", "e.g. 1000, 1k, 2.5m, 1b, 1t", true),
                                        new SubcommandData("join", "Join/fight an open coinflip")
                                                .addOption(OptionType.STRING, "user", "Coinflip ID, IGN, or @mention", true),
                                        new SubcommandData("list", "List open coinflip bets"),
                                        new SubcommandData("luck", "Show your (or another linked player's) luck")
                                                .addOption(OptionType.STRING, "player", "IGN or @mention (defaults to you)", false),
                                        new SubcommandData("backup", "Cancel your own open bet and get your stake back")
                                                .addOption(OptionType.STRING, "id", "Your coinflip's ID", true),
                                        new SubcommandData("delete", "[Staff] Cancel and refund an open coinflip")
                                                .addOption(OptionType.STRING, "target", "Coinflip ID, IGN, or @mention", true),
                                        new SubcommandData("history", "[Staff] Browse settled coinflip history"),
                                        new SubcommandData("close", "[Staff] Turn coinflip off"),
                                        new SubcommandData("open", "[Staff] Turn coinflip on")
                                )

                ).queue(registered -> {
                    // Runs later on a JDA thread, after Discord has answered.
                    plugin.getLogger().info("[DiscordManager] Slash commands registered successfully: "
                            + registered.size() + " top-level commands (" + summarizeCommandNames(registered) + ").");
                }, err -> {
                    plugin.getLogger().severe("[DiscordManager] FAILED to register slash commands: " + err.getMessage()
                            + " -- this means NONE of the commands in this batch were updated (Discord rejects the whole batch on any single invalid command), which is the most common reason commands silently 'don't show up'. Check the bot has the 'applications.commands' OAuth2 scope in your server invite, and that discord.yml's guild-id (if set) is a server the bot is actually in.");
                });

                // Logged before command registration completes, because queue() does not wait.
                plugin.getLogger().info("[DiscordManager] Bot ready. Guilds: " + jda.getGuilds().size());

            } catch (Exception e) {

                // Covers a rejected token, a failed gateway connection and an interrupted
                // awaitReady(). No retry follows until the next reload().
                plugin.getLogger().severe("[DiscordManager] Login failed: " + e.getMessage());
            }
        });
    }

}
