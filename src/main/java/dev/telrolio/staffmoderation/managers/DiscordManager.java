/*
 * Runs the plugin's Discord bot inside the Minecraft server. It logs in with the token from
 * discord.yml, registers the slash commands and, as the JDA event listener, routes guild messages,
 * slash commands, buttons, modals and role changes to their handlers. Most handlers check a
 * configured channel ID and the connection state, read Bukkit state on the global scheduler, and
 * do database, economy or HTTP work on async tasks before replying through the interaction hook.
 * Shared in-memory state includes the chat-code round, the per-channel AI cooldown map, AutoMod
 * warning counts and cached balance leaderboards keyed by message ID. The constructor calls
 * reload(), which loads the config before starting the bot and the repeating timers, and public
 * methods such as getChannel, sendModAlert and sendToDiscordChat let other parts of the plugin
 * post to Discord.
 */
package dev.telrolio.staffmoderation.managers;

import com.sun.management.OperatingSystemMXBean;
import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;
import dev.telrolio.staffmoderation.libs.jda.api.JDA;
import dev.telrolio.staffmoderation.libs.jda.api.JDABuilder;
import dev.telrolio.staffmoderation.libs.jda.api.OnlineStatus;
import dev.telrolio.staffmoderation.libs.jda.api.Permission;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Activity;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Guild;
import dev.telrolio.staffmoderation.libs.jda.api.entities.GuildVoiceState;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Message;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Role;
import dev.telrolio.staffmoderation.libs.jda.api.entities.User;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.middleman.MessageChannel;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.unions.GuildChannelUnion;
import dev.telrolio.staffmoderation.libs.jda.api.entities.emoji.Emoji;
import dev.telrolio.staffmoderation.libs.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.ModalInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import dev.telrolio.staffmoderation.libs.jda.api.events.message.MessageReceivedEvent;
import dev.telrolio.staffmoderation.libs.jda.api.hooks.ListenerAdapter;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.InteractionHook;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.callbacks.IReplyCallback;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.Command;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.OptionMapping;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.OptionType;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.build.Commands;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.commands.build.SubcommandData;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.ActionRow;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.buttons.Button;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.text.TextInput;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.components.text.TextInputStyle;
import dev.telrolio.staffmoderation.libs.jda.api.interactions.modals.Modal;
import dev.telrolio.staffmoderation.libs.jda.api.requests.GatewayIntent;
import dev.telrolio.staffmoderation.libs.jda.api.requests.restaction.CommandListUpdateAction;
import dev.telrolio.staffmoderation.libs.jda.api.requests.restaction.MessageCreateAction;
import dev.telrolio.staffmoderation.libs.jda.api.utils.ChunkingFilter;
import dev.telrolio.staffmoderation.libs.jda.api.utils.FileUpload;
import dev.telrolio.staffmoderation.libs.jda.api.utils.MemberCachePolicy;
import dev.telrolio.staffmoderation.libs.jda.api.utils.cache.CacheFlag;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;
import dev.telrolio.staffmoderation.utils.AIHelper;
import dev.telrolio.staffmoderation.utils.ChangelogFormatter;
import dev.telrolio.staffmoderation.utils.EmbedConfig;
import dev.telrolio.staffmoderation.utils.WebhookUtil;
import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * One instance is passed to the JDA builder in startBot as its event listener, so the overridden
 * on... methods run on JDA's own threads. Timers and follow-up work run through the plugin's
 * scheduler adapter, either on the global region (for Bukkit state) or on async tasks (for
 * blocking calls).
 */
public class DiscordManager extends ListenerAdapter {

    /**
     * Owning plugin. It supplies the scheduler, logger, data folder, plugin config and the other
     * managers (link, ban, mute, tier, coinflip and so on) that the handlers call into.
     */
    private final StaffModeration plugin;
    /**
     * Live bot connection. It stays null until login finishes in startBot and is set back to null
     * at the start of reload, which is why most senders check it for null and for the CONNECTED
     * status before use.
     */
    private JDA jda;
    /**
     * Repeating presence updater created by startStatusUpdater. reload cancels it before the setup
     * steps create a new one, so two updaters do not run side by side after a reload.
     */
    private SchedulerAdapter.SchedulerTask statusTask;


    /**
     * Repeating timer that starts a chat-code round when none is open. reload cancels it before
     * startChatCodeScheduler creates the replacement.
     */
    private SchedulerAdapter.SchedulerTask chatCodeTask;

    /**
     * Single daemon thread that re-sends the typing indicator while AI replies are pending. As a
     * daemon it does not keep the JVM alive, and shutdownTypingExecutor stops it.
     */
    private final ScheduledExecutorService typingExecutor =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StaffModeration-TypingKeepAlive");
            t.setDaemon(true);
            return t;
        });

    /**
     * Parsed discord.yml, replaced on each loadConfig. Most handlers read their channel IDs, texts
     * and flags from it at the moment they run, so an edited file takes effect after a reload
     * without re-registering commands.
     */
    private FileConfiguration discordConfig;

    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    /**
     * One SecureRandom shared by generateCode, rollReward, rollKey and rollMoney.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Code of the current round. fireChatCode sets it, endChatCode clears it, and
     * handleChatCodeModal refuses claims when it is null or chatCodeActive is false.
     */
    private String activeChatCode = null;
    /**
     * True while a round is open. The five-minute timer skips firing while it is set, and the
     * one-minute end task only closes the round if it is still true.
     */
    private boolean chatCodeActive = false;


    /**
     * Winners of the current round, mapping the IGN as typed to the rolled prize text.
     * LinkedHashMap keeps claim order, which is the order endChatCode lists them in.
     */
    private final Map<String, String> winners = new LinkedHashMap<>();


    /**
     * Lower-cased IGNs that already claimed this round, so 'PlayerOne' and 'playerone' count as
     * the same claimant. fireChatCode clears it when a new round starts.
     */
    private final Set<String> answeredIgNs = ConcurrentHashMap.newKeySet();


    /**
     * Claims allowed per round. updateSlotsEmbed shows MAX_WINNERS minus the winners so far, and
     * the claim that reaches this number ends the round at once.
     */
    private static final int MAX_WINNERS = 10;


    /**
     * One-shot task that closes the round after a minute. fireChatCode cancels the previous one
     * before scheduling a new one, so an older timer does not end a newer round.
     */
    private SchedulerAdapter.SchedulerTask chatCodeEndTask;


    /**
     * Discord message ID of the open round's embed, filled in only when Discord confirms the send.
     * updateSlotsEmbed edits that message and does nothing while the ID is still null.
     */
    private String chatCodeMessageId = null;
    private String chatCodeChannelId = null;


    /**
     * Key prizes, index-aligned with KEY_WEIGHTS; rollKey returns one of these names and
     * rollReward appends ' Key'.
     */
    private static final String[] KEY_TYPES  = {"Common", "Crimson", "Amethyst", "Prime"};
    /**
     * Relative odds summing to 145: Common 70/145 (about 48%), Crimson 40/145 (about 28%),
     * Amethyst 25/145 (about 17%) and Prime 10/145 (about 7%).
     */
    private static final int[]    KEY_WEIGHTS = {70, 40, 25, 10};


    /**
     * Money prizes, index-aligned with MONEY_WEIGHTS. All of them lie between one thousand and one
     * million, so formatMoney prints each with a 'k' suffix, for example 200,000 as '200k Money'.
     */
    private static final int[] MONEY_OPTIONS = {10_000, 25_000, 50_000, 100_000, 200_000, 300_000};
    /**
     * Weights summing to 230, so 10,000 comes up with odds 70/230 (about 30%) and 300,000 with
     * odds 5/230 (about 2%).
     */
    private static final int[] MONEY_WEIGHTS = {70, 60, 50, 30, 15, 5};


    /**
     * One compiled whole-word, case-insensitive pattern per banned word, rebuilt from config by
     * loadAutoModConfig. checkAndHandleBadWord tries them in list order and stops at the first
     * match.
     */
    private List<Pattern> autoModPatterns = new ArrayList<>();


    /**
     * AutoMod strike count per Discord user ID, raised by one on each removed message.
     * loadAutoModConfig does not clear it, so counts carry over across reloads of the same
     * manager.
     */
    private final Map<String, Integer> autoModWarnings = new ConcurrentHashMap<>();


    /**
     * Role IDs whose holders skip AutoMod, loaded from automod.exempt-role-ids and compared
     * against Role.getId strings.
     */
    private final Set<String> autoModExemptRoles = new HashSet<>();

    /**
     * Overwritten from automod.enabled on every config load, where a missing key counts as true;
     * onMessageReceived skips the AutoMod check entirely when this is false.
     */
    private boolean autoModEnabled = false;
    /**
     * Timeout length in minutes that checkAndHandleBadWord applies, read from
     * automod.timeout-minutes with 5 as the default.
     */
    private int autoModTimeoutMinutes = 5;

    /**
     * Leaderboard snapshots keyed by the Discord message ID that displays them, so the buttons on
     * that message page and re-sort the same frozen list instead of querying the economy again.
     */
    private final Map<String, BaltopSnapshot> baltopCache = new ConcurrentHashMap<>();
    /**
     * Thirty minutes, i.e. 1,800,000 ms. A snapshot past this age is removed the next time one of
     * its buttons is pressed, and the user is told to run the command again.
     */
    private static final long BALTOP_CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(30L);

    // Cached balance leaderboard entries that expire after BALTOP_CACHE_TTL_MS.
    private static final class BaltopSnapshot {
        /**
         * Balances as they were when the snapshot was taken, already sorted in the direction the
         * message currently shows.
         */
        final List<Map.Entry<OfflinePlayer, Double>> entries;
        /**
         * Deadline in epoch milliseconds, fixed at construction. A sort button builds a new
         * snapshot, so re-sorting also restarts the 30 minutes.
         */
        final long expiresAt;

        /**
         * Stores the list reference as given and stamps the deadline from the current time.
         */
        BaltopSnapshot(List<Map.Entry<OfflinePlayer, Double>> entries) {
            this.entries = entries;
            this.expiresAt = System.currentTimeMillis() + BALTOP_CACHE_TTL_MS;
        }

        /**
         * Strictly greater than the deadline, so a press at exactly expiresAt still counts as
         * valid.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * The constructor calls reload() immediately, so creating the manager loads discord.yml,
     * queues the asynchronous login and starts the status and chat-code timers.
     */
    public DiscordManager(StaffModeration plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Restarts the bot in place. With no existing connection the four setup steps run directly on
     * the caller's thread; with one, they wait until the old connection has been shut down on an
     * async task.
     */
    public void reload() {
        // Both repeating timers are cancelled first; the setup steps create new ones, so without
        // this a reload would leave two status updaters and two chat-code timers running.
        if (statusTask != null) statusTask.cancel();
        if (chatCodeTask != null) chatCodeTask.cancel();
        if (jda != null) {

            // The old connection is copied to a local and the field cleared before shutdown, so
            // code that runs meanwhile sees jda as null and skips Discord work instead of using a
            // closing connection.
            final JDA oldJda = jda;
            jda = null;

            // Shutdown can block for up to ten seconds, so it runs on an async task rather than on
            // the thread that called reload.
            plugin.getScheduler().runAsync(() -> {
                try {
                    // shutdownNow drops requests still queued on the old connection; awaitShutdown
                    // then waits at most 10 seconds for it to close before the code moves on.
                    oldJda.shutdownNow();
                    oldJda.awaitShutdown(Duration.ofSeconds(10));
                } catch (Exception e) {
                    plugin.getLogger().warning("[DiscordManager] Old JDA instance didn't shut down cleanly: " + e.getMessage());
                } finally {
                    // Placed in finally so the config reload and new login happen even if shutting
                    // down threw or timed out; the steps are handed back to the global scheduler.
                    plugin.getScheduler().runGlobal(() -> {
                        loadConfig();
                        startBot();
                        startStatusUpdater();
                        startChatCodeScheduler();
                    });
                }
            });
        } else {
            // No previous connection: load the config, log in and start both timers. loadConfig
            // has to come first because the other three read discordConfig.
            loadConfig();
            startBot();
            startStatusUpdater();
            startChatCodeScheduler();
        }
    }


    /**
     * Stops the typing-keepalive thread and cancels its pending repeats. The field is final and
     * nothing in this class builds a new executor, so after this call the executor rejects further
     * scheduling from keepTyping.
     */
    public void shutdownTypingExecutor() {
        typingExecutor.shutdownNow();
    }

    private void loadConfig() {
        // On first run the bundled discord.yml is copied into the data folder without overwriting
        // an existing file; the file is then parsed and the AutoMod settings rebuilt from it.
        File f = new File(plugin.getDataFolder(), "discord.yml");
        if (!f.exists()) plugin.saveResource("discord.yml", false);
        discordConfig = YamlConfiguration.loadConfiguration(f);
        loadAutoModConfig();
    }


    /**
     * Rebuilds AutoMod state from discordConfig. The pattern list and exempt roles are cleared
     * first, so words or roles removed from the config disappear on reload instead of piling up.
     */
    private void loadAutoModConfig() {
        autoModPatterns.clear();
        autoModExemptRoles.clear();

        autoModEnabled      = discordConfig.getBoolean("automod.enabled", true);
        autoModTimeoutMinutes = discordConfig.getInt("automod.timeout-minutes", 5);

        List<String> words = discordConfig.getStringList("automod.banned-words");
        // An empty or missing automod.banned-words list falls back to a built-in list of five
        // phrases, so AutoMod still has words to match when nothing is configured.
        if (words.isEmpty()) {

            words = Arrays.asList("nigga", "nigger", "fuck you", "kys", "kill yourself");
        }
        for (String word : words) {

            // Each entry is trimmed and lower-cased, then Pattern.quote wraps it in \Q...\E so
            // characters such as '.', '+' or '?' in a word are matched literally rather than as
            // regex syntax.
            String escaped = Pattern.quote(word.trim().toLowerCase());

            // Word boundaries on both sides give whole-word matches: an entry 'spam' matches
            // 'spam!' or 'SPAM here' but not 'spammer'. The (?i) flag makes the pattern
            // case-insensitive on its own.
            autoModPatterns.add(Pattern.compile(
                "(?i)\\b" + escaped + "\\b"
            ));
        }


        // Entries are stored exactly as written; matching compares them with role IDs, so they
        // must be numeric role IDs rather than role names.
        autoModExemptRoles.addAll(discordConfig.getStringList("automod.exempt-role-ids"));
    }

    /**
     * Returns the current config object; after a reload, callers holding an earlier result keep
     * the old one until they call again.
     */
    public FileConfiguration getDiscordConfig() { return discordConfig; }


    /**
     * Returns null while the login is in progress, after a failed login, and during a reload.
     */
    public JDA getJda() { return jda; }


    /**
     * Sets the bot application's description with a raw HTTP PATCH on Discord's applications
     * endpoint, using the bot token as authorization. It is skipped when bot-profile-sync.enabled
     * is false or no token is given.
     */
    private void syncBotApplicationProfile(String botToken) {
        if (!discordConfig.getBoolean("bot-profile-sync.enabled", true)) return;
        if (botToken == null || botToken.isEmpty()) return;

        String serverIp = discordConfig.getString("status-settings.server-ip", "");
        // The description is a fixed project page address plus, when status-settings.server-ip is
        // set, a second line of the form 'IP: <ip>'.
        String description = "https://modrinth.com/plugin/staffmoderation"
                + (serverIp.isEmpty() ? "" : "\nIP: " + serverIp);

        // Trimmed to the first 400 characters before JSON escaping, so escaped quotes or line
        // breaks can still make the sent string slightly longer.
        if (description.length() > 400) description = description.substring(0, 400);

        final String finalDescription = description;
        // The JSON body is built by hand; WebhookUtil.escapeJson keeps quotes and line breaks in
        // the description from breaking the string literal.
        final String requestBody = "{\"description\":\"" + WebhookUtil.escapeJson(description) + "\"}";

        // The request can block for up to ten seconds to connect and ten more for the response, so
        // it runs on an async task and never delays the caller.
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
                // Any 2xx status counts as success and logs the description with line breaks shown
                // as ' | '; any other status is logged with the response body, and the bot keeps
                // running either way.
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
     * Re-sends the application description, for example after the server IP in discord.yml
     * changes; does nothing unless the bot is connected.
     */
    public void resyncBotApplicationProfile() {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        syncBotApplicationProfile(discordConfig.getString("bot-token", ""));
    }

    /**
     * Logs in and then registers slash commands. The placeholder YOUR_BOT_TOKEN_HERE counts as no
     * token, so a fresh config only logs a warning and the bot stays offline.
     */
    private void startBot() {
        String token = discordConfig.getString("bot-token", "");
        if (token.isEmpty() || token.equals("YOUR_BOT_TOKEN_HERE")) {
            plugin.getLogger().warning("[DiscordManager] No valid bot-token in discord.yml.");
            return;
        }

        // awaitReady blocks until the gateway session is ready, so the whole login and
        // registration runs on an async task.
        plugin.getScheduler().runAsync(() -> {
            try {
                // jda is assigned only after awaitReady returns, so until the bot is ready every
                // jda-null guard in this class treats it as offline.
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

                // Runs before command registration; the sync itself is queued as a separate async
                // task, so a slow or failing profile update does not hold up the commands.
                syncBotApplicationProfile(token);


                // Chooses the guild for instant guild-scoped commands: the configured guild-id
                // when the bot is in it, otherwise the single guild the bot is in. With zero or
                // several guilds and no usable ID it stays null and commands go global.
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
                    // Auto-detection needs exactly one guild; a bot in two servers with no
                    // guild-id logs a warning and falls back to global registration.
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

                    // Guild scope is in use, so the global command list is replaced with an empty
                    // one and no older global copies remain next to the guild copies.
                    jda.updateCommands().addCommands(Collections.emptyList())
                        .queue(success -> {}, err -> plugin.getLogger().warning("[DiscordManager] Could not clear old global commands: " + err.getMessage()));
                } else {

                    // Global scope is in use, so each guild's own command list is emptied instead;
                    // failures here are ignored.
                    for (Guild g : jda.getGuilds()) {
                        g.updateCommands().addCommands(Collections.emptyList()).queue(s -> {}, e -> {});
                    }
                }

                // updateCommands replaces the whole command list at that scope with the batch
                // below, so a command left out of it disappears from Discord after the next start.
                CommandListUpdateAction cmd = guild != null ? guild.updateCommands() : jda.updateCommands();

                if (guild != null) {
                    plugin.getLogger().info("[DiscordManager] Registering slash commands to guild " + guild.getName() + " (instant).");
                } else {
                    plugin.getLogger().info("[DiscordManager] Registering slash commands globally (can take up to 1 hour to appear).");
                }

                // The batch holds the commands dispatched by handleSlashCommandInteraction. Option
                // names here must match the getOption names the handlers read, for example 'id'
                // for /report resolved, 'ign' for /dailyrewards and 'cf_target' only inside the
                // fight modal.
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
                    // Logs the count and the names Discord returned, for example '3 top-level
                    // commands (announce, ban, kick)'.
                    plugin.getLogger().info("[DiscordManager] Slash commands registered successfully: "
                            + registered.size() + " top-level commands (" + summarizeCommandNames(registered) + ").");
                }, err -> {
                    // One invalid command rejects the whole batch, so this single error means none
                    // of the commands were updated at this scope.
                    plugin.getLogger().severe("[DiscordManager] FAILED to register slash commands: " + err.getMessage()
                            + " -- this means NONE of the commands in this batch were updated (Discord rejects the whole batch on any single invalid command), which is the most common reason commands silently 'don't show up'. Check the bot has the 'applications.commands' OAuth2 scope in your server invite, and that discord.yml's guild-id (if set) is a server the bot is actually in.");
                });

                // Logged right after the registration is queued, so it can appear in the log
                // before the registration result.
                plugin.getLogger().info("[DiscordManager] Bot ready. Guilds: " + jda.getGuilds().size());

            } catch (Exception e) {

                // Login and setup failures end here. If awaitReady itself failed, jda was never
                // assigned and the bot stays offline until the next reload.
                plugin.getLogger().severe("[DiscordManager] Login failed: " + e.getMessage());
            }
        });
    }

    /**
     * Joins command names with ', ' in the order given; an empty list yields an empty string.
     */
    private String summarizeCommandNames(List<Command> commands) {
        StringBuilder builder = new StringBuilder();
        for (Command command : commands) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(command.getName());
        }
        return builder.toString();
    }

    /**
     * Counts connected runs of the status timer. Only every fifth run shows the AI credit status,
     * and the counter is not reset on reload.
     */
    private int statusTick = 0; // cycles between player count / AI credits
    /**
     * Starts at once and repeats every 1200 ticks, one minute at 20 ticks per second, setting the
     * bot's activity text.
     */
    private void startStatusUpdater() {
        statusTask = plugin.getScheduler().runAsyncTimer(() -> {
            // Runs while disconnected return before statusTick is raised, so the credit cycle
            // counts only connected runs.
            if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
            statusTick++;
            // Every 5 ticks (~5 min), fetch AI credits to show in bot status.
            boolean showCredits = (statusTick % 5 == 0)
                && plugin.getAiHelper() != null
                && plugin.getAiHelper().isEnabled();
            // On credit runs with AI enabled, the activity becomes a short credit summary. If the
            // summary is null or the bot disconnected while the fetch ran, it shows the player
            // count instead.
            if (showCredits) {
                plugin.getAiHelper().fetchCreditStatus().thenAccept(balance -> {
                    String creditText = AIHelper.formatCreditStatusShort(balance);
                    if (creditText != null && jda.getStatus() == JDA.Status.CONNECTED) {
                        jda.getPresence().setActivity(Activity.watching(creditText));
                    } else {
                        // Fall back to player count if credit fetch fails
                        int online = org.bukkit.Bukkit.getOnlinePlayers().size();
                        jda.getPresence().setActivity(
                            Activity.playing("Watching | " + online + " Players")
                        );
                    }
                });
            } else {
                // Other runs show the online player count, for example 'Watching | 12 Players'.
                int online = org.bukkit.Bukkit.getOnlinePlayers().size();
                jda.getPresence().setActivity(
                    Activity.playing("Watching | " + online + " Players")
                );
            }
        }, 0L, 1200L);
    }
    /**
     * Each tick skips while a round is open, so with one-minute rounds the next round starts on
     * the first five-minute tick after the last one closed. The cooldown pruner is scheduled here
     * as well, every 72000 ticks.
     */
    private void startChatCodeScheduler() {
        // Fire every 5 minutes (6000 ticks, 20 ticks per second)
        chatCodeTask = plugin.getScheduler().runAsyncTimer(() -> {
            if (!chatCodeActive) fireChatCode();
        }, 6000L, 6000L);

        // Prune stale entries from the AI cooldown map every hour.
        plugin.getScheduler().runAsyncTimer(this::pruneCooldownMap, 72000L, 72000L);
    }
    /**
     * Starts a round on an async task without checking chatCodeActive, so it can replace a running
     * round: fireChatCode clears the winners and cancels the old end timer.
     */
    public void forceChatCode() { plugin.getScheduler().runAsync(this::fireChatCode); }
    /**
     * Opens a chat-code round: a fresh code, reset round state, an embed with an Answer button and
     * a close scheduled one minute later. It returns quietly when the channel ID is unset or a
     * placeholder, the bot is offline, or the channel is not found.
     */
    private void fireChatCode() {
        String channelId = discordConfig.getString("chatcode-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        // Round state is reset before the post is sent; chatCodeMessageId still holds the previous
        // message's ID until Discord confirms the new one.
        activeChatCode = generateCode();
        chatCodeActive = true;
        winners.clear();
        answeredIgNs.clear();
        chatCodeChannelId = channelId;

        // Wrapping the code in || makes Discord show it as a spoiler that readers click to reveal.
        String codeSpoiler = "||" + activeChatCode + "||";

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "chat-code", EmbedConfig.PURPLE(), plugin.getServerName() + " | Chat Code Event");
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"),
                    EmbedConfig.msg(plugin, "chat-code.status-open", "Open"), true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-code", "Code"), codeSpoiler, true);
        // Slots start at MAX_WINNERS; updateSlotsEmbed lowers the shown number as claims come in.
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-slots", "Slots Left"), String.valueOf(MAX_WINNERS), false);
        em.setTimestamp(Instant.now());

        // The button ID 'chatcode_answer' is what onButtonInteraction matches to open the IGN
        // modal.
        channel.sendMessageEmbeds(em.build())
            .addActionRow(Button.primary("chatcode_answer", "Answer"))
            .queue(msg -> chatCodeMessageId = msg.getId());

        // An earlier end timer is cancelled before scheduling the new one, so a forced round is
        // not closed early by the previous round's timer.
        if (chatCodeEndTask != null) chatCodeEndTask.cancel();
        // 20 * 60 = 1200 ticks, one minute at 20 ticks per second. The chatCodeActive check skips
        // the close when the round already ended because every slot was filled.
        chatCodeEndTask = plugin.getScheduler().runAsyncLater(() -> {
            if (chatCodeActive) endChatCode(channel);
        }, 20L * 60);
    }

    /**
     * Closes the round and posts a summary as a new message. The original post is not edited, so
     * its Answer button stays, and handleChatCodeModal refuses later submits because
     * chatCodeActive is now false.
     */
    private void endChatCode(TextChannel channel) {
        chatCodeActive = false;
        activeChatCode = null;

        // With no claims the summary is a grey embed stating there were no winners.
        if (winners.isEmpty()) {
            EmbedBuilder em = EmbedConfig.withFooter(
                plugin, "chat-code", EmbedConfig.GREY(), plugin.getServerName() + " | Chat Code Event");
            em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"), EmbedConfig.msg(plugin, "chat-code.status-ended", "Ended"), false);
            em.addField(EmbedConfig.msg(plugin, "chat-code.field-winners", "Winners"), EmbedConfig.msg(plugin, "chat-code.no-winners", "No winners this round."), false);
            em.setTimestamp(Instant.now());
            channel.sendMessageEmbeds(em.build()).queue();
            return;
        }

        StringBuilder winnersText = new StringBuilder();
        // One line per winner in claim order, for example '- PlayerOne - 25k Money'; the trailing
        // newline is trimmed before the field is added.
        for (Map.Entry<String, String> entry : winners.entrySet())
            winnersText.append("- ").append(entry.getKey()).append(" - ").append(entry.getValue()).append("\n");

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "chat-code", EmbedConfig.PURPLE(), plugin.getServerName() + " | Chat Code Event");
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"), EmbedConfig.msg(plugin, "chat-code.status-ended", "Ended"), true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-winners", "Winner | Prize"), winnersText.toString().trim(), false);
        em.setTimestamp(Instant.now());
        channel.sendMessageEmbeds(em.build()).queue();
    }

    /**
     * Edits the open round's post to show remaining slots, for example 10 - 3 winners = 7. It is
     * skipped until the send of that post has returned its message ID.
     */
    private void updateSlotsEmbed(TextChannel channel) {
        if (chatCodeMessageId == null) return;
        int slotsLeft = MAX_WINNERS - winners.size();
        String codeSpoiler = "||" + activeChatCode + "||";

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "chat-code", EmbedConfig.PURPLE(), plugin.getServerName() + " | Chat Code Event");
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-status", "Status"), EmbedConfig.msg(plugin, "chat-code.status-open", "Open"), true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-code", "Code"), codeSpoiler, true);
        em.addField(EmbedConfig.msg(plugin, "chat-code.field-slots", "Slots Left"), String.valueOf(slotsLeft), false);
        em.setTimestamp(Instant.now());

        channel.editMessageEmbedsById(chatCodeMessageId, em.build()).queue();
    }

    /**
     * Seven characters drawn independently from the 55-character CHARS, which gives 55^7, about
     * 1.5 trillion, possible codes.
     */
    private String generateCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    /**
     * Even odds between a key and money, then a weighted pick within that kind, giving text such
     * as 'Crimson Key' or '50k Money'. giveReward later reads the kind and amount back out of this
     * text.
     */
    private String rollReward() {
        if (RANDOM.nextBoolean()) return rollKey() + " Key";
        return formatMoney(rollMoney());
    }

    /**
     * Cumulative weighted pick: pick is uniform in 0..144 and the first type whose running total
     * exceeds it wins, so 0-69 give Common, 70-109 Crimson, 110-134 Amethyst and 135-144 Prime.
     */
    private String rollKey() {
        int totalWeight = 0; for (int w : KEY_WEIGHTS) totalWeight += w;
        int pick = RANDOM.nextInt(totalWeight), cumulative = 0;
        for (int i = 0; i < KEY_TYPES.length; i++) {
            cumulative += KEY_WEIGHTS[i];
            if (pick < cumulative) return KEY_TYPES[i];
        }
        return "Common";
    }

    /**
     * Same cumulative scheme over a total of 230: 0-69 give 10,000, 70-129 give 25,000, 130-179
     * give 50,000, 180-209 give 100,000, 210-224 give 200,000 and 225-229 give 300,000.
     */
    private int rollMoney() {
        int totalWeight = 0; for (int w : MONEY_WEIGHTS) totalWeight += w;
        int pick = RANDOM.nextInt(totalWeight), cumulative = 0;
        for (int i = 0; i < MONEY_OPTIONS.length; i++) {
            cumulative += MONEY_WEIGHTS[i];
            if (pick < cumulative) return MONEY_OPTIONS[i];
        }
        return 10_000;
    }

    /**
     * Integer division truncates: 25,000 gives '25k Money', while an amount such as 1,500 would
     * give '1k Money'.
     */
    private String formatMoney(int amount) {
        if (amount >= 1_000_000) return (amount / 1_000_000) + "M Money";
        if (amount >= 1_000)     return (amount / 1_000)     + "k Money";
        return amount + " Money";
    }
    /**
     * Pays a prize by running console commands on the global scheduler, then tells the winner
     * in-game when online. The prize text from rollReward is parsed back into a key type or a
     * plain number.
     */
    private void giveReward(String mcUsername, String reward) {
        plugin.getScheduler().runGlobal(() -> {
            // A reward ending in 'Key' is a key; 'Prime Key' gives the key type 'Prime' and an
            // empty amount.
            boolean isKey = reward.endsWith("Key");
            String keyType = isKey ? reward.replace(" Key", "") : "";
            // Money text is turned back into digits by dropping ' Money' and expanding the suffix,
            // so '25k Money' becomes '25k' and then '25000'.
            String amount  = !isKey ? reward
                    .replace(" Money", "").replace("k", "000").replace("M", "000000") : "";

            List<String> cmds = isKey
                ? discordConfig.getStringList("chat-code.reward-commands.key")
                : discordConfig.getStringList("chat-code.reward-commands.money");

            // When the config list for that kind is missing or empty, a single built-in command is
            // used for keys or for money.
            if (cmds == null || cmds.isEmpty()) {
                cmds = isKey
                    ? List.of("crate givekey %player% %key_type% 1")
                    : List.of("eco give %player% %amount%");
            }

            // Each command gets the same placeholders, so 'eco give %player% %amount%' for
            // PlayerOne and '25k Money' becomes 'eco give PlayerOne 25000'; all run as the
            // console.
            for (String cmd : cmds) {
                String resolved = cmd
                    .replace("%player%", mcUsername)
                    .replace("%reward%", reward)
                    .replace("%key_type%", keyType)
                    .replace("%amount%", amount);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
            }

            // Online check by exact name; an offline winner still gets the commands but no chat
            // message.
            Player target = Bukkit.getPlayer(mcUsername);
            if (target != null) {
                String winMsg = discordConfig.getString("chat-code.win-message",
                    "&#b434eb&l[Event] &7Your reward is &f%reward%&7. Claimed via Discord Chat Code!");
                target.sendMessage(plugin.getMessageManager().color(winMsg
                        .replace("%player%", mcUsername)
                        .replace("%reward%", reward)
                        .replace("%key_type%", keyType)
                        .replace("%amount%", amount)));
            }
        });
    }

    /**
     * Posts an alert when a player under screenshare disconnects. It returns early without an SS
     * alert channel, without a connection or when the channel is not found; a null staffName shows
     * as 'Unknown'.
     */
    public void sendSSAlert(String playerName, String staffName) {
        String channelId = discordConfig.getString("ss-alert-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "screenshare", EmbedConfig.PURPLE(), plugin.getServerName() + " | SS Alert");
        em.setDescription(EmbedConfig.msg(plugin, "screenshare.desc-disconnect",
            "**%player%** left the server while under screenshare.").replace("%player%", playerName));
        em.addField(EmbedConfig.msg(plugin, "screenshare.field-player", "Player"), playerName, true);
        em.addField(EmbedConfig.msg(plugin, "screenshare.field-staff", "Staff"), staffName != null ? staffName : "Unknown", true);
        em.addField(EmbedConfig.msg(plugin, "screenshare.field-status", "Status"), EmbedConfig.msg(plugin, "screenshare.status-text", "Player disconnected during inspection"), false);
        // Thumbnail is a body render from a public skin service, looked up by player name.
        em.setThumbnail("https://api.mineatar.io/body/" + playerName + "?scale=4");

        channel.sendMessageEmbeds(em.build()).queue();
    }

    /**
     * Announces in the tier channel that a test has started in-game. Its Join Queue button uses
     * the same ID as the /tier start embed, so both lead to the same modal; a null server shows as
     * empty text.
     */
    public void sendStartTestingEmbed(String testerName, String subjectName, String server) {
        String channelId = discordConfig.getString("tier-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "tier", EmbedConfig.BLUE(), plugin.getServerName() + " | Tier System");
        em.setDescription(EmbedConfig.msg(plugin, "tier.desc-start",
            "**%tester%** is now testing **%subject%** on %server%.")
            .replace("%tester%", testerName).replace("%subject%", subjectName)
            .replace("%server%", server != null ? server : ""));
        em.addField(EmbedConfig.msg(plugin, "tier.field-tester", "Online Tester"), testerName, true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-mode",   "Mode"),         "SwordPvP", true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-subject","Player Being Tested"), subjectName, false);
        em.addField(EmbedConfig.msg(plugin, "tier.field-info",   "Info"),
            EmbedConfig.msg(plugin, "tier.info-text", "Join now on the server and queue for the test"), false);
        em.setThumbnail("https://api.mineatar.io/body/" + testerName + "?scale=4");

        channel.sendMessageEmbeds(em.build())
            .addActionRow(Button.primary("tier_join_queue", "Join Queue"))
            .queue();
    }

    /**
     * Opens a Discord-run tier queue: checks the tier channel and that the caller is linked,
     * records the caller as tester and the slot limit, posts the queue embed and DMs the tester a
     * summary.
     */
    private void handleTierStartSlash(SlashCommandInteractionEvent event) {
        var tm = plugin.getTierManager();
        if (tm == null) {
            event.reply("The tier system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        String tierChannelId = discordConfig.getString("tier-channel-id", "");
        if (tierChannelId.isEmpty() || tierChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
            event.reply("`tier-channel-id` is not set in discord.yml!").setEphemeral(true).queue();
            return;
        }
        TextChannel tierChannel = getChannel(tierChannelId);
        if (tierChannel == null) {
            event.reply("Tier Test channel not found. Check `tier-channel-id` in discord.yml.").setEphemeral(true).queue();
            return;
        }

        var linkManager = plugin.getLinkManager();
        String discordId = event.getUser().getId();
        // A link is required because the tester's displayed name comes from the linked Minecraft
        // account.
        if (linkManager == null || !linkManager.isLinkedByDiscord(discordId)) {
            event.reply("You need to link your Minecraft account first. Use `/link` before starting a Tier Test.")
                .setEphemeral(true).queue();
            return;
        }

        java.util.UUID linkedUuid = linkManager.getMcUuid(discordId);
        String testerName = Bukkit.getOfflinePlayer(linkedUuid).getName();
        // getName is null for a UUID the server has no name for, so the Discord username stands
        // in.
        if (testerName == null) testerName = event.getUser().getName();

        // Optional max slots override
        OptionMapping maxOpt = event.getOption("max");
        // An explicit max is raised to at least 1, so 0 or -5 become 1; without the option,
        // tier-test.default-max is used, 10 if unset.
        int maxSlots = maxOpt != null ? Math.max(1, maxOpt.getAsInt())
                      : discordConfig.getInt("tier-test.default-max", 10);

        tm.setDiscordTester(testerName, discordId);
        tm.setMaxSlots(maxSlots);

        // The old queue message reference is cleared before the new post and set again from the
        // send callback with the new channel and message IDs.
        tm.setQueueMessageRef(null, null);
        EmbedBuilder em = buildTierQueueEmbed();
        String finalName = testerName;
        tierChannel.sendMessageEmbeds(em.build())
            .addActionRow(Button.primary("tier_join_queue", EmbedConfig.msg(plugin, "tier.button-join", "Join Queue")))
            .queue(msg -> tm.setQueueMessageRef(tierChannel.getId(), msg.getId()), err -> {});

        event.reply("Tier Test queue opened in " + tierChannel.getAsMention() + ". You are now the active tester.")
            .setEphemeral(true).queue();

        // The DM is sent after the ephemeral reply has been queued; a failed DM is only logged.
        event.getUser().openPrivateChannel().queue(dmCh -> {
            EmbedBuilder dmEmbed = EmbedConfig.withFooter(
                plugin, "tier", EmbedConfig.BLUE(), EmbedConfig.msg(plugin, "tier.dm-title", plugin.getServerName() + " | You Are Now Testing"));
            dmEmbed.setDescription(EmbedConfig.msg(plugin, "tier.dm-desc",
                "You have been set as the active Tier Tester. Queue updates will be posted in the Tier Test channel as players join."));
            dmEmbed.addField(EmbedConfig.msg(plugin, "tier.field-tester", "Online Tester"), finalName, true);
            dmEmbed.addField(EmbedConfig.msg(plugin, "tier.field-max", "Max Tests"), String.valueOf(maxSlots), true);
            dmEmbed.setThumbnail("https://api.mineatar.io/body/" + finalName + "?scale=4");
            dmCh.sendMessage(event.getUser().getAsMention())
                .addEmbeds(dmEmbed.build())
                .queue(s -> {}, e -> plugin.getLogger().warning("[DiscordManager] Could not DM tier tester: " + event.getUser().getName()));
        });
    }
    /**
     * Closes the queue: clears it and the tester in TierManager, then deletes the posted queue
     * message when its location was recorded.
     */
    private void handleTierStopSlash(SlashCommandInteractionEvent event) {
        var tm = plugin.getTierManager();
        if (tm == null) {
            event.reply("The tier system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        // The queue counts as open if it is active or a tester is still set, so a partly reset
        // state can still be stopped.
        boolean hadQueue = tm.isDiscordQueueActive() || tm.getDiscordTesterName() != null;
        if (!hadQueue) {
            event.reply("⚠️ There is no active Tier Test queue to stop.").setEphemeral(true).queue();
            return;
        }
        // The message location is read before clearing, because setQueueMessageRef(null, null)
        // below wipes it.
        String qChannelId = tm.getQueueChannelId();
        String qMsgId     = tm.getQueueMessageId();
        tm.clearQueue();
        tm.setQueueMessageRef(null, null);
        tm.setDiscordTester(null, null);
        if (qChannelId != null && qMsgId != null && jda != null) {
            TextChannel ch = getChannel(qChannelId);
            if (ch != null) ch.deleteMessageById(qMsgId).queue(s -> {}, e -> {});
        }

        event.reply("✅ Tier Test queue has been closed and the queue cleared.").setEphemeral(true).queue();
    }
    /**
     * Builds the queue embed from TierManager's current state: rules, tester, slot limit, status
     * and the numbered queue.
     */
    private EmbedBuilder buildTierQueueEmbed() {
        var tm = plugin.getTierManager();
        EmbedBuilder em = EmbedConfig.withFooter(
            plugin, "tier", EmbedConfig.BLUE(), EmbedConfig.msg(plugin, "tier.queue-title", plugin.getServerName() + " Tier Test"));
        em.setDescription(EmbedConfig.msg(plugin, "tier.queue-desc",
            "A new Tier Test queue is now open. Read the rules below, then press Join Queue and enter your in-game name."));
        List<String> rules = tm.getTierTestRules();
        StringBuilder rulesText = new StringBuilder();
        for (String rule : rules) {
            rulesText.append("- ").append(rule).append("\n");
        }
        // An empty rules list gets one default rule line, so the Rules field is never blank.
        if (rulesText.length() == 0) rulesText.append("- Follow the tester's instructions at all times.\n");
        em.addField(EmbedConfig.msg(plugin, "tier.field-rules", "Rules"), rulesText.toString().trim(), false);
        String testerName = tm.getDiscordTesterName() != null ? tm.getDiscordTesterName() : "Unassigned";
        em.addField(EmbedConfig.msg(plugin, "tier.field-tester", "Online Tester"), testerName, true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-max",   "Max Tests"),        String.valueOf(tm.getMaxSlots()), true);
        em.addField(EmbedConfig.msg(plugin, "tier.field-status","Status"),           EmbedConfig.msg(plugin, "tier.status-open", "Open"), true);
    
        StringBuilder qBuilder = new StringBuilder();
        int i = 1;
        // Only online queued players are listed, numbering counts listed entries, and the loop
        // stops after getMaxSlots of them; with a limit of 3 and five online queued players,
        // entries 1 to 3 are shown.
        for (java.util.UUID uuid : tm.getQueue()) {
            var p = Bukkit.getPlayer(uuid);
            if (p == null) continue;
            // Players who joined through the Discord modal have a stored Discord ID and are shown
            // with a mention before their name.
            String did = tm.getQueueDiscordId(uuid);
            if (did != null) {
                qBuilder.append(i).append(". <@").append(did).append("> - ").append(p.getName()).append("\n");
            } else {
                qBuilder.append(i).append(". ").append(p.getName()).append("\n");
            }
            i++;
            if (i > tm.getMaxSlots()) break;
        }
        // An empty list becomes the configured empty text so the Queue field has content.
        if (qBuilder.length() == 0) qBuilder.append(EmbedConfig.msg(plugin, "tier.queue-empty", "*(empty)*"));
        em.addField(EmbedConfig.msg(plugin, "tier.field-queue", "Queue"), qBuilder.toString().trim(), false);
        // No thumbnail while the tester is 'Unassigned'.
        if (testerName != null && !testerName.equals("Unassigned")) {
            em.setThumbnail("https://api.mineatar.io/body/" + testerName + "?scale=4");
        }
        return em;
    }

    /**
     * Edits the posted queue message to match TierManager; does nothing unless a Discord queue is
     * active and the bot is connected. setActionRow re-attaches the Join Queue button with its
     * configured label.
     */
    public void refreshTierQueueEmbed() {
        var tm = plugin.getTierManager();
        if (tm == null || !tm.isDiscordQueueActive()) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(tm.getQueueChannelId());
        if (channel == null) return;

        EmbedBuilder em = buildTierQueueEmbed();
        channel.editMessageEmbedsById(tm.getQueueMessageId(), em.build())
            .setActionRow(Button.primary("tier_join_queue", EmbedConfig.msg(plugin, "tier.button-join", "Join Queue")))
            .queue(msg -> {}, err -> {});
    }

    /**
     * Last AI request time per channel ID in epoch ms, shared by the ticket, mention,
     * dedicated-channel, owner-guard and quick-question paths, so one channel gets at most one AI
     * request per cooldown whichever path triggered it.
     */
    private final Map<String, Long> aiCooldownByChannel = new ConcurrentHashMap<>();

    // Drops cooldown entries older than one hour.
    private void pruneCooldownMap() {
        // The cutoff is now minus 3,600,000 ms; with any cooldown shorter than an hour, the
        // removed entries could no longer block a request.
        long cutoff = System.currentTimeMillis() - 3_600_000L;
        aiCooldownByChannel.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    // ── Ticket detection ─────────────────────────────────────────────────

    /**
     * Check if a channel is a ticket channel (by category or prefix).
     */
    private boolean isTicketChannel(TextChannel channel) {
        // A null channel is never a ticket. The category check compares IDs exactly and is skipped
        // when the ID is unset or still the placeholder.
        if (channel == null) return false;

        String categoryId = discordConfig.getString("ticket-settings.category-id", "");
        if (!categoryId.isEmpty() && !categoryId.equals("YOUR_TICKET_CATEGORY_ID_HERE")) {
            if (channel.getParentCategoryId() != null && channel.getParentCategoryId().equals(categoryId)) {
                return true;
            }
        }

        // Without configured prefixes, 'ticket-' is used; channel names and prefixes are both
        // lower-cased, so a 'Ticket-' prefix also matches 'ticket-0042'.
        List<String> prefixes = discordConfig.getStringList("ticket-settings.channel-prefixes");
        if (prefixes.isEmpty()) {
            prefixes = Arrays.asList("ticket-");
        }
        String name = channel.getName().toLowerCase();
        for (String prefix : prefixes) {
            if (name.startsWith(prefix.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Detect ticket action keywords (close/reopen/add) or rank/perk purchase inquiries in a message.
     */
    private boolean isTicketActionMessage(String content) {
        // All tests are plain substring checks on the lower-cased text, so short keywords also hit
        // inside longer words: 'done' matches inside 'abandoned', and 'add ' matches any word
        // ending in 'add' followed by a space.
        String lower = content.toLowerCase();
        if (lower.contains("close") || lower.contains("sarado") || lower.contains("tapos na") ||
                lower.contains("solved") || lower.contains("done") || lower.contains("close ticket")) return true;
        if (lower.contains("reopen") || lower.contains("open ticket") || lower.contains("bukas ulit") ||
                lower.contains("buksan") || lower.contains("re-open")) return true;
        if (lower.contains("add ") || lower.contains("idagdag") || lower.contains("dagdag") ||
                lower.contains("invite ")) return true;
        // A purchase-style word alone is not enough; it must appear together with a rank or perk
        // word, so 'how to buy vip' matches but 'how to build' does not.
        if ((lower.contains("buy") || lower.contains("bili") || lower.contains("purchase") ||
                lower.contains("gusto ko") || lower.contains("pano") || lower.contains("how to")) &&
                (lower.contains("rank") || lower.contains("vip") || lower.contains("mvp") ||
                        lower.contains("aetheria") || lower.contains("master") || lower.contains("perk") ||
                        lower.contains("fly") || lower.contains("home"))) return true;
        if (lower.contains("aetheria+") || lower.contains("aetheria++") || lower.contains("aetheria+++")) return true;
        return false;
    }

    /** Show the "bot is typing..." indicator and keep it alive until stopped. */
    private ScheduledFuture<?> keepTyping(MessageChannel channel) {
        // The first indicator is sent at once; the repeat starts 7 seconds later and continues
        // every 7 seconds until the future is cancelled.
        channel.sendTyping().queue(s -> {}, e -> {});
        return typingExecutor.scheduleAtFixedRate(() -> {
            channel.sendTyping().queue(s -> {}, e -> {});
        }, 7, 7, TimeUnit.SECONDS);
    }

    private void stopTyping(ScheduledFuture<?> future) {
        // cancel(false) lets a send already running finish instead of interrupting it; a null
        // future is ignored.
        if (future != null) future.cancel(false);
    }

    /**
     * Handle ticket messages that don't have an @mention.
     * Responds automatically to close/reopen/add/rank inquiry messages in ticket channels.
     */
    private void handleTicketAiMessage(MessageReceivedEvent event, String content) {
        // Skip if ticket is claimed
        try {
            // asTextChannel throws for a channel that is not a text channel; the empty catch then
            // lets the reply go ahead without the claimed check.
            String topic = event.getChannel().asTextChannel().getTopic();
            if (topic != null && topic.toLowerCase().contains("claimed")) return;
        } catch (Exception ignored) {}

        // AI off or unconfigured means no automatic ticket reply at all.
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;

        // Cooldown seconds from ai.cooldown-seconds, default 5, so 5000 ms: a message 3 s after
        // the last AI request in this channel is dropped, one at 5 s or later passes.
        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && now - lastUsed < cooldownMs) return;
        // The time is recorded before the AI call, so the cooldown starts even if the call later
        // fails or returns nothing.
        aiCooldownByChannel.put(channelId, now);

        String liveContext = buildLiveDataContext(event, content);
        // The bracketed instruction tells the model why it is answering without a mention and
        // which reply fits each kind of ticket message.
        String prompt = "[CONTEXT: This message was sent inside a support ticket channel. The user did NOT @mention the bot " +
                "— you are responding automatically because the message is about a ticket action (close/open/reopen/add) " +
                "or a rank/perk purchase inquiry. Respond helpfully and briefly. " +
                "If it is about closing the ticket, acknowledge and say staff will close it soon " +
                "or they can use the close button. If it is about adding someone, explain staff can use /add. " +
                "If it is about buying a rank, give the rank info and tell them staff will assist with payment. " +
                "If it is about reopening, say staff can reopen it.]\n\n" +
                "User message: " + content;
        String userId = event.getAuthor().getId();

        // Permission is decided now from the member's roles, before the async AI call, and carried
        // into the reply handler.
        boolean canPerformAiActions = canPerformAiActions(event);
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        // whenComplete stops the typing indicator whether the call succeeded or failed; after a
        // failure thenAccept does not run, so nothing is posted.
        plugin.getAiHelper().ask(prompt, liveContext, channelId, userId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    // A null or blank reply here posts nothing, unlike the mention path which
                    // apologises.
                    if (reply == null || reply.isBlank()) return;
                    deliverAiReplyWithAction(event, reply, canPerformAiActions);
                });
    }

    // ── AI Helpdesk ───────────────────────────────────────────────────────

    /**
     * Handle a bot @mention, using the per-channel AI cooldown.
     * Sends a default help message if the input is empty.
     */
    private void handleAiMention(MessageReceivedEvent event) {
        // Same shared per-channel cooldown as the other AI paths, then the mention tags are
        // stripped to get the question.
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;

        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && (now - lastUsed) < cooldownMs) {
            return;
        }
        aiCooldownByChannel.put(channelId, now);

        // Removes user mention tags in both '<@id>' and '<@!id>' forms, so '<@!123> what is the
        // ip' becomes 'what is the ip'.
        String text = event.getMessage().getContentRaw()
                .replaceAll("<@!?\\d+>", "")
                .trim();

        // A bare mention gets a greeting without calling the AI; the cooldown has still been
        // recorded above.
        if (text.isEmpty()) {
            // Reply without pinging the sender (no @mention at the start)
            event.getMessage().replyEmbeds(aiReplyEmbed("Hi! Ask me anything about **" + plugin.getServerName() + "** — rules, ranks, shop, tickets, etc.").build()).mentionRepliedUser(false).queue(s -> {}, e -> {});
            return;
        }

        String liveContext = buildLiveDataContext(event, text);
        String discordUserId = event.getAuthor().getId();
        boolean canPerformAiActions = canPerformAiActions(event);
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());

        // An empty or null reply here gets an apology embed instead of silence.
        plugin.getAiHelper().ask(text, liveContext, channelId, discordUserId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    if (reply != null && !reply.isBlank()) {
                        deliverAiReplyWithAction(event, reply, canPerformAiActions);
                    } else {
                        event.getMessage()
                                .replyEmbeds(aiReplyEmbed("Sorry, I couldn't get a response just now. Try again in a bit!")
                                         .build())
                                .mentionRepliedUser(false)
                                .queue(s -> {}, e -> {});
                    }
                });
    }

    /**
     * Handle messages inside the dedicated AI channel (no @mention needed).
     */
    private void handleDedicatedAiChannel(MessageReceivedEvent event, String content) {
        // Each non-blank message in the dedicated channel goes to the AI, subject only to the
        // shared per-channel cooldown.
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;
        if (content.isBlank()) return;

        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && now - lastUsed < cooldownMs) return;
        aiCooldownByChannel.put(channelId, now);

        String liveContext = buildLiveDataContext(event, content);
        String discordUserId = event.getAuthor().getId();
        boolean canPerformAiActions = canPerformAiActions(event);

        // Typing starts before the request and is stopped by whenComplete whatever the outcome.
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        plugin.getAiHelper().ask(content, liveContext, channelId, discordUserId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    if (reply != null && !reply.isBlank()) {
                        deliverAiReplyWithAction(event, reply, canPerformAiActions);
                    } else {
                        event.getMessage()
                                .replyEmbeds(aiReplyEmbed("Sorry, I couldn't get a response just now. Try again in a bit!")
                                         .build())
                                .mentionRepliedUser(false)
                                .queue(s -> {}, e -> {});
                    }
                });
    }

    /**
     * @return {@code true} if the message was deleted because it mentions a protected
     *         user and the author is not allowed to do so.
     */
    private boolean handleProtectedUserMentionGuard(MessageReceivedEvent event) {
        // Protected users come from protected-user-ids; an empty list turns this guard off.
        List<String> protectedIds = discordConfig.getStringList("protected-user-ids");
        if (protectedIds.isEmpty()) return false;

        // Checks the users the message resolves as mentioned, not the raw text.
        boolean mentionsProtected = event.getMessage().getMentions().getUsers().stream()
                .anyMatch(u -> protectedIds.contains(u.getId()));
        if (!mentionsProtected) return false;

        // Owners and staff can mention protected users freely — only regular users get blocked
        Member senderMember = event.getMember();
        // No member means no roles to check against, so the message is let through.
        if (senderMember == null) return false;
        if (isOwner(event.getAuthor())) return false;
        if (hasStaffRole(senderMember)) return false;

        // Deletion and warning are both queued with empty error handlers, so a missing permission
        // fails without logging, and true is returned either way.
        event.getMessage().delete().queue(s -> {}, e -> {});
        event.getChannel().sendMessage(
                event.getAuthor().getAsMention() +
                " 🚫 You are not allowed to mention that user. Please open a ticket or ask a staff member for help."
        ).queue(s -> {}, e -> {});
        return true;
    }

    /**
     * Same rules as hasStaffModerationRole: Administrator permission, a role named StaffModeration
     * or Staff, or the configured role ID.
     */
    private boolean hasStaffRole(Member member) {
        return hasStaffModerationRole(member);
    }

    /**
     * Detects @Owner pings and handles them: deletes the ping, then responds
     * (via AI when enabled) to the user who pinged. Uses the same cooldown
     * as other AI responses.
     *
     * @return {@code true} if the message was deleted because it was flagged and
     *         no further handling should be done on it.
     */
    private boolean handleOwnerMentionGuard(MessageReceivedEvent event, String content) {
        // No configured owner IDs turns this guard off.
        List<String> ownerIds = getOwnerIds();
        if (ownerIds.isEmpty()) return false;

        // Owners can mention owners without triggering this
        if (isOwner(event.getAuthor())) return false;

        // Triggers on any mentioned user whose ID is in the owner ID list; owners configured only
        // by owner-discord-name are not in that list.
        boolean mentionsOwner = event.getMessage().getMentions().getUsers().stream()
                .anyMatch(u -> ownerIds.contains(u.getId()));
        if (!mentionsOwner) return false;

        // Always hide the ping
        event.getMessage().delete().queue(s -> {}, e -> {});

        // Cooldown hit: a fixed warning is posted and no AI request is made, but the ping has
        // still been deleted and true is returned.
        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastUsed = aiCooldownByChannel.get(channelId);
        if (lastUsed != null && (now - lastUsed) < cooldownMs) {
            event.getChannel().sendMessage(
                    event.getAuthor().getAsMention() +
                    " 🚫 Please don't ping the Owner directly. Open a ticket or ask staff for help instead!"
            ).queue(s -> {}, e -> {});
            return true;
        }
        aiCooldownByChannel.put(channelId, now);

        // With AI off the same fixed warning is posted; the cooldown time was still recorded
        // above.
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) {
            event.getChannel().sendMessage(
                    event.getAuthor().getAsMention() +
                    " 🚫 Please don't ping the Owner directly. Open a ticket or ask staff for help instead!"
            ).queue(s -> {}, e -> {});
            return true;
        }

        // Mention tags are stripped from the original text before it is embedded in the prompt.
        String contextNote = "[CONTEXT: This person just tried to @mention/ping an Owner directly, " +
                "and their message was removed automatically — pinging Owners isn't allowed. " +
                "Reply directly to THEM (not the Owner). Briefly and kindly let them know Owners " +
                "can't be pinged, and redirect them: if they have a question or issue, they should " +
                "open a support ticket or ask a staff member with the StaffModeration role. " +
                "If their original message also contained an actual question, try to help with that too. " +
                "Original message: " + content.replaceAll("<@!?\\d+>", "").trim() + "]";
        String discordUserId = event.getAuthor().getId();

        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        // Called with an empty live-data context; any action the model includes is removed with
        // stripAction and never executed on this path.
        plugin.getAiHelper().ask(contextNote, "", channelId, discordUserId)
                .whenComplete((r, ex) -> stopTyping(typingTask))
                .thenAccept(reply -> {
                    // A failed or blank AI reply falls back to the fixed warning text.
                    String cleaned = (reply == null || reply.isBlank())
                            ? "Please don't ping the Owner directly. Open a ticket or ask staff for help instead!"
                            : AIHelper.stripAction(reply);
                    event.getChannel().sendMessage(
                            event.getAuthor().getAsMention() + " " + cleaned
                    ).queue(s -> {}, e -> {});
                });
        // Returned straight after the request is queued; the AI reply arrives later.
        return true;
    }

    /**
     * Who is allowed to actually trigger AI-driven actions: Owners
     * (see {@link #isOwner(User)}) and StaffModeration-role holders.
     */
    private boolean canPerformAiActions(MessageReceivedEvent event) {
        // Owners by ID or name, or any member passing hasStaffModerationRole, which also includes
        // Administrators.
        if (isOwner(event.getAuthor())) return true;
        return event.getMember() != null && hasStaffModerationRole(event.getMember());
    }

    /**
     * Matches the sender by Discord user ID first (the configured Owner ID list),
     * then by the configured owner name against the unique Discord username.
     */
    private boolean isOwner(User user) {
        // ID match first; then owner-discord-name is compared to the unique username
        // case-insensitively, so 'Admin' matches 'admin'. A blank name disables the name check.
        if (getOwnerIds().contains(user.getId())) return true;
        String ownerName = discordConfig.getString("owner-discord-name", "");
        if (ownerName == null || ownerName.isBlank()) return false;
        String username = user.getName();
        return ownerName.equalsIgnoreCase(username);
    }

    /**
     * All configured Owner Discord IDs. Supports either a list under
     * {@code owner-discord-ids} or a single ID under {@code owner-discord-id}.
     */
    private List<String> getOwnerIds() {
        // A non-empty owner-discord-ids list wins and owner-discord-id is then ignored; a single
        // ID that is blank or starts with 'YOUR_' yields an empty list.
        List<String> multiple = discordConfig.getStringList("owner-discord-ids");
        if (multiple != null && !multiple.isEmpty()) return multiple;
        String single = discordConfig.getString("owner-discord-id", "");
        if (single == null || single.isBlank() || single.startsWith("YOUR_")) return List.of();
        return List.of(single);
    }

    /**
     * Replies with the AI text and, if the reply contains an action and the sender
     * is allowed to perform it, executes the action and posts its result.
     */
    private void deliverAiReplyWithAction(MessageReceivedEvent event, String aiReply, boolean canPerformAiActions) {
        // parseAction and stripAction split the model's reply into an optional action request and
        // the text to show.
        AIHelper.ActionRequest action = AIHelper.parseAction(aiReply);
        String displayText = AIHelper.stripAction(aiReply);
        // A reply that held only an action shows the configured fallback text, 'Done.' by default.
        if (displayText.isBlank()) displayText = EmbedConfig.msg(plugin, "ai-reply.fallback-text", "Done.");

        // No action: a single embed reply that does not ping the author.
        if (action == null) {
            // Reply without pinging the sender (no @mention at the start).
            event.getMessage()
                    .replyEmbeds(aiReplyEmbed(displayText).build())
                    .mentionRepliedUser(false)
                    .queue(s -> {}, e -> {});
            return;
        }

        // Action found but the sender lacks rights: the text is shown with a note and nothing is
        // executed.
        if (!canPerformAiActions) {
            // No @mention, just a plain reply noting the requested action was skipped.
            String skippedNote = EmbedConfig.msg(plugin, "ai-reply.action-skipped",
                    "\n\n⚠️ (Action skipped — you need the StaffModeration role for that.)");
            event.getMessage()
                    .replyEmbeds(aiReplyEmbed(displayText + skippedNote).build())
                    .mentionRepliedUser(false)
                    .queue(s -> {}, e -> {});
            return;
        }

        // The member's display name is used when available, else the account name; it becomes the
        // staff name recorded by ban, mute and kick.
        String requestedBy = event.getMember() != null ? event.getMember().getEffectiveName() : event.getAuthor().getName();
        event.getMessage()
                .replyEmbeds(aiReplyEmbed(displayText).build())
                .mentionRepliedUser(false)
                .queue(s -> {}, e -> {});

        // Run the action through the plugin scheduler, then post its result.
        plugin.getScheduler().runGlobal(() -> {
            // Bukkit state is changed on the global scheduler; the result is posted as a second
            // embed after the AI text.
            String result = executeAiAction(action, requestedBy);
            event.getChannel().sendMessageEmbeds(aiReplyEmbed(result).build()).queue(s -> {}, e -> {});
        });
    }

    /**
     * Plain embed holding only a description, coloured from the 'ai-reply' key or a built-in
     * default colour.
     */
    private EmbedBuilder aiReplyEmbed(String description) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EmbedConfig.color(plugin, "ai-reply", new Color(0x5865F2)));
        eb.setDescription(description);
        return eb;
    }

    /**
     * Turns one amount-and-unit string into an absolute epoch-ms expiry: '12h' gives now + 12 ×
     * 3,600,000 = now + 43,200,000. Blank, '-', compound forms such as '1d12h' and unknown units
     * return -1, the value the /ban path passes for a permanent ban.
     */
    private long parseDurationToExpiry(String duration) {
        if (duration == null || duration.isBlank() || duration.equals("-")) return -1L;
        try {
            // matches() needs the whole trimmed string to fit, with optional spaces between number
            // and unit and any letter case, so '30 M' works and '30m ago' does not.
            Matcher m = Pattern
                    .compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE)
                    .matcher(duration.trim());
            if (!m.matches()) return -1L;
            long amount = Long.parseLong(m.group(1));
            long ms;
            switch (m.group(2).toLowerCase()) {
                case "s": ms = 1_000L; break;
                case "m": ms = 60_000L; break;
                case "h": ms = 3_600_000L; break;
                case "d": ms = 86_400_000L; break;
                case "w": ms = 604_800_000L; break;
                default:  return -1L;
            }
            // Numbers too long for a long make parseLong throw, and the catch below returns -1 for
            // them.
            return System.currentTimeMillis() + (amount * ms);
        } catch (Exception ignored) {}
        return -1L;
    }


/**
 * Runs one AI-requested moderation action and returns a user-facing result line; called on the
 * global scheduler by deliverAiReplyWithAction. A missing manager or blank target returns an error
 * text rather than throwing.
 */
private String executeAiAction(AIHelper.ActionRequest action, String actorName) {
        String target = action.target();
        // The model's '-' placeholder for no reason becomes 'No reason given'.
        String reason = action.reason().equals("-") ? "No reason given" : action.reason();
        try {
            switch (action.type()) {
                case "ban" -> {
                    if (plugin.getBanManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.ban-missing-target", "❌ Couldn't process the ban — missing target.");
                    plugin.getBanManager().ban(target, reason, actorName, -1L);
                    return EmbedConfig.msg(plugin, "ai-reply.ban-success", "✅ Banned **%target%** — %reason%").replace("%target%", target).replace("%reason%", reason);
                }
                case "tempban" -> {
                    if (plugin.getBanManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.tempban-missing-target", "❌ Couldn't process the tempban — missing target.");
                    // The tempban duration goes through parseDurationToExpiry, so an unparsable
                    // duration gives -1 and the same permanent expiry as a plain ban.
                    long expiry = parseDurationToExpiry(action.duration());
                    plugin.getBanManager().ban(target, reason, actorName, expiry);
                    return EmbedConfig.msg(plugin, "ai-reply.tempban-success", "✅ Temp-banned **%target%** (%expiry%) — %reason%").replace("%target%", target).replace("%expiry%", plugin.getBanManager().formatExpiry(expiry)).replace("%reason%", reason);
                }
                case "unban" -> {
                    if (plugin.getBanManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.unban-missing-target", "❌ Missing target to unban.");
                    boolean unbanned = plugin.getBanManager().unban(target, actorName);
                    return unbanned
                        ? EmbedConfig.msg(plugin, "ai-reply.unban-success", "✅ Unbanned **%target%**.").replace("%target%", target)
                        : EmbedConfig.msg(plugin, "ai-reply.unban-not-banned", "❌ **%target%** isn't banned.").replace("%target%", target);
                }
                case "kick" -> {
                    if (plugin.getKickManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.kick-missing-target", "❌ Missing target to kick.");
                    // Kick, vanish and unvanish need the exact online name; offline targets get an
                    // error text.
                    org.bukkit.entity.Player player = Bukkit.getPlayerExact(target);
                    if (player == null) return EmbedConfig.msg(plugin, "ai-reply.kick-offline", "❌ **%target%** isn't online.").replace("%target%", target);
                    plugin.getKickManager().kick(player, reason, actorName);
                    return EmbedConfig.msg(plugin, "ai-reply.kick-success", "✅ Kicked **%target%** — %reason%").replace("%target%", target).replace("%reason%", reason);
                }
                case "mute" -> {
                    if (plugin.getMuteManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.mute-missing-target", "❌ Missing target to mute.");
                    // Mute uses the same duration parsing, so a missing duration ('-') gives -1.
                    long expiry = parseDurationToExpiry(action.duration());
                    plugin.getMuteManager().mute(target, reason, actorName, expiry);
                    return EmbedConfig.msg(plugin, "ai-reply.mute-success", "✅ Muted **%target%** (%expiry%) — %reason%").replace("%target%", target).replace("%expiry%", plugin.getMuteManager().formatExpiry(expiry)).replace("%reason%", reason);
                }
                case "unmute" -> {
                    if (plugin.getMuteManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.unmute-missing-target", "❌ Missing target to unmute.");
                    boolean unmuted = plugin.getMuteManager().unmute(target, actorName);
                    return unmuted
                        ? EmbedConfig.msg(plugin, "ai-reply.unmute-success", "✅ Unmuted **%target%**.").replace("%target%", target)
                        : EmbedConfig.msg(plugin, "ai-reply.unmute-not-muted", "❌ **%target%** isn't muted.").replace("%target%", target);
                }
                case "freezechat" -> {
                    if (plugin.getChatFreezeManager() == null) return EmbedConfig.msg(plugin, "ai-reply.freezechat-unavailable", "❌ Chat freeze isn't available.");
                    plugin.getChatFreezeManager().setChatFrozen(true);
                    return EmbedConfig.msg(plugin, "ai-reply.freezechat-on", "✅ Chat is now frozen.");
                }
                case "unfreezechat" -> {
                    if (plugin.getChatFreezeManager() == null) return EmbedConfig.msg(plugin, "ai-reply.freezechat-unavailable", "❌ Chat freeze isn't available.");
                    plugin.getChatFreezeManager().setChatFrozen(false);
                    return EmbedConfig.msg(plugin, "ai-reply.freezechat-off", "✅ Chat is now unfrozen.");
                }
                case "vanish", "unvanish" -> {
                    if (plugin.getVanishManager() == null || target.isBlank()) return EmbedConfig.msg(plugin, "ai-reply.vanish-missing-target", "❌ Missing target for vanish.");
                    org.bukkit.entity.Player player = Bukkit.getPlayerExact(target);
                    if (player == null) return EmbedConfig.msg(plugin, "ai-reply.vanish-offline", "❌ **%target%** isn't online.").replace("%target%", target);
                    // One case handles both types; the type string decides whether the player is
                    // hidden or shown.
                    boolean vanish = action.type().equals("vanish");
                    plugin.getVanishManager().setVanished(player, vanish);
                    return vanish
                        ? EmbedConfig.msg(plugin, "ai-reply.vanish-on", "✅ Vanished **%target%**.").replace("%target%", target)
                        : EmbedConfig.msg(plugin, "ai-reply.vanish-off", "✅ Unvanished **%target%**.").replace("%target%", target);
                }
                case "announce" -> {
                    // Announce text travels in the reason slot, so a '-' reason, already mapped to
                    // 'No reason given', is refused.
                    if (reason.isBlank() || reason.equals("No reason given")) return EmbedConfig.msg(plugin, "ai-reply.announce-missing-text", "❌ No announcement text given.");
                    Bukkit.broadcastMessage(plugin.getMessageManager().color("&8&m                                    \n&#34e8eb&l» ANNOUNCEMENT «\n&f" + reason + "\n&8&m                                    "));
                    return EmbedConfig.msg(plugin, "ai-reply.announce-success", "✅ Announced: %reason%").replace("%reason%", reason);
                }
                // Unknown action types are reported back with their name rather than ignored.
                default -> {
                    return EmbedConfig.msg(plugin, "ai-reply.unknown-action", "❌ Unknown action type: %type%").replace("%type%", action.type());
                }
            }
        } catch (Exception e) {
            // Any exception from a manager is logged and turned into a generic failure text, so
            // the caller always gets a string to post.
            plugin.getLogger().warning("[AIHelper] Action execution failed: " + e.getMessage());
            return EmbedConfig.msg(plugin, "ai-reply.action-error", "❌ Something went wrong running that action.");
        }
    }

    /**
     * Builds a context snippet the AI can "read" before answering a question — e.g. the asker's
     * own role/staff status, server status, and ban or tier info for player names found in
     * {@code text} when the question is about bans or tiers.
     */
    private String buildLiveDataContext(MessageReceivedEvent event, String text) {
        // Sections are added only when the question contains their trigger words, so a plain
        // question carries only the asker line, server address and player count.
        try {
            StringBuilder ctx = new StringBuilder();
            String lower = text.toLowerCase();

            boolean askerIsOwner = isOwner(event.getAuthor());
            boolean askerIsStaff = event.getMember() != null && hasStaffModerationRole(event.getMember());
            // The first line states the asker's standing as owner, staff or regular member.
            ctx.append("- The person asking (").append(event.getAuthor().getAsMention()).append(") is: ")
                .append(askerIsOwner ? "AlexSample, the OWNER." : askerIsStaff ? "STAFF (StaffModeration role)." : "a regular member (not staff).").append("\n");

            // Server status — so the AI can answer "what's the server IP" / "how many are online"
            String serverIp = discordConfig.getString("status-settings.server-ip", "play.example");
            // Port defaults to 25565 when unset.
            int serverPort = discordConfig.getInt("status-settings.server-port", 25565);
            ctx.append("- Server IP: ").append(serverIp).append("  Port: ").append(serverPort).append("\n");
            int onlinePlayers = Bukkit.getOnlinePlayers().size();
            int maxPlayers = Bukkit.getMaxPlayers();
            ctx.append("- Players online right now: ").append(onlinePlayers).append(" / ").append(maxPlayers).append("\n");
            String region = discordConfig.getString("status-settings.region", "");
            if (!region.isBlank()) ctx.append("- Server region/location: ").append(region).append("\n");

            // Performance data — only collected when the question is actually about performance,
            // to avoid any unnecessary server overhead on every single AI question otherwise.
            boolean performanceQuestion = lower.contains("tps") || lower.contains("lag") || lower.contains("laggy")
                || lower.contains("mspt") || lower.contains("performance") || lower.contains("slow")
                || lower.contains("ping") || lower.contains("latency") || lower.contains("region")
                || lower.contains("bagal") || lower.contains("mabagal");
            // Triggered by words such as 'lag', 'tps' or 'ping'; substring matching means 'ping'
            // also fires on 'shopping'.
            if (performanceQuestion) {
                ctx.append(buildPerformanceContext());
            }

            // Link status — allows the bot to answer whether a person is linked to Minecraft.
            if (lower.contains("link") || lower.contains("naka-link") || lower.contains("naka link")) {
                // Only the asker's own link status is looked up.
                boolean isLinked = plugin.getLinkManager() != null && plugin.getLinkManager().isLinkedByDiscord(event.getAuthor().getId());
                ctx.append("- Account link status for ").append(event.getAuthor().getAsMention())
                   .append(" (the person asking): ").append(isLinked ? "LINKED" : "NOT LINKED").append("\n");
            }

            // Ban info — only looked up when the question mentions bans or punishments
            boolean hasBanKeywords = lower.contains("ban") || lower.contains("punish") || lower.contains("reason")
                || lower.contains("naban") || lower.contains("bakit") || lower.contains("why");
            // Each distinct word of three or more characters, stripped to letters, digits and '_',
            // is looked up as a player name; 'why was Player_7 banned?' checks 'why', 'was',
            // 'Player_7' and 'banned'.
            if (plugin.getBanManager() != null && hasBanKeywords) {
                java.util.Set<String> checkedNames = new java.util.HashSet<>();
                for (String word : text.split("\\s+")) {
                    String cleanWord = word.replaceAll("[^a-zA-Z0-9_]", "");
                    // checkedNames holds lower-cased words, so a name repeated in any case is
                    // looked up once.
                    if (cleanWord.length() >= 3 && checkedNames.add(cleanWord.toLowerCase())) {
                        BanManager.BanEntry ban = plugin.getBanManager().getBan(cleanWord);
                        if (ban != null) {
                            ctx.append("- Player \"").append(ban.getName()).append("\" ban status: BANNED")
                               .append(" - Reason: \"").append(ban.getReason()).append("\"")
                               .append(" - Banned by: ").append(ban.getBannedBy())
                               .append(" - Expires: ").append(plugin.getBanManager().formatExpiry(ban.getExpiry())).append("\n");
                        } else if (cleanWord.length() >= 3 && !cleanWord.equalsIgnoreCase("ban") && !cleanWord.equalsIgnoreCase("why") && !cleanWord.equalsIgnoreCase("ang") && !cleanWord.equalsIgnoreCase("yung") && !cleanWord.equalsIgnoreCase("naban") && !cleanWord.equalsIgnoreCase("bakit") && !cleanWord.equalsIgnoreCase("the")) {
                            if (cleanWord.length() >= 4 && cleanWord.matches("[a-zA-Z0-9_]+")) {
                                ctx.append("- Player \"").append(cleanWord).append("\" ban status: NOT BANNED\n");
                            }
                        }
                    }
                }
            }

            // Tier info — only looked up for online players when the question mentions tiers
            boolean hasTierKeywords = lower.contains("tier") || lower.contains("anong tier") || lower.contains("ano tier") || lower.contains("what tier");
            if (plugin.getTierManager() != null && hasTierKeywords) {
                java.util.Set<String> checkedNames = new java.util.HashSet<>();
                java.util.Map<String, UUID> nameToUuid = new java.util.HashMap<>();
                // Tier lookups use a name-to-UUID map of online players, so offline players never
                // get a tier line.
                for (Player p : Bukkit.getOnlinePlayers()) nameToUuid.put(p.getName().toLowerCase(), p.getUniqueId());

                for (String word : text.split("\\s+")) {
                    String cleanWord = word.replaceAll("[^a-zA-Z0-9_]", "");
                    if (cleanWord.length() >= 3 && checkedNames.add(cleanWord.toLowerCase())) {
                        // Prevent triggering on common words like "ano ang tier ni..."
                        if (cleanWord.equalsIgnoreCase("tier") || cleanWord.equalsIgnoreCase("rank") || cleanWord.equalsIgnoreCase("ano") || cleanWord.equalsIgnoreCase("what") || cleanWord.equalsIgnoreCase("ang") || cleanWord.equalsIgnoreCase("yung") || cleanWord.equalsIgnoreCase("the") || cleanWord.equalsIgnoreCase("is") || cleanWord.equalsIgnoreCase("ni") || cleanWord.equalsIgnoreCase("ng") || cleanWord.equalsIgnoreCase("anong")) continue;

                        // Words are matched case-insensitively against online names after the
                        // filler words are skipped.
                        UUID uuid = nameToUuid.get(cleanWord.toLowerCase());
                        if (uuid != null) {
                            try {
                                String tier = plugin.getTierManager().getTier(uuid);
                                ctx.append("- Player \"").append(cleanWord).append("\" current tier: ").append(tier).append("\n");
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }

            return ctx.toString();
        } catch (Exception e) {
            plugin.getLogger().warning("[DiscordManager] Error building AI live-data context: " + e.getMessage());
            // Any failure returns an empty context, so the AI call still goes ahead without live
            // data.
            return "";
        }
    }

    /**
     * Collects TPS, MSPT and a player ping summary for the AI context; each part is added only if
     * it could be read.
     */
    private String buildPerformanceContext() {
        StringBuilder ctx = new StringBuilder();
        // TPS — Paper-specific API, may not exist on plain Spigot, so we guard it.
        try {
            // Catching Throwable matters here: a server without this method throws
            // NoSuchMethodError, an Error that catch (Exception) would not catch.
            double[] tps = Bukkit.getServer().getTPS();
            if (tps != null && tps.length >= 3) {
                ctx.append("- TPS (1m / 5m / 15m): ").append(String.format("%.2f", tps[0]))
                   .append(" / ").append(String.format("%.2f", tps[1]))
                   .append(" / ").append(String.format("%.2f", tps[2])).append("\n");
            }
        } catch (Throwable ignored) {}
        // MSPT — Paper-specific too, same guard.
        try {
            double mspt = Bukkit.getServer().getAverageTickTime();
            ctx.append("- MSPT (average tick time): ").append(String.format("%.2f", mspt)).append("ms\n");
        } catch (Throwable ignored) {}
        // Player ping summary
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        if (!online.isEmpty()) {
            // min starts at Integer.MAX_VALUE so the first player sets it; pings 40, 60 and 95
            // give '40ms / 65ms / 95ms', the average truncated by integer division.
            int minPing = Integer.MAX_VALUE, maxPing = 0, totalPing = 0;
            for (Player p : online) {
                int ping = p.getPing();
                minPing = Math.min(minPing, ping);
                maxPing = Math.max(maxPing, ping);
                totalPing += ping;
            }
            int avgPing = totalPing / online.size();
            ctx.append("- Player latency right now (min/avg/max): ").append(minPing).append("ms / ")
               .append(avgPing).append("ms / ").append(maxPing).append("ms\n");
        }
        return ctx.toString();
    }

    /**
     * Answers a quick question with the AI helper, using live server data as context.
     * Requests are rate-limited per channel; the reply may also carry a moderation action.
     */
    private void handleQuickQuestion(MessageReceivedEvent event, String question) {
        // Handles '?question' messages with the same cooldown and delivery as a mention, except
        // that a blank reply posts nothing.
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) return;

        // Per-channel cooldown to avoid request flooding by everyone.
        long cooldownMs = discordConfig.getLong("ai.cooldown-seconds", 5L) * 1000L;
        String channelId = event.getChannel().getId();
        long now = System.currentTimeMillis();
        Long lastAt = aiCooldownByChannel.get(channelId);
        if (lastAt != null && (now - lastAt) < cooldownMs) return; // silently ignore spam
        aiCooldownByChannel.put(channelId, now);

        String extra = buildLiveDataContext(event, question);
        String requesterDiscordId = event.getAuthor().getId();

        // Keep "Bot is typing..." visible until real AI reply arrives.
        ScheduledFuture<?> typingTask = keepTyping(event.getChannel());
        // The question, live context, channel and requester ID all go to the helper, which also
        // gets the Discord ID to attribute the request.
        plugin.getAiHelper().ask(question, extra, channelId, requesterDiscordId)
            .whenComplete((ignored, throwable) -> stopTyping(typingTask))
            .thenAccept(reply -> {
                if (reply == null || reply.isBlank()) return;
                // Permission is checked when the reply arrives, unlike the other AI paths, which
                // capture it before the request.
                deliverAiReplyWithAction(event, reply, canPerformAiActions(event));
            });
    }

    // ── AI: Image Generation ──────────────────────────────────────────────────

    /**
     * Handles the {@code !generate} command.
     * Calls {@code ImageGenHelper.generate()} asynchronously and uploads the result as a file attachment.
     */
    private void handleImageGeneration(MessageReceivedEvent event, String prompt) {
        // Replies with a setup hint when image generation is off and with an example when the
        // prompt is blank; this path has no cooldown.
        if (plugin.getImageGenHelper() == null || !plugin.getImageGenHelper().isEnabled()) {
            event.getMessage().reply("❌ Image generation is not enabled. Ask an admin to set it up in `discord.yml`.")
                .mentionRepliedUser(false).queue();
            return;
        }
        if (prompt.isBlank()) {
            event.getMessage().reply("❓ Give me a prompt! Example: `!generate a glowing blue minecraft sword`")
                .mentionRepliedUser(false).queue();
            return;
        }

        // Cap prompt length to avoid giant inputs
        String cappedPrompt = prompt.length() > 500 ? prompt.substring(0, 500) : prompt;

        // Show typing indicator
        event.getChannel().sendTyping().queue(ignored -> {}, err -> {});
        // A status reply is posted first and generation starts only once it exists; the result
        // either edits the status into an error or deletes it and posts the image with the prompt
        // as caption. A prompt over 500 characters is sent as its first 500.
        event.getMessage().reply("🎨 Generating image... this may take up to 30 seconds on the free tier.")
            .mentionRepliedUser(false)
            .queue(statusMsg -> {
                plugin.getImageGenHelper().generate(cappedPrompt).thenAccept(imageBytes -> {
                    // null bytes are how the helper reports failure.
                    if (imageBytes == null) {
                        statusMsg.editMessage("❌ Image generation failed. The model might still be loading — try again in ~30 seconds.").queue();
                        return;
                    }
                    String filename = "generated.png";
                    statusMsg.delete().queue();
                    // The image is uploaded as 'generated.png'; an upload failure replies to the
                    // original message.
                    event.getChannel().sendFiles(FileUpload.fromData(imageBytes, filename))
                        .addContent("🖼️ **" + cappedPrompt + "**")
                        .queue(s -> {},
                               err -> event.getMessage().reply("❌ Failed to upload image.").mentionRepliedUser(false).queue());
                });
            });
    }

    // ── AI: Text-to-Speech ────────────────────────────────────────────────────

    /**
     * Handles the {@code !speak} command: speaks the given text in the caller's voice channel
     * via {@code VoiceHelper}.
     */
    private void handleTtsSpeak(MessageReceivedEvent event, String text) {
        // Needs TTS enabled, non-blank text, a resolvable member and the member sitting in a voice
        // channel, checked in that order, each with its own reply.
        if (plugin.getVoiceHelper() == null || !plugin.getVoiceHelper().isEnabled()) {
            event.getMessage().reply("❌ TTS is not enabled. Ask an admin to configure it in `discord.yml`.")
                .mentionRepliedUser(false).queue();
            return;
        }
        if (text.isBlank()) {
            event.getMessage().reply("❓ What should I say? Example: `!speak Welcome to Oakvale!`")
                .mentionRepliedUser(false).queue();
            return;
        }
        Member member = event.getMember();
        if (member == null) {
            event.getMessage().reply("❌ Can't resolve your Discord member info.").mentionRepliedUser(false).queue();
            return;
        }
        GuildVoiceState voiceState = member.getVoiceState();
        if (voiceState == null || !voiceState.inAudioChannel()) {
            event.getMessage().reply("🔊 You need to be in a voice channel first!").mentionRepliedUser(false).queue();
            return;
        }

        // Cap text length before speaking
        String cappedText = text.length() > 500 ? text.substring(0, 500) : text;
        // Text beyond 500 characters is dropped before speaking; the status reply is edited with
        // the outcome once playback finishes or fails.
        event.getMessage().reply("🔊 Joining your VC to speak...")
            .mentionRepliedUser(false)
            .queue(statusMsg -> plugin.getVoiceHelper().speakInMemberVC(member, cappedText).thenAccept(success -> {
                if (success) {
                    statusMsg.editMessage("✅ Done speaking!").queue();
                } else {
                    statusMsg.editMessage("❌ Failed to play audio. Make sure I have permission to join VC, and that `ffmpeg` is installed on the server.").queue();
                }
            }));
    }



    /**
     * Immutable snapshot of host CPU and memory, filled by getSystemStats and shared by
     * !serverabout and /serverstats.
     */
    public static final class SystemStats {
        /**
         * Process CPU load in percent, or a negative value when the JVM could not measure it.
         */
        public final double cpuLoadPercent;
        public final int    cpuCores;
        public final long   usedRamBytes;
        public final long   totalRamBytes;

        public SystemStats(double cpuLoadPercent, int cpuCores, long usedRamBytes, long totalRamBytes) {
            this.cpuLoadPercent = cpuLoadPercent;
            this.cpuCores       = cpuCores;
            this.usedRamBytes   = usedRamBytes;
            this.totalRamBytes  = totalRamBytes;
        }

        /**
         * A negative load prints 'N/A'; otherwise one decimal, so 37.26 gives '37.3%'.
         */
        public String cpuFormatted() {
            return cpuLoadPercent < 0 ? "N/A" : String.format("%.1f%%", cpuLoadPercent);
        }

        /**
         * Bytes to GiB by dividing by 1024³: 6,442,450,944 used of 17,179,869,184 gives
         * '6.00gb/16gb', the total shown without decimals.
         */
        public String ramFormatted() {
            double usedGb  = usedRamBytes  / (1024.0 * 1024 * 1024);
            double totalGb = totalRamBytes / (1024.0 * 1024 * 1024);
            return String.format("%.2fgb/%.0fgb", usedGb, totalGb);
        }
    }

    /**
     * AutoMod: deletes a message that matches a banned-word pattern and times out its author.
     * Owners, exempt roles and staff are skipped.
     * Returns true if the message was handled and further processing should stop.
     */
    private boolean checkAndHandleBadWord(MessageReceivedEvent event,
                                           String content) {
    
        // Only text channels are moderated, and only messages with a member; threads and other
        // channel types pass through unchecked.
        if (!(event.getChannel() instanceof TextChannel channel)) return false;
        Member member = event.getMember();
        if (member == null) return false;

        
        // Owners, members with an exempt role and staff skip AutoMod, checked in that order.
        if (isOwner(event.getAuthor())) return false;

        
        if (!autoModExemptRoles.isEmpty()) {
            for (Role r : member.getRoles()) {
                if (autoModExemptRoles.contains(r.getId())) return false;
            }
        }

        
        if (hasStaffModerationRole(member)) return false;

        
        // The content is lower-cased even though the patterns are already case-insensitive;
        // patterns are tried in config order and the first match ends the loop.
        String lower = content.toLowerCase();
        String matchedWord = null;
        for (Pattern p : autoModPatterns) {
            if (p.matcher(lower).find()) {
                // Recovers the plain word from the pattern text by removing the boundary and quote
                // markers, so '(?i)\b\Qspam\E\b' becomes 'spam' for the timeout reason and the
                // log.
                matchedWord = p.pattern().replace("(?i)\\b", "").replace("\\b", "").replace("\\Q","").replace("\\E","");
                break;
            }
        }
        if (matchedWord == null) return false;
        final String word = matchedWord;

        String authorId  = event.getAuthor().getId();
        // The mention is built from the ID so the warning embed pings the author.
        final String mention = "<@" + authorId + ">";
        final String tag     = event.getAuthor().getAsTag();
        
        // The delete is queued before the timeout; a failed delete is only logged and the timeout
        // still goes ahead.
        event.getMessage().delete().queue(
                null,
                err -> plugin.getLogger().warning("[AutoMod] Could not delete message: " + err.getMessage())
        );

        
        // merge adds 1 to the stored count, or stores 1 for a first offence, and returns the new
        // value, so a third offence gives 3.
        int warnings = autoModWarnings.merge(authorId, 1, Integer::sum);

        
        // Timeout for the configured minutes; both outcomes post a warning embed in the channel,
        // the failure version without the mute line and with a log hint about permissions.
        member.timeoutFor(autoModTimeoutMinutes, TimeUnit.MINUTES)
                .reason("AutoMod: banned word used (" + word + ")")
                .queue(
                        // Success — timeout applied
                        ok -> {
                            EmbedBuilder eb = new EmbedBuilder();
                            eb.setColor(Color.decode("#e85050"));
                            eb.setTitle("🚫 AutoMod — Message Removed");
                            eb.setDescription(
                                    mention + " **Your message was removed** for containing prohibited language.\n\n" +
                                            "You have been **muted for " + autoModTimeoutMinutes + " minute(s)**.");
                            eb.addField("⚠️ Warnings",
                                    "This is warning **#" + warnings + "**.",
                                    false);
                            eb.addField("📋 Reminder",
                                    "Please follow the server's rules and keep the chat respectful.\nRepeated violations may result in a permanent ban.",
                                    false);
                            eb.setFooter("SampleCraft AutoMod", null);
                            eb.setTimestamp(Instant.now());
                            channel.sendMessageEmbeds(eb.build()).queue();
                            plugin.getLogger().info("[AutoMod] Timed out " + tag
                                    + " for " + autoModTimeoutMinutes + "m (warning #" + warnings + ", word: " + word + ")");
                        },
                        // Failure — timeout could not be applied
                        err -> {
                            EmbedBuilder eb = new EmbedBuilder();
                            eb.setColor(Color.decode("#e85050"));
                            eb.setTitle("🚫 AutoMod — Message Removed");
                            eb.setDescription(
                                    mention + " **Your message was removed** for containing prohibited language.\n\n" +
                                            "⚠️ Warning **#" + warnings + "** — continued violations may result in a ban.");
                            eb.setFooter("SampleCraft AutoMod", null);
                            eb.setTimestamp(Instant.now());
                            channel.sendMessageEmbeds(eb.build()).queue();
                            plugin.getLogger().warning("[AutoMod] Could not timeout " + tag
                                    + ": " + err.getMessage()
                                    + " — does the bot have Moderate Members permission?");
                        }
                );
        // true is returned once the requests are queued, so onMessageReceived stops here even if
        // the delete or timeout later fails.
        return true; 
    }

    /**
     * Entry point for guild messages. Handlers are tried in a fixed order and the first that
     * claims the message returns, so AutoMod runs before the AI channel, which runs before the
     * mention guards, AI commands, ticket replies, the chat bridge and utility commands.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Bot messages, including this bot's own, and direct messages are ignored.
        if (event.getAuthor().isBot()) return;
        if (!event.isFromGuild()) return;

        String raw = event.getMessage().getContentRaw();

        
        // AutoMod comes first, so a removed message never reaches the AI or the Minecraft chat
        // bridge.
        if (autoModEnabled) {
            if (checkAndHandleBadWord(event, raw)) return;
        }

        // ── Dedicated AI channel ─────────────────────────────────────────────
        String aiChannelId = discordConfig.getString("ai.dedicated-channel-id", "");
        // In the dedicated AI channel every message goes to the AI and nothing after this point
        // runs, including the owner and protected-user guards.
        if (!aiChannelId.isEmpty() && !aiChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
            if (event.getChannel().getId().equals(aiChannelId)) {
                handleDedicatedAiChannel(event, raw);
                return;
            }
        }

        // Owner @mention guard
        if (handleOwnerMentionGuard(event, raw)) return;

        // Protected user @mention guard
        if (handleProtectedUserMentionGuard(event)) return;

        // ── AI: ?<question> ────────────────────────────────────────
        if (raw.startsWith("?") && raw.length() > 1) {
            // '?' followed by text: '? what is the ip' gives 'what is the ip'; a lone '?' or '?'
            // followed by spaces falls through to the next checks.
            String question = raw.substring(1).trim();
            if (!question.isEmpty()) {
                handleQuickQuestion(event, question);
                return;
            }
        }

        // ── AI Image: !generate / !gen ─────────────────────────────────────
        if (raw.startsWith("!generate ") || raw.startsWith("!gen ")) {
            // '!generate ' is 10 characters and '!gen ' is 5, so '!gen a red sword' gives 'a red
            // sword'.
            handleImageGeneration(event, raw.startsWith("!generate ")
                    ? raw.substring(10).trim() : raw.substring(5).trim());
            return;
        }

        // ── AI TTS: !speak <text> ──────────────────────────────────────────
        if (raw.startsWith("!speak ")) {
            // '!speak ' is 7 characters, so '!speak hello' gives 'hello'.
            handleTtsSpeak(event, raw.substring(7).trim());
            return;
        }

        // ── AI: image, TTS (English or Tagalog) or reply via @mention ─────
        if (jda != null && event.getMessage().getMentions()
                .isMentioned(jda.getSelfUser(), Message.MentionType.USER)) {
            // The lower-cased copy is used only to detect a keyword; the prompt passed on keeps
            // the original case.
            String stripped = raw.replaceAll("<@!?\\d+>", "").trim().toLowerCase();
            if (stripped.startsWith("generate ") || stripped.startsWith("gumawa ng larawan")
                    || stripped.startsWith("gen ") || stripped.startsWith("create image")
                    || stripped.startsWith("make image") || stripped.startsWith("draw ")) {
                // replaceFirst with a case-insensitive anchored group removes the keyword and any
                // following spaces, so '<@1> Draw a castle' gives 'a castle'; 'generate' is listed
                // before 'gen' so the longer word is removed whole.
                String imgPrompt = raw.replaceAll("<@!?\\d+>", "").trim()
                        .replaceFirst("(?i)^(gumawa ng larawan|generate|gen|create image|make image|draw)\\s*", "").trim();
                handleImageGeneration(event, imgPrompt);
                return;
            }
            if (stripped.startsWith("sabihin ") || stripped.startsWith("say ")
                    || stripped.startsWith("speak ") || stripped.startsWith("basahin ")) {
                // Same stripping for the speech keywords, so 'say hello all' gives 'hello all'.
                String ttsText = raw.replaceAll("<@!?\\d+>", "").trim()
                        .replaceFirst("(?i)^(sabihin|say|speak|basahin)\\s*", "").trim();
                handleTtsSpeak(event, ttsText);
                return;
            }
            // Plain @mention → AI response
            handleAiMention(event);
            return;
        }

        // ── AI: Ticket channel auto-respond ────────────────────────────────
        if (event.getChannel() instanceof TextChannel tc
                && isTicketChannel(tc) && isTicketActionMessage(raw)) {
            // Ticket messages about a ticket action or rank purchase get an automatic AI reply;
            // other ticket messages fall through to the later checks.
            handleTicketAiMessage(event, raw);
            return;
        }

        // Minecraft Chat Bridge
        String mcChatId = discordConfig.getString("minecraft-chat-channel-id", "");
        // Bridge channel: messages here are relayed into in-game chat, only from linked accounts
        // and after mass mentions and adverts are filtered.
        if (!mcChatId.isEmpty() && !mcChatId.equals("YOUR_CHANNEL_ID_HERE")
                && event.getChannel().getId().equals(mcChatId)) {

            String discordId = event.getAuthor().getId();
            // Link lookup by Discord ID; null means the author has not linked.
            UUID mcUuid = plugin.getLinkManager().getMcUuid(discordId);

            // Must be linked
            if (mcUuid == null) {
                // Unlinked senders have the message deleted and get a DM explaining how to link; a
                // closed DM channel is ignored.
                event.getMessage().delete().queue();
                event.getAuthor().openPrivateChannel().queue(ch ->
                        ch.sendMessage("❌ **Only linked accounts can chat in this channel.**\n"
                                + "Link your Minecraft account first using `/link <code>` in Discord (get the code in-game with `/link`).")
                                .queue(),
                        __ -> {});
                return;
            }

            // Block @everyone and @here from mc-chat channel
            if (raw.contains("@everyone") || raw.contains("@here")) {
                // Raw '@everyone' or '@here' text gets the message deleted and a DM to the sender.
                event.getMessage().delete().queue();
                event.getAuthor().openPrivateChannel().queue(ch ->
                        ch.sendMessage("❌ **You cannot use `@everyone` or `@here` in the Minecraft chat channel.**")
                                .queue(),
                        __ -> {});
                return;
            }

            // Block advertising and punish the linked player in-game
            if (plugin.getAntiAdvertiseManager().isEnabled()
                    && plugin.getAntiAdvertiseManager().findMatch(raw) != null) {
                event.getMessage().delete().queue();
                event.getAuthor().openPrivateChannel().queue(ch ->
                        ch.sendMessage("❌ **Your message was blocked (advertising) and you were muted in-game.**")
                                .queue(),
                        __ -> {});
                // The punishment targets the linked Minecraft name, or the UUID string when the
                // server has no name for it, and runs on the global scheduler.
                OfflinePlayer punishTarget = Bukkit.getOfflinePlayer(mcUuid);
                final String punishName = punishTarget.getName() != null ? punishTarget.getName() : mcUuid.toString();
                plugin.getScheduler().runGlobal(() ->
                        plugin.getAntiAdvertiseManager().punish(punishName));
                return;
            }

            final OfflinePlayer mcPlayer = Bukkit.getOfflinePlayer(mcUuid);
            final String mcName = mcPlayer.getName() != null ? mcPlayer.getName() : mcUuid.toString();

            // The linked player's group display name becomes the bracketed rank tag in the in-game
            // line.
            final String primaryGroup = plugin.getLinkManager().getPrimaryGroupDisplayName(mcUuid);

            // Line breaks become spaces and the section sign is removed, so the relayed text stays
            // on one chat line and carries no Minecraft formatting codes.
            final String finalMsg = raw.replaceAll("[\\r\\n]+", " ").replace("\u00A7", "");
            plugin.getScheduler().runGlobal(() -> {
                // color() is applied to the prefix only; the message is appended afterwards, so
                // '&' codes typed in Discord stay as literal text in game.
                String msg = plugin.getMessageManager().color(
                        "&8[&b&lDiscord&8] &7[&f" + primaryGroup + "&7] &f" + mcName + " &8» &7") + finalMsg;
                Bukkit.broadcastMessage(msg);
                plugin.getLogger().info("[DiscordChat] " + primaryGroup + " " + mcName + " " + "» " + finalMsg);
            });

            // React with ✅ to confirm
            event.getMessage().addReaction(Emoji.fromUnicode("✅")).queue(v -> {}, __ -> {});
            return;
        }

        // Utility commands
                if (raw.equalsIgnoreCase("!ip")) {
            // '!ip' shows address and live stats: Bukkit values are read on the global scheduler,
            // then the embed is built and sent from an async task.
            plugin.getScheduler().runGlobal(() -> {
                // TPS is capped at 20.0, so a reading of 20.03 shows as 20.00.
                double tps = Math.min(Bukkit.getTPS()[0], 20.0);

                
                // getMspt falls back to reflection and then to an estimate from TPS when the
                // direct call is not available.
                double mspt = getMspt();

                int online  = Bukkit.getOnlinePlayers().size();
                int max     = Bukkit.getMaxPlayers();

                
                long ping = getPingMs();

                // Build list of online staff
                StringBuilder staffSb = new StringBuilder();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Staff here means online players with the staffmod.staff permission; with
                    // none the field shows 'None'.
                    if (p.hasPermission("staffmod.staff")) {
                        if (staffSb.length() > 0) staffSb.append(", ");
                        staffSb.append(p.getName());
                    }
                }
                String staffList = staffSb.length() > 0 ? staffSb.toString() : "None";

                String serverName = discordConfig.getString("server-name", plugin.getServerName());
                // Missing address or port keys fall back to built-in defaults, 25565 for the port.
                String ip         = discordConfig.getString("status-settings.server-ip",   "play.samplecraft.example");
                int    port       = discordConfig.getInt   ("status-settings.server-port", 25565);
                String logoUrl    = discordConfig.getString("status-settings.server-logo-url", "");

                plugin.getScheduler().runAsync(() -> {
                    EmbedBuilder eb = EmbedConfig.withFooter(plugin, "status", EmbedConfig.color(plugin, "status", EmbedConfig.BLUE()), EmbedConfig.msg(plugin, "status.title", serverName));
                    eb.addField(EmbedConfig.msg(plugin, "status.field-ip",   "IP"),    ip,                   true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-port", "Port"),  String.valueOf(port), true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-tps",  "TPS"),   String.format("%.2f", tps),    true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-mspt", "MSPT"),  String.format("%.2f ms", mspt), true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-ping", "Ping"),  ping + "ms",         true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-players", "Players Online"), online + "/" + max,  true);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-staff", "Staff"), staffList,            true);
                    // The thumbnail is set only for a configured logo that is not the placeholder
                    // text.
                    if (!logoUrl.isEmpty() && !logoUrl.equals("YOUR_SERVER_LOGO_URL_HERE")) eb.setThumbnail(logoUrl);
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                });
            });

        } else if (raw.equalsIgnoreCase("!online")) {
            // '!online' lists online names joined by ', ', or 'No players online.' when nobody is
            // on.
            plugin.getScheduler().runGlobal(() -> {
                int online = Bukkit.getOnlinePlayers().size();
                int max    = Bukkit.getMaxPlayers();
                String names = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.joining(", "));
                if (names.isEmpty()) names = "No players online.";

                String serverName = discordConfig.getString("server-name", plugin.getServerName());
                String logoUrl    = discordConfig.getString("status-settings.server-logo-url", "");

                final String fNames = names;
                plugin.getScheduler().runAsync(() -> {
                    EmbedBuilder eb = EmbedConfig.withFooter(plugin, "status", EmbedConfig.color(plugin, "status", EmbedConfig.BLUE()), EmbedConfig.msg(plugin, "status.title", serverName));
                    eb.addField(EmbedConfig.msg(plugin, "status.field-players", "Players Online"), online + "/" + max, false);
                    eb.addField(EmbedConfig.msg(plugin, "status.field-list", "List"), fNames, false);
                    if (!logoUrl.isEmpty() && !logoUrl.equals("YOUR_SERVER_LOGO_URL_HERE")) eb.setThumbnail(logoUrl);
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                });
            });

        } else if (raw.equalsIgnoreCase("!serverabout")) {
            // Restricted to members with the server-about role
            if (!hasServerAboutRole(event.getMember())) {
                // Without a role from serverabout-allowed-roles the command is refused; an empty
                // list refuses everyone.
                event.getChannel().sendMessage("❌ You don't have permission to use `!serverabout`.").queue();
                return;
            }
            plugin.getScheduler().runGlobal(() -> {
                double tps  = Math.min(Bukkit.getTPS()[0], 20.0);
                double mspt = getMspt();
                int online  = Bukkit.getOnlinePlayers().size();
                int max     = Bukkit.getMaxPlayers();

                String serverName    = discordConfig.getString("server-name", plugin.getServerName());
                String logoUrl       = discordConfig.getString("status-settings.server-logo-url", "");
                String version       = discordConfig.getString("serverabout-settings.server-version", "1.21.x");
                String storage       = discordConfig.getString("serverabout-settings.storage",        "N/A");

                plugin.getScheduler().runAsync(() -> {
                    // getSystemStats can sleep 600 ms for a second CPU sample; here it runs on the
                    // async task.
                    SystemStats stats = getSystemStats();
                    String cpuUsageFinal  = stats.cpuFormatted();
                    String cpuCoresFinal  = String.valueOf(stats.cpuCores);
                    // Same GiB conversion as SystemStats, with two decimals on both sides, for
                    // example '6.00 GB / 16.00 GB'.
                    String memFinal       = String.format("%.2f GB / %.2f GB",
                            stats.usedRamBytes  / (1024.0 * 1024 * 1024),
                            stats.totalRamBytes / (1024.0 * 1024 * 1024));

                    EmbedBuilder eb = EmbedConfig.withFooter(plugin, "status", EmbedConfig.color(plugin, "status", EmbedConfig.BLUE()), EmbedConfig.msg(plugin, "status.title", serverName));
                    eb.addField("TPS",            String.format("%.2f", tps),        true);
                    eb.addField("MSPT",           String.format("%.2f ms", mspt),    true);
                    // Zero-width field name and value act as an invisible third column, so each
                    // inline row holds exactly three fields.
                    eb.addField("\u200B",          "\u200B",                           true);
                    eb.addField("CPU Usage",      cpuUsageFinal,                      true);
                    eb.addField("CPU Cores",      cpuCoresFinal,                      true);
                    eb.addField("\u200B",          "\u200B",                           true);
                    eb.addField("Memory Used",    memFinal,                           false);
                    eb.addField("Storage",        storage,                            true);
                    eb.addField("Version",        version,                            true);
                    eb.addField("Players Online", online + "/" + max,               true);
                    if (!logoUrl.isEmpty() && !logoUrl.equals("YOUR_SERVER_LOGO_URL_HERE")) eb.setThumbnail(logoUrl);
                    event.getChannel().sendMessageEmbeds(eb.build()).queue();
                });
            });

        } else if (raw.toLowerCase().startsWith("!announce ")) {
            // Text after '!announce ', which is 10 characters; the prefix test ignores case but
            // the text keeps its own.
            String msg = raw.substring("!announce ".length()).trim();
            if (!msg.isEmpty()) sendAnnounceEmbed(event, msg);
            else event.getChannel().sendMessage("Usage: `!announce <message>`").queue();

        } else if (raw.toLowerCase().startsWith("!suggest ")) {
            // Same for '!suggest ', 9 characters; this posts an embed to the suggest channel
            // rather than storing an entry like /suggest submit does.
            String msg = raw.substring("!suggest ".length()).trim();
            if (!msg.isEmpty()) handleSuggestCommand(event, msg);
            else event.getChannel().sendMessage("Usage: `!suggest <message>`").queue();
        }
    }

    /**
     * Wraps dispatch so any exception is logged with its stack trace and the user gets an error
     * reply instead of a failed interaction.
     */
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        try {
            handleSlashCommandInteraction(event);
        } catch (Exception e) {
            plugin.getLogger().severe("[StaffModeration] Error handling slash command '"
                    + event.getName() + "': " + e.getMessage());
            e.printStackTrace();
            safeReplyError(event);
        }
    }

    /**
     * Name-based dispatch. Public commands come first and return; everything after the role gate
     * needs the staff role, except /tier, which Tester-role holders may also use.
     */
    private void handleSlashCommandInteraction(SlashCommandInteractionEvent event) {
            if (event.getName().equals("link")) {
                handleLinkSlash(event);
                return;
            }
            if (event.getName().equals("link-help")) {
                handleLinkHelpSlash(event);
                return;
            }
            if (event.getName().equals("help")) {
                handleHelpSlash(event);
                return;
            }
            if (event.getName().equals("dailyrewards")) {
                handleDailyRewardsSlash(event);
                return;
            }
            if (event.getName().equals("syncrank")) {
                handleSyncRankSlash(event);
                return;
            }
            if (event.getName().equals("syncrankplayer")) {
                handleSyncRankPlayerSlash(event);
                return;
            }
            if (event.getName().equals("unlink")) {
                handleUnlinkSlash(event); // Public command
                return;
            }
            if (event.getName().equals("pre-register")) {
                handlePreRegisterSlash(event); // Public command
                return;
            }
            if (event.getName().equals("kills")) {
                handleKillsSlash(event);
                return;
            }
            if (event.getName().equals("deaths")) {
                handleDeathsSlash(event);
                return;
            }
            if (event.getName().equals("playerinfo")) {
                handlePlayerInfoSlash(event);
                return;
            }
            if (event.getName().equals("serverinfo")) {
                handleServerInfoSlash(event);
                return;
            }
            if (event.getName().equals("serverrate")) {
                // /serverrate submit is public, and any other /serverrate subcommand shows the
                // average.
                if ("submit".equals(event.getSubcommandName())) {
                    handleServerRateSubmitSlash(event); // Public command
                } else {
                    handleServerRateSlash(event);
                }
                return;
            }
            if (event.getName().equals("baltop")) {
                handleBaltopSlash(event);
                return;
            }
            if (event.getName().equals("coinflip")) {
                handleCoinflipSlash(event);
                return;
            }
            // Handle suggestion/bug submit commands - these are also public commands
            if (event.getName().equals("suggest") && "submit".equals(event.getSubcommandName())) {
                handleFeedbackSubmitSlash(event, plugin.getSuggestionManager(), "suggestion");
                return;
            }
            if (event.getName().equals("bugs") && "submit".equals(event.getSubcommandName())) {
                handleFeedbackSubmitSlash(event, plugin.getBugManager(), "bug report");
                return;
            }
            // All other commands require the StaffModeration role; /tier also lets Tester-role
            // holders through to its start and stop checks below.
            // We check this once for all staff-only commands instead of repeating in each handler.
            if (!hasStaffModerationRole(event.getMember())
                    && !(event.getName().equals("tier") && hasTesterRole(event.getMember()))) {
                // Users without the staff role, and without the Tester role for /tier, get an
                // ephemeral refusal.
                event.reply(EmbedConfig.msg(plugin, "ai-reply.no-permission", "❌ You need the **StaffModeration** role to use this command."))
                        .setEphemeral(true).queue();
                return;
            }
            // Moderation commands that require a linked account
            if (Set.of("ban", "tempban", "mute", "unmute", "tempmute", "kick", "freeze", "invsee", "screenshare", "vanish").contains(event.getName())) {
                if (plugin.getLinkManager().getMcUuid(event.getUser().getId()) == null) {
                    event.replyEmbeds(moderationErrorEmbed(
                            EmbedConfig.msg(plugin, "moderation.not-linked", "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).build())
                            .setEphemeral(true).queue();
                    return;
                }
                handleModerationSlash(event);
                return;
            }
            if (event.getName().equals("serverstats")) {
                handleServerStatsSlash(event);
                return;
            }
            if (event.getName().equals("announce")) {
                // 'message' is a required option, so getOption returns a value here.
                String announcement = event.getOption("message").getAsString();
                String staffName = event.getUser().getName();
                String channelId = discordConfig.getString("announce-channel-id", "");
                if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
                    event.reply("⚠️ `announce-channel-id` is not set in discord.yml!").setEphemeral(true).queue();
                    return;
                }
                TextChannel announceChannel = getChannel(channelId);
                if (announceChannel == null)
                {
                    event.reply("⚠️ Announce channel not found. Check `announce-channel-id` in discord.yml.").setEphemeral(true).queue();
                    return;
                }

                String serverName = discordConfig.getString("server-name", plugin.getServerName());
                String logoUrl = discordConfig.getString("status-settings.server-logo-url", "");
                String footerText = discordConfig.getString("status-settings.footer-text", serverName);

                EmbedBuilder embedBuilder = EmbedConfig.of(plugin, "announce", EmbedConfig.BLUE(),
                        EmbedConfig.msg(plugin, "announce.title", plugin.getServerName() + " | Announcement"));
                embedBuilder.setDescription(announcement);
                embedBuilder.addField("Announced By", staffName, true);
                if (isValidUrl(logoUrl)) embedBuilder.setThumbnail(logoUrl);
                embedBuilder.setFooter(footerText);
                embedBuilder.setTimestamp(Instant.now());

                // Deferred ephemerally before the channel send because the confirmation comes
                // later through the hook; the in-game broadcast only happens after Discord
                // accepted the embed.
                event.deferReply(true).queue();
                announceChannel.sendMessageEmbeds(embedBuilder.build()).queue(
                        success -> {
                            event.getHook().sendMessage("✅ Announcement sent to Discord + in-game!").setEphemeral(true).queue();
                            plugin.getScheduler().runGlobal(() ->
                                Bukkit.broadcastMessage(plugin.getMessageManager().color("&#34e8eb&l» ANNOUNCEMENT «\n&f" + announcement + "\n&8- Announced by Discord staff: &7" + staffName))
                            );
                        },
                        error -> event.getHook().sendMessage("❌ Failed to send: " + error.getMessage()).setEphemeral(true).queue()
                );
            } else if (event.getName().equals("maintenance")) {
                String reason = event.getOption("reason").getAsString();
                String estimated = event.getOption("estimated_time").getAsString();
                String priority = event.getOption("priority").getAsString();
                // Priority must be Critical, High or Normal in any letter case; the value is
                // passed on as typed.
                if (!priority.equalsIgnoreCase("Critical") && !priority.equalsIgnoreCase("High") && !priority.equalsIgnoreCase("Normal")) {
                    event.reply("⚠️ Invalid priority. Use: **Critical**, **High**, or **Normal**").setEphemeral(true).queue();
                    return;
                }
                // The manager parses the free-form estimate into minutes and starts the
                // maintenance; the in-game broadcast is queued on the global scheduler.
                long maxDurationMinutes = plugin.getMaintenanceManager().parseEstimatedTimePublic(estimated);
                plugin.getMaintenanceManager().startMaintenance(reason, estimated, priority, maxDurationMinutes);
                plugin.getScheduler().runGlobal(() ->
                    Bukkit.broadcastMessage(plugin.getMessageManager().color("&#FFD700&l⚠ SERVER MAINTENANCE ⚠\n&7Reason: &f" + reason + "\n&7Estimated: &f" + estimated + " &8| &7Priority: &c" + priority))
                );
                event.reply("✅ Maintenance started! Discord embed sent and in-game broadcast done.").setEphemeral(true).queue();
            } else if (event.getName().equals("maintenancestop")) {
                // Stopping requires an active maintenance; the stopping staff name is the Discord
                // username.
                if (!plugin.getMaintenanceManager().isActive()) {
                    event.reply("⚠️ There is no active maintenance right now.").setEphemeral(true).queue();
                    return;
                }
                String staffName = event.getUser().getName();
                plugin.getMaintenanceManager().stopMaintenance(staffName);
                plugin.getScheduler().runGlobal(() ->
                    Bukkit.broadcastMessage(plugin.getMessageManager().color("&#55ff55&l✔ MAINTENANCE ENDED\n&7The server is back to normal. Stopped by Discord staff: &f" + staffName))
                );
                event.reply("✅ Maintenance stopped! Discord embed + in-game broadcast sent.").setEphemeral(true).queue();
            } else if (event.getName().equals("report")) {
                String subcommand = event.getSubcommandName();
                // Raw List from the report manager; IDs used by /report are positions in this
                // list.
                List currentActiveReports = plugin.getReportManager().getAllReports();

                if ("list".equals(subcommand)) {
                    handleReportListSlash(event, currentActiveReports);
                    return;
                }

                int reportId = event.getOption("id").getAsInt();
                String staffName = event.getUser().getName();

                // IDs are 0-based positions: with 3 reports the valid range is #0-#2, and id 3
                // gets a hint naming that range.
                if (reportId < 0 || reportId >= currentActiveReports.size()) {
                    String hint = currentActiveReports.isEmpty()
                            ? "there are no reports right now"
                            : "valid range is #0-#" + (currentActiveReports.size() - 1);
                    event.reply("⚠️ Report ID #" + reportId + " not found — " + hint + ". Use `/report list` to see current IDs.")
                            .setEphemeral(true).queue();
                    return;
                }

                // RESOLVED is recorded before removal; OBSERVING keeps the report in the list.
                if ("resolved".equals(subcommand)) {
                    plugin.getReportManager().updateReportStatus(reportId, "RESOLVED", staffName);
                    plugin.getReportManager().removeReport(reportId);
                    event.reply("Report #" + reportId + " marked as RESOLVED and removed.").queue();
                } else if ("observed".equals(subcommand)) {
                    plugin.getReportManager().updateReportStatus(reportId, "OBSERVING", staffName);
                    event.reply("Report #" + reportId + " is now being OBSERVED by " + staffName + ".").queue();
                }
            } else if (event.getName().equals("suggest")) {
                handleFeedbackSlashCommand(event, plugin.getSuggestionManager(), "Suggestion");
            } else if (event.getName().equals("bugs")) {
                handleFeedbackSlashCommand(event, plugin.getBugManager(), "Bug report");
            } else if (event.getName().equals("tier")) {
                // Second role check inside /tier: Testers or staff may start and stop; any other
                // subcommand name does nothing.
                if ("start".equals(event.getSubcommandName())) {
                    if (!hasTesterRole(event.getMember()) && !hasStaffModerationRole(event.getMember())) {
                        event.reply("❌ You need the **Tester** role to start a Tier Test.").setEphemeral(true).queue();
                        return;
                    }
                    handleTierStartSlash(event);
                } else if ("stop".equals(event.getSubcommandName())) {
                    if (!hasTesterRole(event.getMember()) && !hasStaffModerationRole(event.getMember())) {
                        event.reply("❌ You need the **Tester** role to stop a Tier Test.").setEphemeral(true).queue();
                        return;
                    }
                    handleTierStopSlash(event);
                }
            } else if (event.getName().equals("dm")) {
                handleDmSlash(event);
            } else if (event.getName().equals("dmall")) {
                handleDmAllSlash(event);
            } else if (event.getName().equals("message")) {
                handleMessageSlash(event);
            } else if (event.getName().equals("release")) {
                handleReleaseSlash(event);
            } else if (event.getName().equals("pre-register-link")) {
                handlePreRegisterLinkSlash(event);
            } else if (event.getName().equals("aicredits")) {
                handleAiCreditsSlash(event);
            }
    }

    /**
     * Shows whether the AI can answer, based on the provider's credit status; disabled AI gets a
     * red notice without any network call.
     */
    private void handleAiCreditsSlash(SlashCommandInteractionEvent event) {
        if (plugin.getAiHelper() == null || !plugin.getAiHelper().isEnabled()) {
            EmbedBuilder embedBuilder = EmbedConfig.of(plugin, "ai-credits", EmbedConfig.RED(), "🤖 AI Credit Status");
            embedBuilder.setDescription("🔴 **Status: Not usable right now**\nThe AI assistant is disabled or missing an API key in `discord.yml` (`ai.enabled` / `ai.api-key`).");
            embedBuilder.setFooter(discordConfig.getString("status-settings.footer-text", plugin.getServerName()));
            embedBuilder.setTimestamp(Instant.now());
            event.replyEmbeds(embedBuilder.build()).setEphemeral(true).queue();
            return;
        }
        event.deferReply(true).queue(); // ephemeral; the result follows through the hook
        plugin.getAiHelper().fetchCreditStatus().thenAccept(status -> {
            String formatted = AIHelper.formatCreditStatusLong(status);
            String headline;
            Color color;
            // Status bands: null means the check failed or is unsupported (orange); remaining at
            // or below 0 is red; below 0.10 is orange; anything else, including a null remaining,
            // is green. So 0.05 left shows 'running low'.
            if (status == null) {
                headline = "🟡 **Status: Probably usable** — couldn't confirm exact quota (not OpenRouter, or the quota check itself failed). The AI will still attempt replies normally.";
                color = EmbedConfig.ORANGE();
            } else if (status.remaining() != null && status.remaining() <= 0.0) {
                headline = "🔴 **Status: Not usable** — out of AI credits. Add funds/raise the limit on this OpenRouter key, or swap to a free model.";
                color = EmbedConfig.RED();
            } else if (status.remaining() != null && status.remaining() < 0.10) {
                headline = "🟠 **Status: Usable, but running low** — top up soon to avoid interruptions.";
                color = EmbedConfig.ORANGE();
            } else {
                headline = "🟢 **Status: Usable** — the AI is fully operational.";
                color = EmbedConfig.GREEN();
            }
            EmbedBuilder embed = EmbedConfig.of(plugin, "ai-credits", color, "🤖 AI Credit Status");
            embed.setDescription(headline + "\n\n" + formatted);
            embed.setFooter(discordConfig.getString("status-settings.footer-text", plugin.getServerName()));
            embed.setTimestamp(Instant.now());
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        });
    }

    /**
     * Every added role is passed to the link manager with the member's Discord ID, one call per
     * role.
     */
    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        String discordId = event.getUser().getId();
        LinkManager lm = plugin.getLinkManager();
        if (lm == null) return; // no link manager — nothing to do
        for (Role added : event.getRoles()) {
            lm.handleDiscordRoleAssign(discordId, added.getId());
        }
    }

    /**
     * Routes buttons by custom ID: prefixed IDs carry their own state, fixed IDs open modals or
     * page through the pre-registration flow. Errors are logged and answered with safeReplyError.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
            try {
                String id = event.getComponentId();
                // 'baltop:' and 'cfhistory:' IDs encode page state after the prefix, so they are
                // matched with startsWith.
                if (id.startsWith("baltop:")) { handleBaltopButton(event, id); return; }
                if (id.startsWith("cfhistory:")) {
                    handleCoinflipHistoryButton(event, id);
                    return;
                }
                if (id.equals("coinflip_fight")) {
                    handleCoinflipFightButton(event);
                    return;
                }
                // Pre-registration buttons
                if (id.equals("prereg_start")) {
                    // Already registered users get a notice instead of page 1.
                    if (plugin.getDatabaseManager().isPreRegistered(event.getUser().getId())) {
                        event.reply("⚠️ You're **already pre-registered**! We'll DM you when the server launches.").setEphemeral(true).queue();
                        return;
                    }
                    // Empty content with an embed and the page buttons, ephemeral so only the
                    // clicker sees the flow.
                    event.reply("").addEmbeds(buildPreRegPage1().build()).addComponents(buildPreRegPage1Buttons()).setEphemeral(true).queue();
                    return;
                }
                if (id.equals("tier_join_queue")) {
                    TierManager tm = plugin.getTierManager();
                    // The modal is offered only while a Discord queue is active; otherwise the
                    // button reports that the queue is closed.
                    if (tm != null && tm.isDiscordQueueActive()) {
                        // Length 3 to 16 matches the range Minecraft usernames can have.
                        TextInput input = TextInput.create("player_name", "Your In-Game Name", TextInputStyle.SHORT)
                                .setPlaceholder("e.g. PlayerOne").setMinLength(3).setMaxLength(16).setRequired(true).build();
                        Modal modal = Modal.create("tier_queue_modal", "Join Tier Test Queue")
                                .addComponents(ActionRow.of(input)).build();
                        event.replyModal(modal).queue(s -> {}, e -> safeReplyError(event));
                    } else {
                        event.reply("❌ The Tier Test queue is no longer active.").setEphemeral(true).queue();
                    }
                    return;
                }
                if (id.equals("chatcode_answer")) {
                    // Show a modal to enter the IGN
                    TextInput input = TextInput.create("ign_input", "Your In-Game Name", TextInputStyle.SHORT)
                            .setPlaceholder("e.g. PlayerOne").setMinLength(3).setMaxLength(16).setRequired(true).build();
                    Modal modal = Modal.create("chatcode_modal", "Enter Your In-Game Name")
                            .addComponents(ActionRow.of(input)).build();
                    // A failed modal reply falls back to an error message.
                    event.replyModal(modal).queue(s -> {}, e -> safeReplyError(event));
                    return;
                }
                // Page navigation (ack + edit message in one step each)
                if (id.equals("prereg_page2")) {
                    // Page buttons edit the ephemeral message in place, acknowledging the click in
                    // the same request.
                    event.editMessageEmbeds(buildPreRegPage2().build()).setComponents(buildPreRegPage2Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_page1_back")) {
                    event.editMessageEmbeds(buildPreRegPage1().build()).setComponents(buildPreRegPage1Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_page3")) {
                    event.editMessageEmbeds(buildPreRegPage3().build()).setComponents(buildPreRegPage3Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_page2_back")) {
                    event.editMessageEmbeds(buildPreRegPage2().build()).setComponents(buildPreRegPage2Buttons()).queue();
                    return;
                }
                if (id.equals("prereg_confirm")) {
                    String dId = event.getUser().getId();
                    String dName = event.getUser().getName();
                    // addPreRegistration reports whether a new entry was added; a second confirm
                    // from the same user gives false and the notice.
                    boolean added = plugin.getDatabaseManager().addPreRegistration(dId, dName);
                    // The count is read after the insert, so it includes the confirming user.
                    int total = plugin.getDatabaseManager().getPreRegistrationCount();
                    if (added) {
                        EmbedBuilder success = new EmbedBuilder()
                            .setTitle("✅ Pre-Registration Complete!")
                            .setDescription("You're officially on the waitlist for **Nimbusvale**!\n\n" +
                                "🔔 You'll receive a **DM** from this bot the moment the server goes live.\n" +
                                "Make sure your DMs are open so you don't miss the announcement!\n\n" +
                                "**Total Pre-Registered:** `" + total + "` players")
                            .setColor(EmbedConfig.color(plugin, "success", new Color(0x34EB58)))
                            .setFooter("Nimbusvale | Pre-Registration")
                            .setTimestamp(Instant.now());
                        // The buttons are removed so this message cannot be confirmed again.
                        event.editMessageEmbeds(success.build()).setComponents(Collections.emptyList()).queue();
                    } else {
                        event.reply("⚠️ You're **already pre-registered**! We'll DM you when the server launches.").setEphemeral(true).queue();
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().severe("[StaffModeration] Error handling button interaction '" + event.getComponentId() + "': " + e.getMessage());
                e.printStackTrace();
                // Try to reply to avoid "interaction failed" on Discord's end
                safeReplyError(event);
            }
    }

    /**
     * Safely sends an error reply to an interaction, handling cases where the interaction
     * may have already been acknowledged or has expired.
     */
    private void safeReplyError(IReplyCallback event) {
        // Follows up through the hook when the interaction is already acknowledged (deferred or
        // replied), otherwise sends a first reply; both are ephemeral and any failure is
        // swallowed.
        try {
            if (event.isAcknowledged()) {
                event.getHook().sendMessage("❌ Something went wrong processing that. "
                    + "Please try again or contact an administrator.")
                    .setEphemeral(true).queue(s -> {}, e -> {});
            } else {
                event.reply("❌ Something went wrong processing that. "
                    + "Please try again or contact an administrator.")
                    .setEphemeral(true).queue(s -> {}, e -> {});
            }
        } catch (Exception ignored) {
            // If even this fails, nothing we can do
        }
    }

    /**
     * Routes modal submits by ID; unknown IDs are ignored without a reply.
     */
    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        try {
            if (event.getModalId().equals("tier_queue_modal")) {
                handleTierQueueModal(event);
            } else if (event.getModalId().equals("chatcode_modal")) {
                handleChatCodeModal(event);
            } else if (event.getModalId().equals("coinflip_fight_modal")) {
                handleCoinflipFightModal(event);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[StaffModeration] Error handling modal interaction '" + event.getModalId() + "': " + e.getMessage());
            e.printStackTrace();
            safeReplyError(event);
        }
    }

    // -----------------------------------------------
    // PRE-REGISTRATION
    // -----------------------------------------------

    private void handlePreRegisterLinkSlash(SlashCommandInteractionEvent event) {
        // Posts the public pre-registration embed with the start button; the ephemeral
        // confirmation is sent only once Discord accepted the post.
        String preRegisterChannelId = discordConfig.getString("pre-register-channel-id", "");
        if (preRegisterChannelId.isEmpty() || preRegisterChannelId.equals("YOUR_CHANNEL_ID_HERE")) {
            event.reply("⚠️ `pre-register-channel-id` is not set in discord.yml!").setEphemeral(true).queue();
            return;
        }
        TextChannel channel = getChannel(preRegisterChannelId);
        if (channel == null) { event.reply("⚠️ Pre-register channel not found. Check `pre-register-channel-id` in discord.yml.").setEphemeral(true).queue(); return; }

        String serverName = discordConfig.getString("server-name", "Nimbusvale");
        String logoUrl    = discordConfig.getString("status-settings.server-logo-url", "");

        // The count is written into the post once and is not updated as people register.
        int currentCount = plugin.getDatabaseManager().getPreRegistrationCount();

        EmbedBuilder embed = new EmbedBuilder()
            .setTitle("🔔 Pre-Register for " + serverName + "!")
            .setDescription(
                "**" + serverName + "** is coming soon and we want YOU to be the first to know!\n\n" +
                "Click the button below to pre-register. When the server launches, our bot will **DM you directly** with the server IP and launch details.\n\n" +
                "📌 Make sure your **DMs are open** from server members!\n\n" +
                "👥 **Pre-Registered:** `" + currentCount + "` players")
            .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
            .setFooter(serverName + " | Be the first to know!")
            .setTimestamp(Instant.now());

        if (isValidUrl(logoUrl)) embed.setThumbnail(logoUrl);

        channel.sendMessageEmbeds(embed.build())
            .addComponents(ActionRow.of(Button.primary("prereg_start", "📝 Pre-Register Now")))
            .queue(
                success -> event.reply("✅ Pre-registration embed posted in <#" + preRegisterChannelId + ">!").setEphemeral(true).queue(),
                error   -> event.reply("❌ Failed to post embed: " + error.getMessage()).setEphemeral(true).queue()
            );
    }

    /**
     * Opens the same three-page flow as the posted button, with the same already-registered check.
     */
    private void handlePreRegisterSlash(SlashCommandInteractionEvent event) {
        String discordId = event.getUser().getId();
        if (plugin.getDatabaseManager().isPreRegistered(discordId)) {
            event.reply("⚠️ You're **already pre-registered**! We'll DM you when the server launches.").setEphemeral(true).queue();
            return;
        }
        event.reply("").addEmbeds(buildPreRegPage1().build()).addComponents(buildPreRegPage1Buttons()).setEphemeral(true).queue();
    }

    // ── Pre-registration — Page 1 ──────────────────────────────────────

    private EmbedBuilder buildPreRegPage1() {
        // Page 1 of 3: server summary, with region and IP from status-settings and fallback texts
        // when unset.
        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle("🌐 Welcome to " + name + " Pre-Registration")
                .setDescription("**AetheriaSMP** is a competitive Survival server with custom PvP, economy, and a unique progression system.\n\nPre-registering lets us notify you **the moment the server goes live** via a direct message from this bot.\n\n📄 **Page 1 of 3** — About the Server")
                .addField("🗺️ Game Mode", "Survival SMP with custom PvP & Economy", false)
                .addField("🌍 Region", discordConfig.getString("status-settings.region", "Asia"), true)
                .addField("🔗 IP", discordConfig.getString("status-settings.server-ip", "Coming Soon"), true)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setFooter(name + " | Pre-Registration")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) builder.setThumbnail(logo);
        return builder;
    }

    /**
     * Page 1 only moves forward.
     */
    private ActionRow buildPreRegPage1Buttons() {
        return ActionRow.of(Button.primary("prereg_page2", "Next ▶"));
    }

    // ── Pre-registration — Page 2 ──────────────────────────────────────

    private EmbedBuilder buildPreRegPage2() {
        // Page 2 of 3: a fixed feature list.
        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle("📋 What to Expect")
                .setDescription("Here's what you can look forward to when **" + name + "** launches!\n\n📄 **Page 2 of 3** — Server Features")
                .addField("⚔️ Tier PvP System", "Compete in ranked 1v1 duels and earn tier badges.", false)
                .addField("💰 Custom Economy", "Sell items, run shops, and trade with other players.", false)
                .addField("🏆 Events & Rewards", "Regular in-game events with exclusive prizes.", false)
                .addField("🤝 Linked Accounts", "Sync your Discord & Minecraft account for extra perks.", false)
                .setColor(EmbedConfig.color(plugin, "tier", Color.BLUE))
                .setFooter(name + " | Pre-Registration")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) builder.setThumbnail(logo);
        return builder;
    }

    /**
     * Back to page 1 or forward to page 3.
     */
    private ActionRow buildPreRegPage2Buttons() {
        return ActionRow.of(
                Button.secondary("prereg_page1_back", "◀ Back"),
                Button.primary("prereg_page3", "Next ▶"));
    }

    // ── Pre-registration — Page 3 ──────────────────────────────────────

    private EmbedBuilder buildPreRegPage3() {
        // Page 3 of 3: shows the current count, read from the database each time the page is
        // built.
        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        int count = plugin.getDatabaseManager().getPreRegistrationCount();
        EmbedBuilder builder = new EmbedBuilder()
                .setTitle("✅ Ready to Pre-Register?")
                .setDescription("By clicking **Confirm**, you agree to be notified via DM when **" + name + "** launches.\n\n📌 Make sure your **DMs are open** from server members so the bot can reach you!\n\n📄 **Page 3 of 3** — Confirm")
                .addField("👥 Current Pre-Registrations", "`" + count + "` players", true)
                .addField("🔔 How You'll Be Notified", "DM from this bot on launch day", true)
                .setColor(EmbedConfig.color(plugin, "success", new Color(0x34EB58)))
                .setFooter(name + " | Pre-Registration")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) builder.setThumbnail(logo);
        return builder;
    }

    /**
     * Back to page 2 or the confirm button, whose ID onButtonInteraction handles by inserting the
     * registration.
     */
    private ActionRow buildPreRegPage3Buttons() {
        return ActionRow.of(
                Button.secondary("prereg_page2_back", "◀ Back"),
                Button.success("prereg_confirm", "✅ Confirm Pre-Registration"));
    }

    // ── /release ───────────────────────────────────────────────────────

    private void handleReleaseSlash(SlashCommandInteractionEvent event) {
        // DMs every pre-registered user a launch embed; requires a guild context and at least one
        // registration.
        if (event.getGuild() == null) {
            event.reply("❌ Could not retrieve the guild.").setEphemeral(true).queue();
            return;
        }

        List<String> ids = plugin.getDatabaseManager().getAllPreRegisteredIds();
        if (ids.isEmpty()) {
            event.reply("⚠️ No players have pre-registered yet.").setEphemeral(true).queue();
            return;
        }

        // The message option is optional; without it the staff message block is left out of the
        // description.
        String customMsg = event.getOption("message") != null
                ? event.getOption("message").getAsString() : "";

        String name = discordConfig.getString("server-name", "AetheriaSMP");
        String ip = discordConfig.getString("status-settings.server-ip", "");
        String port = String.valueOf(discordConfig.getInt("status-settings.server-port", 25565));
        String logo = discordConfig.getString("status-settings.server-logo-url", "");
        String staffName = event.getUser().getName();

        // The default port 25565 is left off the connect string; any other port, such as 25566, is
        // appended after a colon.
        String description = "🎉 **" + name + " is now LIVE!**\n\n"
                + "You pre-registered your interest and the wait is finally over — the server is open and ready for players!\n\n"
                + (customMsg.isEmpty() ? "" : "**Message from Staff:**\n" + customMsg + "\n\n")
                + "🔗 **Connect now:** `" + ip + (port.equals("25565") ? "" : ":" + port) + "`";

        EmbedBuilder dm = new EmbedBuilder()
                .setTitle("🚀 " + name + " Launch Announcement!")
                .setDescription(description)
                .addField("🌍 Server IP", "`" + ip + "`", true)
                .addField("🔢 Port", "`" + port + "`", true)
                .addField("📣 Announced by", staffName, true)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setFooter(name + " | Launch Notification")
                .setTimestamp(Instant.now());
        if (isValidUrl(logo)) dm.setThumbnail(logo);

        // Deferred ephemerally because the DMs are queued one per user and the summary comes
        // later.
        event.deferReply(true).queue();

        // One-element arrays give the lambdas a mutable counter; each increment synchronizes on
        // its array because callbacks can run on several JDA threads.
        int[] sent = {0};
        int[] failed = {0};
        int total = ids.size();

        for (String discordId : ids) {
            // Each user is fetched by ID, a DM channel opened, then the embed sent; a failure at
            // any of the three steps counts once as failed.
            jda.retrieveUserById(discordId).queue(user -> {
                user.openPrivateChannel().queue(dmCh -> {
                    dmCh.sendMessageEmbeds(dm.build()).queue(
                            m -> { synchronized (sent) { sent[0]++; } },
                            e -> { synchronized (failed) { failed[0]++; } }
                    );
                }, e -> { synchronized (failed) { failed[0]++; } });
            }, e -> { synchronized (failed) { failed[0]++; } });
        }

        // The summary reads the counters after 100 ticks (5 seconds at 20 ticks per second),
        // counting only results that arrived by then.
        plugin.getScheduler().runAsyncLater(() ->
                event.getHook().sendMessage(
                        "✅ Launch DMs sent to **" + total + "** pre-registered players.\n" +
                        "📨 Delivered: **" + sent[0] + "** | ❌ Failed: **" + failed[0] + "**"
                ).setEphemeral(true).queue(), 100L);
    }

    // ── /dm user message ───────────────────────────────────────────────

    private void handleDmSlash(SlashCommandInteractionEvent event) {
        // Both options are required, so getOption returns values; the reply is sent from the DM
        // callbacks and so states the actual outcome.
        User target = event.getOption("user").getAsUser();
        String message = event.getOption("message").getAsString();

        EmbedBuilder dm = new EmbedBuilder()
                .setTitle("AetheriaSMP Private Message")
                .setDescription(message)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setTimestamp(Instant.now());

        target.openPrivateChannel().queue(dmCh ->
                dmCh.sendMessageEmbeds(dm.build()).queue(
                        msg -> event.reply("✅ DM sent to **" + target.getName() + "**.").setEphemeral(true).queue(),
                        err -> event.reply("❌ Could not send DM to **" + target.getName() + "**. They may have DMs disabled.").setEphemeral(true).queue()
                ),
                err -> event.reply("❌ Failed to open DM channel with **" + target.getName() + "**.").setEphemeral(true).queue()
        );
    }

    // ── /dmall message ─────────────────────────────────────────────────

    private void handleDmAllSlash(SlashCommandInteractionEvent event) {
        // Sends the same embed to every non-bot member; members are loaded explicitly because they
        // are not all cached at login.
        String message = event.getOption("message").getAsString();
        Guild guild = event.getGuild();
        if (guild == null) {
            event.reply("❌ Could not retrieve the guild.").setEphemeral(true).queue();
            return;
        }

        event.deferReply(true).queue();

        EmbedBuilder dm = new EmbedBuilder()
                .setTitle("AetheriaSMP Private Message")
                .setDescription(message)
                .setColor(EmbedConfig.color(plugin, "announce", Color.CYAN))
                .setTimestamp(Instant.now());

        guild.loadMembers().onSuccess(members -> {
            int[] sent = {0};
            int[] failed = {0};

            // Bots are filtered out; every other member gets one DM request.
            List<User> targets = members.stream()
                    .map(Member::getUser)
                    .filter(u -> !u.isBot())
                    .collect(Collectors.toList());

            for (User u : targets) {
                u.openPrivateChannel().queue(dmCh ->
                        dmCh.sendMessageEmbeds(dm.build()).queue(
                                m -> { synchronized (sent) { sent[0]++; } },
                                e -> { synchronized (failed) { failed[0]++; } }
                        ),
                        e -> { synchronized (failed) { failed[0]++; } }
                );
            }

            // Summary after 60 ticks (3 seconds) with whatever counts have arrived by then.
            plugin.getScheduler().runAsyncLater(() ->
                    event.getHook().sendMessage(
                            "✅ DM broadcast complete. Sent: **" + sent[0] + "** | Failed: **" + failed[0] + "**"
                    ).setEphemeral(true).queue(), 60L);
        });
    }

    // ── /message #channel message ─────────────────────────────────────

    private void handleMessageSlash(SlashCommandInteractionEvent event) {
        // Posts an embed in the chosen channel without naming the sender; the sender is written
        // only to the server log.
        GuildChannelUnion channelInput = event.getOption("channel").getAsChannel();
        String message = event.getOption("message").getAsString();

        TextChannel target;
        try {
            // asTextChannel throws IllegalStateException for voice, forum or other non-text
            // channels, which is answered with the wrong-type reply.
            target = channelInput.asTextChannel();
        } catch (IllegalStateException e) {
            event.replyEmbeds(messageEmbed(EmbedConfig.msg(plugin, "message.confirm-not-channel", "❌ That has to be a text channel.")).build())
                    .setEphemeral(true).queue();
            return;
        }
        if (target == null) {
            event.replyEmbeds(messageEmbed(EmbedConfig.msg(plugin, "message.confirm-not-found", "❌ Couldn't find that channel.")).build())
                    .setEphemeral(true).queue();
            return;
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(EmbedConfig.color(plugin, "message", new Color(0, 102, 255)));
        embed.setTitle(EmbedConfig.msg(plugin, "message.posted-title", "📢 Announcement"));
        embed.setDescription(message);
        embed.setFooter(EmbedConfig.msg(plugin, "message.footer", "%server%"));
        embed.setTimestamp(Instant.now());

        // Confirmation or failure is replied from the send callbacks.
        target.sendMessageEmbeds(embed.build()).queue(success -> {
            event.replyEmbeds(messageEmbed(
                    EmbedConfig.msg(plugin, "message.confirm-desc", "✅ Message posted anonymously in %channel%.")
                            .replace("%channel%", target.getAsMention())).build())
                    .setEphemeral(true)
                    .queue();
        }, failure -> event.replyEmbeds(
                messageEmbed(EmbedConfig.msg(plugin, "message.confirm-failed", "❌ Couldn't post there — check the bot's permissions in that channel.")).build())
                .setEphemeral(true)
                .queue());

        // Runs right after queueing, so the log line is written even when the post later fails.
        plugin.getLogger().info("[StaffModeration] /message used by " + event.getUser().getName()
                + " (" + event.getUser().getId() + ") in #" + target.getName() + ": " + message);
    }

    /**
     * Confirmation embed shared by the /message replies.
     */
    private EmbedBuilder messageEmbed(String description) {
        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(EmbedConfig.color(plugin, "message", new Color(0, 102, 255)));
        embed.setTitle(EmbedConfig.msg(plugin, "message.confirm-title", "Message Posted"));
        embed.setDescription(description);
        embed.setFooter(EmbedConfig.msg(plugin, "message.footer", "%server%"));
        embed.setTimestamp(Instant.now());
        return embed;
    }

    // ── Player stats popups ───────────────────────────────────────────

    private void handleKillsSlash(SlashCommandInteractionEvent event) {
        // Deferred first; the player lookup runs on the global scheduler and the stats query on an
        // async task, with the answer sent through the hook.
        String name = event.getOption("player").getAsString();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(name);
            // The player is treated as unknown only when they are offline and have no previous
            // session.
            if (!player.isOnline() && !player.hasPlayedBefore()) {
                event.getHook().sendMessage("❌ Player **" + name + "** has never played on this server.").queue();
                return;
            }
            String displayName = player.getName() != null ? player.getName() : name;
            plugin.getScheduler().runAsync(() -> {
                // Counts come from the player stats store by UUID.
                DatabaseManager.KillDeathCounts counts = plugin.getPlayerStatsManager().getCounts(player.getUniqueId());
                String desc = EmbedConfig.msg(plugin, "kills.desc", "%player% has %kills% kills")
                        .replace("%player%", displayName)
                        .replace("%kills%", String.valueOf(counts.kills));
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "kills", EmbedConfig.ORANGE(),
                        EmbedConfig.msg(plugin, "kills.title", "%server% | kills"));
                embed.setDescription(desc);
                // Avatar from a public head-render service, by name.
                embed.setThumbnail("https://mc-heads.net/avatar/" + displayName + "/100");
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    private void handleDeathsSlash(SlashCommandInteractionEvent event) {
        // Same flow as /kills, showing the death count instead.
        String name = event.getOption("player").getAsString();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(name);
            if (!player.isOnline() && !player.hasPlayedBefore()) {
                event.getHook().sendMessage("❌ Player **" + name + "** has never played on this server.").queue();
                return;
            }
            String displayName = player.getName() != null ? player.getName() : name;
            plugin.getScheduler().runAsync(() -> {
                DatabaseManager.KillDeathCounts counts = plugin.getPlayerStatsManager().getCounts(player.getUniqueId());
                String desc = EmbedConfig.msg(plugin, "death.desc", "%player% has %deaths% deaths")
                        .replace("%player%", displayName)
                        .replace("%deaths%", String.valueOf(counts.deaths));
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "death", EmbedConfig.RED(),
                        EmbedConfig.msg(plugin, "death.title", "%server% | death"));
                embed.setDescription(desc);
                embed.setThumbnail("https://mc-heads.net/avatar/" + displayName + "/100");
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    /**
     * Combined stats view; money needs a working economy hook and playtime the Essentials hook,
     * otherwise each shows 'N/A'.
     */
    private void handlePlayerInfoSlash(SlashCommandInteractionEvent event) {
        String name = event.getOption("player").getAsString();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            OfflinePlayer player = Bukkit.getOfflinePlayer(name);
            if (!player.isOnline() && !player.hasPlayedBefore()) {
                event.getHook().sendMessage("❌ Player **" + name + "** has never played on this server.").queue();
                return;
            }
            String displayName = player.getName() != null ? player.getName() : name;
            // Online status is read on the global scheduler before switching to the async task.
            boolean online = player.isOnline();
            plugin.getScheduler().runAsync(() -> {
                DatabaseManager.KillDeathCounts counts = plugin.getPlayerStatsManager().getCounts(player.getUniqueId());
                String money = "N/A";
                EconomyHook econ = plugin.getEconomyHook();
                if (econ != null && econ.isAvailable()) {
                    money = EconomyHook.formatCompact(econ.getBalance(player));
                }
                String playtime = "N/A";
                if (plugin.getEssentialsHook() != null) {
                    playtime = plugin.getEssentialsHook().getFormattedPlaytime(player);
                }
                String status = online
                        ? EmbedConfig.msg(plugin, "playerinfo.status-online", "Online")
                        : EmbedConfig.msg(plugin, "playerinfo.status-offline", "Offline");
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "playerinfo", new Color(235, 52, 201),
                        EmbedConfig.msg(plugin, "playerinfo.title", "%server% | Player Info"));
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-ign", "Ign"), displayName, true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-death", "Death"), String.valueOf(counts.deaths), true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-kills", "Kills"), String.valueOf(counts.kills), true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-money", "Money"), money, true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-playtime", "Playtime"), playtime, true);
                embed.addField(EmbedConfig.msg(plugin, "playerinfo.field-status", "Status"), status, true);
                embed.setThumbnail("https://mc-heads.net/avatar/" + displayName + "/100");
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    // ── /serverinfo ────────────────────────────────────────────────────

    private void handleServerInfoSlash(SlashCommandInteractionEvent event) {
        // Reads the plugin's config.yml, not discord.yml, and replies at once without deferring.
        FileConfiguration config = plugin.getConfig();
        String serverName = config.getString("serverinfo.server-name", plugin.getServerName());
        String owner = config.getString("serverinfo.server-owner", "Unknown");
        List<String> extraFields = config.getStringList("serverinfo.extra-fields");

        // getTPS()[0] is the one-minute average, capped at 20.0 for display.
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);
        String tpsDisplay = String.format("%.2f", tps);

        long maxMemory = Runtime.getRuntime().maxMemory();
        // Used heap is allocated minus free; both values are divided by 1,048,576 to show whole
        // megabytes, for example '512MB / 2048MB'.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        String memoryDisplay = String.format("%.0fMB / %.0fMB", usedMemory / 1048576.0, maxMemory / 1048576.0);

        EmbedBuilder embed = EmbedConfig.withFooter(plugin, "serverinfo", EmbedConfig.BLUE(),
                EmbedConfig.msg(plugin, "serverinfo.title", "%server% | Server Info"));
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-server-name", "Server Name"), serverName, true);
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-server-owner", "Server Owner"), owner, true);
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-tps", "TPS"), tpsDisplay, true);
        embed.addField(EmbedConfig.msg(plugin, "serverinfo.field-memory", "Memory"), memoryDisplay, true);

        for (String line : extraFields) {
            // Split on the first '|' only: 'Discord|join us|now' gives the name 'Discord' and the
            // value 'join us|now'; a line without '|' is skipped.
            String[] parts = line.split("\\|", 2);
            if (parts.length == 2) {
                embed.addField(parts[0].trim(), parts[1].trim(), true);
            }
        }

        event.replyEmbeds(embed.build()).queue();
    }

    /**
     * Shows the stored average rating; a missing database manager uses an empty summary and the
     * 'no ratings' text.
     */
    private void handleServerRateSlash(SlashCommandInteractionEvent event) {
        event.deferReply().queue();
        plugin.getScheduler().runAsync(() -> {
            DatabaseManager.RatingSummary s = plugin.getDatabaseManager() != null
                    ? plugin.getDatabaseManager().getRatingSummary()
                    : DatabaseManager.RatingSummary.EMPTY;
            // Colour follows the rounded average, so 3.6 is coloured as 4 stars.
            EmbedBuilder embed = EmbedConfig.withFooter(plugin, "serverrate",
                    EmbedConfig.ratingColor(plugin, (int) Math.round(s.averageStars)),
                    EmbedConfig.msg(plugin, "serverrate.title", "%server% | Server Rating"));
            if (s.count == 0) {
                embed.setDescription("No ratings submitted yet — be the first with `/serverrate` in-game!");
            } else {
                // Stars are the rounded average clamped to 0..5, so 3.6 shows '3.6 / 5.0' followed
                // by four stars.
                String stars = "⭐".repeat(Math.max(0, Math.min(5, (int) Math.round(s.averageStars))));
                embed.addField("Average Rating", String.format("%.1f / 5.0  %s", s.averageStars, stars), false);
                embed.addField("Total Ratings", String.valueOf(s.count), true);
            }
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        });
    }

    /**
     * Stores a 1-5 star rating with a message and forwards it to the rating webhook.
     */
    private void handleServerRateSubmitSlash(SlashCommandInteractionEvent event) {
        // Stars are clamped into 1..5, so 7 becomes 5 and 0 becomes 1.
        int stars = Math.max(1, Math.min(5, event.getOption("stars").getAsInt()));
        String message = event.getOption("message").getAsString().trim();
        String discordId = event.getUser().getId();

        // Resolve to the linked Minecraft account; unlinked users get a UUID
        // derived from their Discord ID.
        UUID mcUuid = plugin.getLinkManager() != null
                ? plugin.getLinkManager().getMcUuid(discordId)
                : null;
        final boolean linked = mcUuid != null;
        final String playerName = linked
                ? Bukkit.getOfflinePlayer(mcUuid).getName()
                : null;
        // Unlinked users get a name-based UUID from 'discord:' plus their ID, so the same Discord
        // account always maps to the same UUID.
        UUID uuid = linked
                ? mcUuid
                : UUID.nameUUIDFromBytes(
                        ("discord:" + discordId).getBytes(StandardCharsets.UTF_8));
        String displayName = playerName != null ? playerName : event.getUser().getName();

        // Deferred ephemerally; the database write and webhook post run on an async task.
        event.deferReply(true).queue();
        plugin.getScheduler().runAsync(() -> {
            plugin.getDatabaseManager().addPlayerRating(uuid, displayName, stars, message);
            sendRatingWebhook(event.getUser(), discordId, playerName, stars, message);
            event.getHook().sendMessage("✅ Thanks for rating **" + plugin.getServerName() + "**!").queue();
        });
    }

    /**
     * Posts the rating to rating-webhook as a hand-built JSON embed; skipped when the URL is unset
     * or a placeholder.
     */
    private void sendRatingWebhook(User user, String discordId, String linkedName,
            int rating, String message) {
        String webhookUrl = discordConfig != null
                ? discordConfig.getString("rating-webhook", "") : "";
        if (webhookUrl.isEmpty() || webhookUrl.startsWith("YOUR_")) return;

        String mention   = "<@" + discordId + ">";
        String ign       = linkedName != null ? linkedName : EmbedConfig.msg(plugin, "rating.not-linked", "Not linked");
        // Stars are clamped to 1..5 again, independent of the caller.
        String stars     = "⭐".repeat(Math.max(1, Math.min(5, rating)));
        // Masking with 0x00FFFFFF drops the alpha byte, leaving the 24-bit RGB integer webhook
        // embeds take.
        int    colorInt  = EmbedConfig.ratingColor(plugin, rating).getRGB() & 0x00FFFFFF;

        String json = "{"
            + "\"username\": \"StaffModeration\","
            + "\"embeds\": [{"
            +   "\"color\": " + colorInt + ","
            +   "\"thumbnail\": {\"url\": \"" + WebhookUtil.escapeJson(user.getEffectiveAvatarUrl()) + "\"},"
            +   "\"fields\": ["
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-discord", "Discord"))
            +       "\", \"value\": \"" + WebhookUtil.escapeJson(mention) + "\", \"inline\": true},"
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-ign", "In game name(IGN)"))
            +       "\", \"value\": \"" + WebhookUtil.escapeJson(ign) + "\", \"inline\": true},"
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-ratings", "Ratings"))
            +       "\", \"value\": \"" + stars + "\", \"inline\": false},"
            +     "{\"name\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.field-message", "Message:"))
            +       "\", \"value\": \"" + WebhookUtil.escapeJson(message.isBlank() ? "*(no message)*" : message) + "\", \"inline\": false}"
            +   "],"
            +   "\"footer\": {\"text\": \"" + WebhookUtil.escapeJson(EmbedConfig.msg(plugin, "rating.footer", "%server% | Server Rating").replace("%server%", plugin.getServerName())) + "\"},"
            +   "\"timestamp\": \"" + Instant.now().toString() + "\""
            + "}]"
            + "}";

        // The post itself is handled by WebhookUtil.postJson.
        WebhookUtil.postJson(plugin, webhookUrl, json);
    }

    // ── /baltop — public top-players leaderboard ─────────────────────────────

    private void handleBaltopSlash(SlashCommandInteractionEvent event) {
        // Needs a working economy hook; otherwise an ephemeral error is sent without deferring.
        EconomyHook econ = plugin.getEconomyHook();
        if (econ == null || !econ.isAvailable()) {
            event.reply("❌ No economy plugin is hooked (Vault + an economy plugin required for /baltop).")
                    .setEphemeral(true).queue();
            return;
        }
        event.deferReply().queue();
        plugin.getScheduler().runAsync(() -> {
            // The result is sorted highest first here, whatever order the economy hook returns.
            java.util.List<Map.Entry<OfflinePlayer, Double>> entries = sortBaltop(econ.getTopBalances(-1), true);
            EmbedBuilder embed = buildBaltopEmbed(entries, 1, true);
            // The first buttons carry the placeholder 'pending' because the message ID is not
            // known until the send returns.
            ActionRow[] buttons = buildBaltopButtons(1, totalBaltopPages(entries), true, "pending");
            event.getHook().sendMessageEmbeds(embed.build())
                    .addComponents(buttons.length > 0 ? java.util.List.of(buttons) : Collections.emptyList())
                    .queue(msg -> {
                        // Once the message exists, its ID keys the cache and the buttons are
                        // rebuilt with it in their IDs and swapped in by an edit.
                        baltopCache.put(msg.getId(), new BaltopSnapshot(entries));
                        ActionRow[] perMsg = buildBaltopButtons(1, totalBaltopPages(entries), true, msg.getId());
                        msg.editMessageEmbeds(embed.build())
                                .setComponents(java.util.List.of(perMsg))
                                .queue(ok -> {}, fail -> {});
                    }, err -> plugin.getLogger().warning("[DiscordManager] Failed to post /baltop embed: " + err.getMessage()));
        });
    }

    // ── Moderation slash commands ─────────────────────────────────────────────

    /**
     * Handles {@code /ban /tempban /mute /unmute /tempmute /kick /freeze /invsee /screenshare
     * /vanish}. The action runs on the global region and the result is sent as an embed.
     */
    private void handleModerationSlash(SlashCommandInteractionEvent event) {
        // Shared by ten moderation commands; the caller has already passed the staff-role and
        // linked-account checks.
        String staffUser = event.getUser().getName();
        String target    = event.getOption("player") != null
                ? event.getOption("player").getAsString() : null;
        String reason    = event.getOption("reason") != null
                ? event.getOption("reason").getAsString() : null;
        // A missing or blank reason becomes the configured default text.
        if (reason == null || reason.isBlank()) {
            reason = EmbedConfig.msg(plugin, "moderation.reason-default", "No reason given");
        }

        if (target == null || target.isBlank()) {
            event.replyEmbeds(moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-missing", "❌ Couldn't resolve a target for that command.")).build())
                    .setEphemeral(true).queue();
            return;
        }

        // Deferred publicly; the action runs on the global scheduler and the result embed follows
        // through the hook.
        event.deferReply().queue();
        String finalReason = reason;
        plugin.getScheduler().runGlobal(() -> {
            // Exact online player or null; ban, tempban, mute, unmute and tempmute work by name
            // even when the target is offline.
            Player bukkitPlayer = Bukkit.getPlayerExact(target);
            EmbedBuilder embed;
            switch (event.getName()) {
                case "ban" -> {
                    // -1 as expiry makes the ban permanent.
                    plugin.getBanManager().ban(target, finalReason, staffUser, -1);
                    embed = moderationEmbed("moderation.ban-title", "Player Banned", "moderation.ban-desc", "**%target%** has been banned by **%staff%**.", target, staffUser, finalReason, null);
                }
                case "tempban" -> {
                    // 'duration' is required for tempban and tempmute; '1d' becomes now +
                    // 86,400,000 ms.
                    String dur = event.getOption("duration").getAsString();
                    long expiry = parseDurationToExpiry(dur);
                    plugin.getBanManager().ban(target, finalReason, staffUser, expiry);
                    embed = moderationEmbed("moderation.tempban-title", "Player Temp-Banned", "moderation.tempban-desc", "**%target%** has been temp-banned by **%staff%** (%expiry%).", target, staffUser, finalReason, plugin.getBanManager().formatExpiry(expiry));
                }
                case "mute" -> {
                    plugin.getMuteManager().mute(target, finalReason, staffUser, -1);
                    embed = moderationEmbed("moderation.mute-title", "Player Muted", "moderation.mute-desc", "**%target%** has been muted by **%staff%**.", target, staffUser, finalReason, null);
                }
                case "unmute" -> {
                    // unmute reports whether a mute was removed; false gives an error embed.
                    boolean removed = plugin.getMuteManager().unmute(target, staffUser);
                    if (!removed) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.unmute-not-muted", "❌ **%target%** isn't muted.").replace("%target%", target));
                    } else {
                        embed = moderationEmbed("moderation.unmute-title", "Player Unmuted", "moderation.unmute-desc", "**%target%** has been unmuted by **%staff%**.", target, staffUser, null, null);
                    }
                }
                case "tempmute" -> {
                    String dur = event.getOption("duration").getAsString();
                    long expiry = parseDurationToExpiry(dur);
                    plugin.getMuteManager().mute(target, finalReason, staffUser, expiry);
                    embed = moderationEmbed("moderation.tempmute-title", "Player Temp-Muted", "moderation.tempmute-desc", "**%target%** has been temp-muted by **%staff%** (%expiry%).", target, staffUser, finalReason, plugin.getMuteManager().formatExpiry(expiry));
                }
                case "kick" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        plugin.getKickManager().kick(bukkitPlayer, finalReason, staffUser);
                        embed = moderationEmbed("moderation.kick-title", "Player Kicked", "moderation.kick-desc", "**%target%** has been kicked by **%staff%**.", target, staffUser, finalReason, null);
                    }
                }
                case "freeze" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        // Freeze toggles, then reads the new state for the reply and the webhook
                        // alert.
                        plugin.getFreezeManager().toggle(bukkitPlayer);
                        boolean nowFrozen = plugin.getFreezeManager().isFrozen(bukkitPlayer);
                        embed = nowFrozen
                                ? moderationEmbed("moderation.freeze-title", "Player Frozen", "moderation.freeze-desc", "**%target%** has been frozen by **%staff%**.", target, staffUser, null, null)
                                : moderationEmbed("moderation.unfreeze-title", "Player Unfrozen", "moderation.unfreeze-desc", "**%target%** has been unfrozen by **%staff%**.", target, staffUser, null, null);
                        plugin.getDiscordManager().sendModAlert("Freeze", staffUser + (nowFrozen ? " froze " : " unfroze ") + target + " via Discord.");
                    }
                }
                case "invsee" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        embed = buildInvSeeEmbed(bukkitPlayer);
                    }
                }
                case "screenshare" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        // The state is read before toggling, so the reply describes the change
                        // that was made.
                        boolean wasInSS = plugin.getSSManager().isInSS(bukkitPlayer);
                        // The Discord username is looked up as an online player name; null is
                        // passed when no online player has that name.
                        Player resolvedStaff = Bukkit.getPlayerExact(staffUser);
                        plugin.getSSManager().toggleSS(bukkitPlayer, resolvedStaff);
                        embed = wasInSS
                                ? moderationEmbed("moderation.screenshare-stop-title", "Screenshare Ended", "moderation.screenshare-stop-desc", "**%staff%** ended the screenshare on **%target%**.", target, staffUser, null, null)
                                : moderationEmbed("moderation.screenshare-start-title", "Screenshare Started", "moderation.screenshare-start-desc", "**%staff%** started a screenshare on **%target%**.", target, staffUser, null, null);
                    }
                }
                case "vanish" -> {
                    if (bukkitPlayer == null) {
                        embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-offline", "❌ **%target%** isn't online.").replace("%target%", target));
                    } else {
                        // Vanish toggles and the reply reflects the state after the toggle.
                        plugin.getVanishManager().toggle(bukkitPlayer);
                        boolean vanished = plugin.getVanishManager().isVanished(bukkitPlayer);
                        embed = vanished
                                ? moderationEmbed("moderation.vanish-on-title", "Vanish Enabled", "moderation.vanish-on-desc", "**%target%**'s vanish is now **ON**.", target, staffUser, null, null)
                                : moderationEmbed("moderation.vanish-off-title", "Vanish Disabled", "moderation.vanish-off-desc", "**%target%**'s vanish is now **OFF**.", target, staffUser, null, null);
                        plugin.getDiscordManager().sendModAlert("Vanish", staffUser + " toggled vanish " + (vanished ? "ON" : "OFF") + " for " + target + " via Discord.");
                    }
                }
                // Reached only for names other than the ten handled above.
                default -> embed = moderationErrorEmbed(EmbedConfig.msg(plugin, "moderation.target-missing", "❌ Couldn't resolve a target for that command."));
            }
            // Sent through the hook from the global-scheduler task; send errors are ignored.
            event.getHook().sendMessageEmbeds(embed.build()).queue(ok -> {}, fail -> {});
        });
    }

    /**
     * Fills %target%, %staff% and %expiry% in the configured description; reason and duration
     * fields are added only when non-null, so unmute and toggle embeds have neither.
     */
    private EmbedBuilder moderationEmbed(String titleKey, String titleDefault, String descKey, String descDefault, String target, String staff, String reason, String expiry) {
        String title       = EmbedConfig.msg(plugin, titleKey, titleDefault);
        String description = EmbedConfig.msg(plugin, descKey, descDefault)
                .replace("%target%", target).replace("%staff%", staff)
                .replace("%expiry%", expiry != null ? expiry : "");
        EmbedBuilder e = new EmbedBuilder();
        e.setColor(EmbedConfig.color(plugin, "moderation", new java.awt.Color(0xE85050)));
        e.setTitle(title);
        e.setDescription(description);
        if (reason != null) e.addField(EmbedConfig.msg(plugin, "moderation.field-reason", "Reason"), reason, false);
        if (expiry != null) e.addField(EmbedConfig.msg(plugin, "moderation.field-duration", "Duration"), expiry, true);
        e.setFooter(EmbedConfig.msg(plugin, "moderation.footer", "%server% | Moderation"));
        e.setTimestamp(Instant.now());
        return e;
    }

    /**
     * Error embed with only a colour and a description.
     */
    private EmbedBuilder moderationErrorEmbed(String description) {
        EmbedBuilder e = new EmbedBuilder();
        e.setColor(EmbedConfig.color(plugin, "moderation", new java.awt.Color(0xE85050)));
        e.setDescription(description);
        return e;
    }

    /**
     * Lists each non-empty slot as 'TYPE xN', for example '• DIAMOND_SWORD x1'; a body over 4000
     * characters is cut to 3950 plus a note.
     */
    private EmbedBuilder buildInvSeeEmbed(Player target) {
        StringBuilder sb = new StringBuilder();
        for (org.bukkit.inventory.ItemStack item : target.getInventory().getContents()) {
            if (item == null || item.getType() == org.bukkit.Material.AIR) continue;
            sb.append("• ").append(item.getType().name()).append(" x").append(item.getAmount()).append('\n');
        }
        String body = sb.length() == 0 ? EmbedConfig.msg(plugin, "moderation.invsee-empty", "*(empty)*") : sb.toString();
        if (body.length() > 4000) body = body.substring(0, 3950) + "\n*(truncated)*";
        EmbedBuilder e = new EmbedBuilder();
        e.setColor(EmbedConfig.color(plugin, "moderation", new java.awt.Color(0xE85050)));
        e.setTitle(EmbedConfig.msg(plugin, "moderation.invsee-title", "Inventory — %target%").replace("%target%", target.getName()));
        e.setDescription(body);
        e.setFooter(EmbedConfig.msg(plugin, "moderation.footer", "%server% | Moderation"));
        e.setTimestamp(Instant.now());
        return e;
    }

    // ── /serverstats — TPS/MSPT/ping/health + leaders + AI one-liner ─────────

    private void handleServerStatsSlash(SlashCommandInteractionEvent event) {
        // Deferred publicly; server values are read on the global scheduler and the rest is
        // gathered on an async task.
        event.deferReply().queue();
        // Server state is read on the global region; the rest is gathered asynchronously.
        plugin.getScheduler().runGlobal(() -> {
            double tps = Math.min(Bukkit.getTPS()[0], 20.0);
            double mspt = getMspt();
            long ping = getPingMs();
            int online = Bukkit.getOnlinePlayers().size();
            int max = Bukkit.getMaxPlayers();
            // JVM uptime in ms, formatted later by formatUptime.
            long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();

            plugin.getScheduler().runAsync(() -> {
                // Can sleep 600 ms when the first CPU reading is negative.
                SystemStats stats = getSystemStats();

                String topBalance = "N/A";
                if (plugin.getEconomyHook() != null && plugin.getEconomyHook().isAvailable()) {
                    List<Map.Entry<OfflinePlayer, Double>> b = plugin.getEconomyHook().getTopBalances(1);
                    if (!b.isEmpty()) {
                        topBalance = b.get(0).getKey().getName() + " (" + EconomyHook.formatCompact(b.get(0).getValue()) + ")";
                    }
                }
                String balanceLeader = topBalance;
                String topKills = "N/A";
                // Top-1 lookups; an empty result leaves 'N/A'.
                var k = plugin.getPlayerStatsManager().getTopKills(1);
                if (!k.isEmpty()) topKills = k.get(0).playerName + " (" + k.get(0).value + ")";
                String killsLeader = topKills;
                String topDeaths = "N/A";
                var d = plugin.getPlayerStatsManager().getTopDeaths(1);
                if (!d.isEmpty()) topDeaths = d.get(0).playerName + " (" + d.get(0).value + ")";
                String deathsLeader = topDeaths;
                String topPlaytime = "N/A";
                if (plugin.getEssentialsHook() != null) {
                    var pt = plugin.getEssentialsHook().getTopPlaytime(1);
                    if (!pt.isEmpty()) topPlaytime = pt.get(0).playerName + " (" + pt.get(0).formatted() + ")";
                }
                String playtimeLeader = topPlaytime;

                String region = discordConfig.getString("serverabout-settings.region", "N/A");
                String uptime = formatUptime(uptimeMs);

                // Posted first without the AI line, so the stats show even if the AI is slow or
                // off.
                EmbedBuilder embed = buildServerStatsEmbed(tps, mspt, ping, stats, online, max,
                        balanceLeader, killsLeader, deathsLeader, playtimeLeader, uptime, region, null);
                event.getHook().sendMessageEmbeds(embed.build()).queue(ok -> {}, fail -> {});

                if (plugin.getAiHelper() != null && plugin.getAiHelper().isEnabled()) {
                    String context = "TPS " + String.format("%.2f", tps)
                            + ", MSPT " + String.format("%.2f", mspt) + "ms"
                            + ", ping " + ping + "ms"
                            + ", RAM " + stats.ramFormatted()
                            + ", CPU " + stats.cpuFormatted()
                            + ", players " + online + "/" + max
                            + ", uptime " + uptime;
                    // Two-argument ask with the stats string as context; orTimeout fails it after
                    // 5 seconds and exceptionally turns any failure into null, so a late or failed
                    // answer leaves the first embed as it is.
                    plugin.getAiHelper()
                          .ask("Give one short, casual sentence commenting on the current server health/stats.", context)
                          .orTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                          .exceptionally(e -> null)
                          .thenAccept(aiText -> {
                              if (aiText == null || aiText.isBlank()) return;
                              EmbedBuilder updated = buildServerStatsEmbed(tps, mspt, ping, stats, online, max,
                                      balanceLeader, killsLeader, deathsLeader, playtimeLeader, uptime, region, aiText.trim());
                              // Replaces the original embed with a rebuilt one that includes the
                              // AI line.
                              event.getHook().editOriginalEmbeds(updated.build()).queue(ok -> {}, fail -> {});
                          });
                }
            });
        });
    }

    /**
     * Whole seconds, then the two largest units: 90,061,000 ms is 90,061 s, giving '1d 1h';
     * 3,720,000 ms gives '1h 2m'; anything under a minute gives '0m'.
     */
    private static String formatUptime(long ms) {
        long total = ms / 1000;
        long days    = TimeUnit.SECONDS.toDays(total);
        long hours   = TimeUnit.SECONDS.toHours(total) % 24;
        long minutes = TimeUnit.SECONDS.toMinutes(total) % 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    /**
     * Builds the "📊 Server Stats" embed from a snapshot of live server data.
     */
    private EmbedBuilder buildServerStatsEmbed(
            double tps, double mspt, long pingMs,
            SystemStats systemStats,
            int playersOnline, int maxPlayers,
            String topMoney, String topKills, String topDeaths,
            String topPlaytime,
            String uptimeFormatted,
            String region,
            String aiLine
    ) {
        // Fields come in rows of three inline fields: speed, resources, players and leaders, then
        // uptime and region.
        EmbedBuilder embed = new EmbedBuilder();
        embed.setColor(EmbedConfig.color(plugin, "serverstats", new Color(52, 232, 235)));
        embed.setTitle(EmbedConfig.msg(plugin, "serverstats.title", "📊 Server Stats"));

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-tps", "Tps"), String.format("%.1f", tps), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-mspt", "MSPT"), String.format("%.0f", mspt), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-latency", "Latency"), pingMs + "ms", true);

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-ram", "Ram"), systemStats.ramFormatted(), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-cpu", "CPU"), systemStats.cpuFormatted(), true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-core", "Core"), systemStats.cpuCores + "vcore", true);

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-players", "Players Online"), playersOnline + "/" + maxPlayers, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-money", "Top Money Player"), topMoney, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-kills", "Top Kills Player"), topKills, true);

        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-deaths", "Top Deaths Player"), topDeaths, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-uptime", "Server Uptime"), uptimeFormatted, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-top-playtime", "Top Playtime Player"), topPlaytime, true);
        embed.addField(EmbedConfig.msg(plugin, "serverstats.field-region", "Region"), region, true);

        if (aiLine != null && !aiLine.isBlank()) {
            // A zero-width space is used as the field name so the AI line shows with no
            // visible title. It is not inline, so it takes a full row. The field is skipped when
            // the line is null or blank.
            embed.addField("\u200B", aiLine, false);
        }

        embed.setFooter(EmbedConfig.msg(plugin, "serverstats.footer", "%server% | Live Stats"));
        embed.setTimestamp(Instant.now());
        return embed;
    }

    // ── Coinflip ─────────────────────────────────────────────────────────────────

    private void handleCoinflipSlash(SlashCommandInteractionEvent event) {
        // Routes /coinflip subcommands after the role and open/closed checks; a missing subcommand
        // gets an error reply.
        CoinflipManager coinflip = plugin.getCoinflipManager();
        String sub = event.getSubcommandName();
        if (sub == null) {
            safeReplyError(event);
            return;
        }

        // These subcommands need the StaffModeration role. Only 'close'/'open'
        // stay usable while coinflip is disabled.
        Set<String> staffOnlySubcommands = Set.of("close", "open", "delete", "history");

        // Staff-only subcommands are refused before the open check, so a non-staff /coinflip open
        // gets the role error.
        if (staffOnlySubcommands.contains(sub) && !hasStaffModerationRole(event.getMember())) {
            event.reply(EmbedConfig.msg(plugin, "ai-reply.no-permission", "❌ You need the **StaffModeration** role to use this command."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // While coinflip is closed, only close and open go through; every other subcommand gets
        // the closed notice.
        if (!sub.equals("close") && !sub.equals("open") && !coinflip.isEnabled()) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.disabled", "❌ Coinflip is currently closed."))
                    .setEphemeral(true)
                    .queue();
            return;
        }

        switch (sub) {
            case "balance" -> handleCoinflipBalance(event);
            case "create" -> handleCoinflipCreate(event);
            case "join" -> handleCoinflipJoin(event);
            case "list" -> handleCoinflipList(event);
            case "luck" -> handleCoinflipLuck(event);
            case "backup" -> handleCoinflipBackup(event);
            case "delete" -> handleCoinflipDelete(event);
            case "history" -> handleCoinflipHistory(event, 0);
            case "close" -> {
                coinflip.setEnabled(false);
                event.reply(EmbedConfig.msg(plugin, "coinflip.close-success", "✅ Coinflip is now **closed**."))
                        .setEphemeral(true)
                        .queue();
            }
            case "open" -> {
                coinflip.setEnabled(true);
                event.reply(EmbedConfig.msg(plugin, "coinflip.open-success", "✅ Coinflip is now **open**."))
                        .setEphemeral(true)
                        .queue();
            }
            default -> safeReplyError(event);
        }
    }

    /**
     * Accepts a blank value, a Discord mention, or an offline MC username and
     * resolves it to a UUID/name pair. Returns {@code null} when nothing valid
     * could be resolved (e.g. a mention for an unlinked Discord user, or a
     * username that's never been seen).
     */
    private ResolvedTarget resolveCoinflipTarget(String raw, String senderDiscordId) {
        // Null counts as blank, and whitespace is trimmed before matching.
        String value = raw == null ? "" : raw.trim();

        // Blank: default to the sender, only if their Discord is actually linked.
        if (value.isEmpty()) {
            UUID uuid = plugin.getLinkManager().getMcUuid(senderDiscordId);
            if (uuid == null) return null;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String name = offline.getName() != null ? offline.getName() : "Unknown";
            return new ResolvedTarget(uuid, name, senderDiscordId);
        }

        // Accepts '<@id>' or '<@!id>' only as the whole value, so '<@!123>' gives Discord ID
        // '123'; a mention of an unlinked user resolves to null.
        Matcher mention = Pattern.compile("^<@!?(\\d+)>$").matcher(value);
        if (mention.matches()) {
            String discordId = mention.group(1);
            UUID uuid = plugin.getLinkManager().getMcUuid(discordId);
            if (uuid == null) return null;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String name = offline.getName() != null ? offline.getName() : "Unknown";
            return new ResolvedTarget(uuid, name, discordId);
        }

        // Offline MC username lookup.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(value);
        // A name that is offline and has never joined resolves to nothing.
        if (!offline.isOnline() && !offline.hasPlayedBefore()) return null;
        // Username path: the Discord ID is null when that player never linked.
        UUID uuid = offline.getUniqueId();
        String discordId = plugin.getLinkManager().getDiscordId(uuid);
        String name = offline.getName() != null ? offline.getName() : value;
        return new ResolvedTarget(uuid, name, discordId);
    }

    /**
     * Resolved player: Minecraft UUID and name, plus Discord ID when known.
     */
    private record ResolvedTarget(UUID uuid, String name, String discordId) {}

    /**
     * Shows a balance; blank input means the caller, which requires a linked account.
     */
    private void handleCoinflipBalance(SlashCommandInteractionEvent event) {
        String raw = event.getOption("player") != null ? event.getOption("player").getAsString() : "";
        event.deferReply().queue();

        plugin.getScheduler().runGlobal(() -> {
            ResolvedTarget target = resolveCoinflipTarget(raw, event.getUser().getId());
            // Any input that cannot be resolved gets the not-linked message.
            if (target == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            plugin.getScheduler().runAsync(() -> {
                EconomyHook economy = plugin.getEconomyHook();
                if (economy == null || !economy.isAvailable()) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.economy-unavailable",
                            "❌ The server's economy plugin isn't available right now.")).queue();
                    return;
                }
                // The balance is read on the async task through an OfflinePlayer built from the
                // UUID.
                double balance = economy.getBalance(Bukkit.getOfflinePlayer(target.uuid()));
                String balanceStr = EconomyHook.formatCompact(balance);
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(), EmbedConfig.msg(plugin, "coinflip.balance-title", "💰 Balance"));
                embed.setDescription(EmbedConfig.msg(plugin, "coinflip.balance-desc", "**%target%**'s balance: **%amount%**")
                        .replace("%target%", target.name())
                        .replace("%amount%", balanceStr));
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    /**
     * Luck is looked up by the resolved name and shown as a percentage.
     */
    private void handleCoinflipLuck(SlashCommandInteractionEvent event) {
        String raw = event.getOption("player") != null ? event.getOption("player").getAsString() : "";
        event.deferReply().queue();

        plugin.getScheduler().runGlobal(() -> {
            ResolvedTarget target = resolveCoinflipTarget(raw, event.getUser().getId());
            if (target == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            int luck = plugin.getCoinflipManager().getLuck(target.name());
            EmbedBuilder embed = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(), EmbedConfig.msg(plugin, "coinflip.luck-title", "🍀 Luck"));
            embed.setDescription(EmbedConfig.msg(plugin, "coinflip.luck-desc", "**%target%**'s luck: **%luck%%**")
                    .replace("%target%", target.name())
                    .replace("%luck%", String.valueOf(luck)));
            event.getHook().sendMessageEmbeds(embed.build()).queue();
        });
    }

    /**
     * Validates before deferring: parseAmount returns a negative value for bad input, then the
     * minimum bet applies, and the maximum only when it is above 0.
     */
    private void handleCoinflipCreate(SlashCommandInteractionEvent event) {
        String rawAmount = event.getOption("amount").getAsString();
        double amount = CoinflipManager.parseAmount(rawAmount);
        CoinflipManager coinflip = plugin.getCoinflipManager();
        if (amount < 0) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.invalid-amount", "❌ That's not a valid amount. Try something like `1000`, `1k`, `2.5m`, `1b`, or `1t`."))
                    .setEphemeral(true).queue();
            return;
        }
        if (amount < coinflip.minBet()) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.below-min", "❌ That's below the minimum bet of **%amount%**.")
                            .replace("%amount%", EconomyHook.formatCompact(coinflip.minBet())))
                    .setEphemeral(true).queue();
            return;
        }
        if (coinflip.maxBet() > 0 && amount > coinflip.maxBet()) {
            event.reply(EmbedConfig.msg(plugin, "coinflip.above-max", "❌ That's above the maximum bet of **%amount%**.")
                            .replace("%amount%", EconomyHook.formatCompact(coinflip.maxBet())))
                    .setEphemeral(true).queue();
            return;
        }

        event.deferReply().queue();
        String senderId = event.getUser().getId();
        // The channel ID is passed to createBet together with the bet.
        String channelId = event.getChannel().getId();

        plugin.getScheduler().runGlobal(() -> {
            UUID uuid = plugin.getLinkManager().getMcUuid(senderId);
            if (uuid == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            final String playerName = name != null ? name : "Unknown";

            plugin.getScheduler().runAsync(() -> {
                // createBet reports a result code; only SUCCESS posts the embed with the new bet
                // ID.
                CoinflipManager.CreateOutcome outcome = coinflip.createBet(uuid, playerName, senderId, amount, channelId);
                if (outcome.result != CoinflipManager.CreateResult.SUCCESS) {
                    event.getHook().sendMessage(coinflipCreateErrorMessage(outcome.result, coinflip)).queue();
                    return;
                }
                EmbedBuilder embed = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(), EmbedConfig.msg(plugin, "coinflip.create-success-title", "Coinflip Created"));
                embed.setDescription(EmbedConfig.msg(plugin, "coinflip.create-success-desc",
                                "**%target%** opened a coinflip for **%amount%**.\nID: `%id%`\nUse `/coinflip join` to fight it, or `/coinflip list` to see it.")
                        .replace("%target%", playerName)
                        .replace("%amount%", EconomyHook.formatCompact(amount))
                        .replace("%id%", outcome.cfId));
                event.getHook().sendMessageEmbeds(embed.build()).queue();
            });
        });
    }

    /**
     * Maps each creation failure to its configured message; codes not listed use the
     * withdraw-failed text.
     */
    private String coinflipCreateErrorMessage(CoinflipManager.CreateResult result, CoinflipManager coinflip) {
        return switch (result) {
            case DISABLED -> EmbedConfig.msg(plugin, "coinflip.disabled", "❌ Coinflip is currently closed.");
            case DB_UNHEALTHY -> EmbedConfig.msg(plugin, "coinflip.db-unhealthy", "❌ Coinflip is temporarily unavailable — the database needs attention. Try again later or contact an admin.");
            case ECONOMY_UNAVAILABLE -> EmbedConfig.msg(plugin, "coinflip.economy-unavailable", "❌ The server's economy plugin isn't available right now.");
            case INSUFFICIENT_FUNDS -> EmbedConfig.msg(plugin, "coinflip.insufficient-funds", "❌ You don't have enough money for that bet.");
            case WITHDRAW_FAILED -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
            case DB_WRITE_FAILED -> EmbedConfig.msg(plugin, "coinflip.db-write-failed", "❌ Something went wrong saving your bet — you were **not** charged. Try again.");
            default -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
        };
    }

    /**
     * Defers publicly and joins through the shared helper, replying via the hook.
     */
    private void handleCoinflipJoin(SlashCommandInteractionEvent event) {
        String rawTarget = event.getOption("user").getAsString();
        event.deferReply().queue();
        resolveAndJoinCoinflip(rawTarget, event.getUser().getId(), event.getChannel().getId(),
                embed -> event.getHook().sendMessageEmbeds(embed.build()).queue(),
                msg -> event.getHook().sendMessage(msg).queue());
    }

    /**
     * Resolves a bet by id or creator name and joins it, posting the flipping
     * embed only on a successful join. Exactly one of {@code onEmbed} or
     * {@code onMessage} is invoked.
     */
    private void resolveAndJoinCoinflip(String rawTarget, String joinerId, String channelId,
                                        Consumer<EmbedBuilder> onEmbed,
                                        Consumer<String> onMessage) {
        // Runs the link check and bet lookup on the global scheduler, then the join on an async
        // task; exactly one of the two callbacks gets the first response.
        CoinflipManager coinflip = plugin.getCoinflipManager();
        String input = rawTarget == null ? "" : rawTarget.trim();

        plugin.getScheduler().runGlobal(() -> {
            UUID uuid = plugin.getLinkManager().getMcUuid(joinerId);
            if (uuid == null) {
                onMessage.accept(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "❌ Your Discord account isn't linked to a Minecraft account. Use `/link` first."));
                return;
            }
            String name = Bukkit.getOfflinePlayer(uuid).getName();
            final String joinerName = name != null ? name : "Unknown";

            // Resolve the bet by id first, then by the resolved player, then by the raw name.
            CoinflipManager.OpenBetView open = coinflip.getOpenBet(input);
            // Lookup order: exact bet ID, then the resolved player's name, then the raw input as a
            // name.
            if (open == null) {
                ResolvedTarget target = resolveCoinflipTarget(input, null);
                if (target != null) {
                    open = coinflip.findOpenBetByPlayer(target.name());
                }
                if (open == null) {
                    open = coinflip.findOpenBetByPlayer(input);
                }
            }
            if (open == null) {
                onMessage.accept(EmbedConfig.msg(plugin, "coinflip.bet-not-found", "❌ Couldn't find an open coinflip with that ID/player."));
                return;
            }
            final CoinflipManager.OpenBetView bet = open;
            plugin.getScheduler().runAsync(() -> {
                // joinBet settles the bet and reports whether the joiner won; only success goes on
                // to the flip display.
                CoinflipManager.JoinOutcome outcome = coinflip.joinBet(bet.cfId, uuid, joinerName, joinerId);
                if (outcome.result != CoinflipManager.JoinResult.SUCCESS) {
                    onMessage.accept(coinflipJoinErrorMessage(outcome.result));
                    return;
                }
                postCoinflipFlip(bet, uuid, joinerName, joinerId, outcome.joinerWon, channelId, onEmbed);
            });
        });
    }

    /**
     * Same mapping for join failures, adding the not-found and own-bet cases.
     */
    private String coinflipJoinErrorMessage(CoinflipManager.JoinResult result) {
        return switch (result) {
            case DISABLED -> EmbedConfig.msg(plugin, "coinflip.disabled", "❌ Coinflip is currently closed.");
            case DB_UNHEALTHY -> EmbedConfig.msg(plugin, "coinflip.db-unhealthy", "❌ Coinflip is temporarily unavailable — the database needs attention. Try again later or contact an admin.");
            case ECONOMY_UNAVAILABLE -> EmbedConfig.msg(plugin, "coinflip.economy-unavailable", "❌ The server's economy plugin isn't available right now.");
            case BET_NOT_FOUND -> EmbedConfig.msg(plugin, "coinflip.bet-not-found", "❌ Couldn't find an open coinflip with that ID/player.");
            case CANNOT_JOIN_OWN_BET -> EmbedConfig.msg(plugin, "coinflip.cannot-join-own-bet", "❌ You can't join your own coinflip.");
            case INSUFFICIENT_FUNDS -> EmbedConfig.msg(plugin, "coinflip.insufficient-funds", "❌ You don't have enough money for that bet.");
            case WITHDRAW_FAILED -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
            default -> EmbedConfig.msg(plugin, "coinflip.withdraw-failed", "❌ Couldn't take that bet from your balance — try again.");
        };
    }

    /** Shows the flipping embed, waits the flip delay, then posts the result (+ DMs). */
    private void postCoinflipFlip(CoinflipManager.OpenBetView bet, UUID joinerId, String joinerName,
                                  String joinerDiscordId, boolean joinerWon, String channelId,
                                  Consumer<EmbedBuilder> onEmbed) {
        // Winner and loser are already decided before the delay; the wait is only for display.
        CoinflipManager coinflip = plugin.getCoinflipManager();

        EmbedBuilder flipping = EmbedConfig.withFooter(plugin, "coinflip", EmbedConfig.ORANGE(), EmbedConfig.msg(plugin, "coinflip.flipping-title", "🪙 Coinflip"));
        flipping.setDescription(EmbedConfig.msg(plugin, "coinflip.flipping-desc", "Flipping the coin..."));
        flipping.addField(EmbedConfig.msg(plugin, "coinflip.flipping-field-bet1", "%target%'s Bet").replace("%target%", bet.creatorName), EconomyHook.formatCompact(bet.amount), true);
        flipping.addField(EmbedConfig.msg(plugin, "coinflip.flipping-field-bet2", "%target%'s Bet").replace("%target%", joinerName), EconomyHook.formatCompact(bet.amount), true);
        // The flipping embed is the first response; results follow as DMs, a channel post and a
        // webhook log rather than an edit.
        onEmbed.accept(flipping);

        final String winnerName = joinerWon ? joinerName : bet.creatorName;
        final String winnerDiscord = joinerWon ? joinerDiscordId : bet.creatorDiscordId;
        final String loserName = joinerWon ? bet.creatorName : joinerName;
        final String loserDiscord = joinerWon ? bet.creatorDiscordId : joinerDiscordId;
        // The pot is both stakes, so a 5,000 bet gives 10,000.
        final double pot = bet.amount * 2;

        // Delay is flipDelaySeconds × 20 ticks, so 3 seconds gives 60 ticks.
        plugin.getScheduler().runAsyncLater(() -> {
            // Both stakes are equal, so the bet amount is passed as both the user's and the
            // enemy's bet.
            sendCoinflipResultDm(winnerDiscord, true, bet.amount, bet.amount, bet.cfId);
            sendCoinflipResultDm(loserDiscord, false, bet.amount, bet.amount, bet.cfId);
            postCoinflipChannelResult(channelId, winnerName, winnerDiscord, loserName, loserDiscord, bet.amount, pot);
            logCoinflipToWebhook(bet.cfId, winnerName, loserName, bet.amount, pot);
        }, coinflip.flipDelaySeconds() * 20L);
    }

    /** DMs a single user their coinflip outcome plus the bet ID backup info. */
    private void sendCoinflipResultDm(String discordId, boolean won, double yourBet, double enemyBet, String betId) {
        // Without a known Discord ID no DM is sent; each failing step is only logged.
        if (discordId == null) return;
        jda.retrieveUserById(discordId).queue(user ->
                user.openPrivateChannel().queue(channel -> {
                    EmbedBuilder dm = new EmbedBuilder();
                    dm.setColor(won ? EmbedConfig.GREEN() : EmbedConfig.RED());
                    dm.setTitle(EmbedConfig.msg(plugin, "coinflip.dm-title", "Coinflip"));
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-your-bet", "Your bet"), EconomyHook.formatCompact(yourBet), true);
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-enemy-bet", "Enemy Bet"), EconomyHook.formatCompact(enemyBet), true);
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-status", "Status"), won ? EmbedConfig.msg(plugin, "coinflip.dm-status-win", "Win") : EmbedConfig.msg(plugin, "coinflip.dm-status-lose", "Lose"), true);
                    dm.addField(EmbedConfig.msg(plugin, "coinflip.dm-field-id", "ID"), "`" + betId + "`", false);
                    dm.setDescription(EmbedConfig.msg(plugin, "coinflip.dm-note",
                                    "This ID is for backup — if you ever need it, `/coinflip backup id:%id%` refunds your bet (only works before someone joins).")
                            .replace("%id%", betId));
                    dm.setTimestamp(Instant.now());
                    channel.sendMessageEmbeds(dm.build()).queue(
                            ok -> {},
                            err -> plugin.getLogger().info("[CoinflipManager] Couldn't DM coinflip result to Discord user " + discordId + " (DMs likely closed).")
                    );
                }, err -> plugin.getLogger().info("[CoinflipManager] Couldn't open DM with Discord user " + discordId + " for coinflip result."))
        , err -> plugin.getLogger().info("[CoinflipManager] Couldn't resolve Discord user " + discordId + " for coinflip result DM."));
    }

    /**
     * Posts a coinflip result embed to the given Discord channel.
     */
    private void postCoinflipChannelResult(String channelId, String winnerLabel, String winnerDiscordId,
                                           String loserLabel, String loserDiscordId, double amount, double total) {
        // A missing channel means no post.
        TextChannel chan = getChannel(channelId);
        if (chan == null) return;

        // Uses a mention when a Discord ID is known, otherwise the player name.
        String winnerShown = winnerDiscordId != null ? "<@" + winnerDiscordId + ">" : winnerLabel;
        String loserShown = loserDiscordId != null ? "<@" + loserDiscordId + ">" : loserLabel;

        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "coinflip", EmbedConfig.GREEN(),
                EmbedConfig.msg(plugin, "coinflip.channel-result-title", "Coinflip"));
        eb.addField(EmbedConfig.msg(plugin, "coinflip.channel-result-field-winner", "Winner    Bet"),
                winnerShown + "    " + EconomyHook.formatCompact(amount), false);
        eb.addField(EmbedConfig.msg(plugin, "coinflip.channel-result-field-loser", "Lose"),
                loserShown + " - " + EconomyHook.formatCompact(amount), false);
        eb.addField(EmbedConfig.msg(plugin, "coinflip.channel-result-field-total", "Total Money"),
                EconomyHook.formatCompact(total), false);
        eb.setTimestamp(Instant.now());
        chan.sendMessageEmbeds(eb.build()).queue(
                success -> {}, failure -> {});
    }

    /**
     * Posts a coinflip result to a Discord webhook as an embed, if
     * the `cf-logs-webhook` URL is configured in discord.yml.
     */
    private void logCoinflipToWebhook(String cfId, String winnerLabel, String loserLabel,
                                      double amount, double total) {
        // Skipped when cf-logs-webhook is unset or a placeholder.
        String webhookUrl = discordConfig.getString("cf-logs-webhook", "");
        if (webhookUrl.isEmpty() || webhookUrl.startsWith("YOUR_")) return;
        // Alpha is dropped to get the 24-bit colour integer.
        int color = coinflipColor().getRGB() & 0xFFFFFF;
        // Names and the coinflip ID are escaped as one string so quotes or backslashes in them
        // cannot break the JSON.
        String json = "{\"embeds\":[{"
                + "\"title\":\"Coinflip Settled\","
                + "\"description\":\"" + WebhookUtil.escapeJson("**" + winnerLabel + "** beat **" + loserLabel + "** \u2014 "
                + EconomyHook.formatCompact(amount) + " each, total "
                + EconomyHook.formatCompact(total) + " (`" + cfId + "`)") + "\","
                + "\"color\":" + color
                + "}]}";
        WebhookUtil.postJson(plugin, webhookUrl, json);
    }

    // ─── Shared coinflip config helpers ─────────────────────────────────────

    private Color coinflipColor() {
        // Colour from the 'coinflip' key with a built-in fallback.
        return EmbedConfig.color(plugin, "coinflip", new Color(245, 197, 66));
    }

    // ─── /coinflip list ───────────────────────────────────────────────────────

    /**
     * Lists every open bet, newest first, in an "ID — target — amount" format,
     * with a button to fight one of them.
     */
    private void handleCoinflipList(SlashCommandInteractionEvent event) {
        CoinflipManager coinflipManager = plugin.getCoinflipManager();
        // The returned list is sorted in place, newest createdAt first.
        List<CoinflipManager.OpenBetView> bets = coinflipManager.listOpenBets();
        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(),
                EmbedConfig.msg(plugin, "coinflip.list-title", "\ud83d\udccb Open Coinflips"));
        if (bets.isEmpty()) {
            eb.setDescription(EmbedConfig.msg(plugin, "coinflip.list-empty", "No open coinflips right now."));
            event.replyEmbeds(eb.build()).queue();
            return;
        }
        bets.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        StringBuilder desc = new StringBuilder();
        for (CoinflipManager.OpenBetView bet : bets) {
            desc.append(EmbedConfig.msg(plugin, "coinflip.list-entry", "`%id%` \u2014 **%target%** \u2014 %amount%")
                            .replace("%id%", bet.cfId)
                            .replace("%target%", bet.creatorName)
                            .replace("%amount%", EconomyHook.formatCompact(bet.amount)))
                    .append('\n');
        }
        eb.setDescription(desc.toString());
        eb.addField("\u200b", EmbedConfig.msg(plugin, "coinflip.list-button-help",
                "Type the coinflip ID, an @mention, or an IGN to fight that bet."), false);
        // One Fight button for the whole list; it opens a modal asking which bet to join.
        ActionRow row = ActionRow.of(
                Button.success("coinflip_fight",
                        EmbedConfig.msg(plugin, "coinflip.list-button-fight", "Fight")));
        event.replyEmbeds(eb.build()).addComponents(row).queue();
    }

    // ─── /coinflip backup / delete ──────────────────────────────────────────

    /**
     * Non-staff self-service: cancels the caller's own open bet by refunding
     * their balance. The caller's Discord account must be linked to the
     * Minecraft account that owns the bet.
     */
    private void handleCoinflipBackup(SlashCommandInteractionEvent event) {
        // Self-service refund of the caller's own open bet by ID, without the staff role.
        String cfId = event.getOption("id").getAsString().trim();
        event.deferReply().setEphemeral(true).queue();
        String discordUserId = event.getUser().getId();
        plugin.getScheduler().runGlobal(() -> {
            UUID mcUuid = plugin.getLinkManager().getMcUuid(discordUserId);
            if (mcUuid == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.not-linked",
                        "\u274c Your Discord account isn't linked to a Minecraft account. Use `/link` first.")).queue();
                return;
            }
            plugin.getScheduler().runAsync(() -> {
                CoinflipManager coinflipManager = plugin.getCoinflipManager();
                CoinflipManager.OpenBetView bet = coinflipManager.getOpenBet(cfId);
                if (bet == null) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.backup-not-found",
                            "\u274c No open bet found with that ID \u2014 it may have already been joined or cancelled.")).queue();
                    return;
                }
                // Ownership is by the Minecraft UUID from the caller's link, compared with the
                // bet's creator.
                if (!bet.creatorUuid.equals(mcUuid)) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.backup-not-yours",
                            "\u274c That coinflip isn't yours to cancel.")).queue();
                    return;
                }
                // The amount is read before the refund so it can be shown afterwards.
                double refund = bet.amount;
                if (!coinflipManager.refundOpenBet(cfId)) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-failed",
                            "\u274c Couldn't refund that bet \u2014 check the console.")).queue();
                    return;
                }
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.backup-success",
                        "\u2705 Your bet on `%id%` was cancelled and **%amount%** was refunded.")
                        .replace("%id%", cfId)
                        .replace("%amount%", EconomyHook.formatCompact(refund))).queue();
            });
        });
    }

    /**
     * Cancels any open bet (by ID, or by the player's name) and refunds the
     * creator, DMing them if their Discord account is known.
     */
    private void handleCoinflipDelete(SlashCommandInteractionEvent event) {
        // Staff cancel by bet ID or player, using the same lookup order as the join helper.
        String target = event.getOption("target").getAsString().trim();
        event.deferReply().queue();
        plugin.getScheduler().runGlobal(() -> {
            CoinflipManager coinflipManager = plugin.getCoinflipManager();
            CoinflipManager.OpenBetView bet = coinflipManager.getOpenBet(target);
            if (bet == null) {
                ResolvedTarget resolved = resolveCoinflipTarget(target, null);
                if (resolved != null) bet = coinflipManager.findOpenBetByPlayer(resolved.name());
                if (bet == null) bet = coinflipManager.findOpenBetByPlayer(target);
            }
            if (bet == null) {
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-not-found",
                        "\u274c No open coinflip found for that ID/player.")).queue();
                return;
            }
            final CoinflipManager.OpenBetView finalBet = bet;
            plugin.getScheduler().runAsync(() -> {
                double refund = finalBet.amount;
                String resolvedCfId = finalBet.cfId;
                String creatorName = finalBet.creatorName;
                String creatorDiscordId = finalBet.creatorDiscordId;
                if (!coinflipManager.refundOpenBet(resolvedCfId)) {
                    event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-failed",
                            "\u274c Couldn't refund that bet \u2014 check the console.")).queue();
                    return;
                }
                if (creatorDiscordId != null) {
                    jda.retrieveUserById(creatorDiscordId).queue(
                            user -> user.openPrivateChannel().queue(dm -> {
                                EmbedBuilder eb = new EmbedBuilder();
                                eb.setColor(EmbedConfig.GREEN());
                                eb.setTitle(EmbedConfig.msg(plugin, "coinflip.dm-title", "Coinflip"));
                                eb.setDescription(EmbedConfig.msg(plugin, "coinflip.backup-success",
                                        "\u2705 Your bet on `%id%` was cancelled and **%amount%** was refunded.")
                                        .replace("%id%", resolvedCfId)
                                        .replace("%amount%", EconomyHook.formatCompact(refund)));
                                dm.sendMessageEmbeds(eb.build()).queue(success -> {}, failure -> {});
                            }, failure -> {}), failure -> {});
                }
                // Logged like a settled flip, with '(cancelled by staff)' as the winner label and
                // the refund as both amount and total.
                logCoinflipToWebhook(resolvedCfId, "(cancelled by staff)", creatorName, refund, refund);
                event.getHook().sendMessage(EmbedConfig.msg(plugin, "coinflip.delete-success",
                        "\u2705 Deleted coinflip `%id%` and refunded **%amount%** to **%target%**.")
                        .replace("%id%", resolvedCfId)
                        .replace("%amount%", EconomyHook.formatCompact(refund))
                        .replace("%target%", creatorName)).queue();
            });
        });
    }

    // ─── /coinflip history ────────────────────────────────────────────────────

    private void handleCoinflipHistory(SlashCommandInteractionEvent event, int initialPage) {
        // Pages are 0-based; the first call passes 0.
        event.deferReply().queue();
        plugin.getScheduler().runAsync(() -> {
            EmbedBuilder embed = buildCoinflipHistoryEmbed(initialPage);
            int totalPages = coinflipHistoryTotalPages();
            event.getHook().sendMessageEmbeds(embed.build())
                    .addComponents(buildCoinflipHistoryButtons(initialPage, totalPages))
                    .queue();
        });
    }

    /**
     * Ceiling of rows over page size, at least 1: 23 rows at 10 per page gives 3, and 0 rows gives
     * 1.
     */
    private int coinflipHistoryTotalPages() {
        CoinflipManager cm = plugin.getCoinflipManager();
        long total = cm.getDatabase().countHistory();
        return Math.max(1, (int) Math.ceil((double) total / cm.historyPageSize()));
    }

    private EmbedBuilder buildCoinflipHistoryEmbed(int page) {
        CoinflipManager cm = plugin.getCoinflipManager();
        int perPage = cm.historyPageSize();
        // The offset is page × page size, so page 2 at 10 per page skips 20 rows.
        List<CoinflipDatabaseManager.HistoryEntry> entries =
                cm.getDatabase().loadHistoryPage(perPage, page * perPage);
        int totalPages = coinflipHistoryTotalPages();

        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "coinflip", coinflipColor(),
                EmbedConfig.msg(plugin, "coinflip.history-title", "\ud83d\udcdc Coinflip History"));
        if (entries.isEmpty()) {
            eb.setDescription(EmbedConfig.msg(plugin, "coinflip.history-empty", "No coinflip history yet."));
        } else {
            StringBuilder desc = new StringBuilder();
            for (CoinflipDatabaseManager.HistoryEntry entry : entries) {
                desc.append(EmbedConfig.msg(plugin, "coinflip.history-entry", "`%id%` \u2014 **%winner%** beat **%loser%** \u2014 %total%")
                                .replace("%id%", entry.cfId)
                                .replace("%winner%", entry.winnerName)
                                .replace("%loser%", entry.loserName)
                                .replace("%total%", EconomyHook.formatCompact(entry.total)))
                        .append('\n');
            }
            eb.setDescription(desc.toString());
        }
        // The footer shows 1-based pages, so index 2 of 3 prints 'Page 3/3'.
        eb.setFooter(EmbedConfig.msg(plugin, "coinflip.history-footer", "Page %page%/%pages%")
                .replace("%page%", String.valueOf(page + 1))
                .replace("%pages%", String.valueOf(totalPages)));
        return eb;
    }

    /**
     * Each ID carries the page the message showed, for example 'cfhistory:next:2'; the handler
     * works out the target from that.
     */
    private ActionRow buildCoinflipHistoryButtons(int page, int totalPages) {
        return ActionRow.of(
                Button.secondary("cfhistory:first:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-first", "First")),
                Button.secondary("cfhistory:prev:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-prev", "Prev")),
                Button.secondary("cfhistory:next:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-next", "Next")),
                Button.secondary("cfhistory:last:" + page,
                        EmbedConfig.msg(plugin, "coinflip.history-button-last", "Last")));
    }

    private void handleCoinflipHistoryButton(ButtonInteractionEvent event, String customId) {
        // Exactly three parts are expected; anything else, or a page that is not a number, gets an
        // error reply.
        String[] parts = customId.split(":");
        if (parts.length != 3) { safeReplyError(event); return; }
        String action = parts[1];
        int currentPage;
        try { currentPage = Integer.parseInt(parts[2]); } catch (NumberFormatException e) { safeReplyError(event); return; }

        // deferEdit acknowledges the click; the page is rebuilt on an async task and edited in.
        event.deferEdit().queue();
        plugin.getScheduler().runAsync(() -> {
            int totalPages = coinflipHistoryTotalPages();
            // Targets are clamped to 0..totalPages-1: 'next' from page 2 of 3 stays on 2, 'prev'
            // from 0 stays on 0.
            int targetPage = switch (action) {
                case "first" -> 0;
                case "prev" -> Math.max(0, currentPage - 1);
                case "next" -> Math.min(totalPages - 1, currentPage + 1);
                case "last" -> totalPages - 1;
                default -> currentPage;
            };
            EmbedBuilder embed = buildCoinflipHistoryEmbed(targetPage);
            event.getHook().editOriginalEmbeds(embed.build())
                    .setComponents(buildCoinflipHistoryButtons(targetPage, totalPages))
                    .queue();
        });
    }

    /**
     * Opens a modal for choosing the bet to fight; its ID is handled in onModalInteraction.
     */
    private void handleCoinflipFightButton(ButtonInteractionEvent event) {
        TextInput input = TextInput.create("cf_target", "Coinflip ID, @mention, or IGN", TextInputStyle.SHORT)
                .setPlaceholder("e.g. 247hds2, @Player, or SampleUser")
                .setMinLength(1).setMaxLength(32).setRequired(true)
                .build();
        Modal modal = Modal.create("coinflip_fight_modal", "Fight a Coinflip")
                .addComponents(ActionRow.of(input))
                .build();
        event.replyModal(modal).queue(success -> {}, failure -> safeReplyError(event));
    }

    private void handleCoinflipFightModal(ModalInteractionEvent event) {
        String targetRaw = event.getValue("cf_target").getAsString();
        // Ephemeral defer, so every response on this path is visible only to the joiner.
        event.deferReply().setEphemeral(true).queue();
        String discordUserId = event.getUser().getId();
        String channelId = event.getChannel().getId();
        resolveAndJoinCoinflip(targetRaw, discordUserId, channelId,
                embed -> event.getHook().sendMessageEmbeds(embed.build()).queue(),
                text -> event.getHook().sendMessage(text).queue());
    }

    /**
     * Queues a player typed into the Discord modal; they must be online under that exact name.
     */
    private void handleTierQueueModal(ModalInteractionEvent event) {
        String input = event.getValue("player_name").getAsString().trim();
        Player p = Bukkit.getPlayerExact(input);

        if (p == null) {
            event.reply("Player **" + input + "** is not online. Join the server first and use `/tiertest queue` in-game.")
                    .setEphemeral(true).queue();
            return;
        }

        TierManager tm = plugin.getTierManager();
        // Duplicate and in-test entries are refused with their own replies.
        if (tm.isInQueue(p)) {
            event.reply("**" + input + "** is already in the queue.").setEphemeral(true).queue();
            return;
        }
        if (tm.isBeingTested(p)) {
            event.reply("**" + input + "** is currently being tested.").setEphemeral(true).queue();
            return;
        }

        // The Discord ID is recorded before adding, so the queue embed can show the Discord
        // mention next to the player.
        tm.setQueueDiscordId(p.getUniqueId(), event.getUser().getId());
        tm.addToQueue(p);
        // The in-game message runs on the player's own scheduler region.
        plugin.getScheduler().runAtEntity(p, () ->
                p.sendMessage(plugin.getMessageManager().color(
                        "&#34e8eb&l\u2756 &7You were added to the tier queue via Discord by &f"
                                + event.getUser().getName() + "&7.")));

        event.reply("**" + input + "** has been added to the tier test queue.")
                .setEphemeral(true).queue();
    }

    /**
     * Claims one chat-code prize: checks the round is open, slots remain, the IGN has not claimed
     * and is online, then records and pays it.
     */
    private void handleChatCodeModal(ModalInteractionEvent event) {
        if (!chatCodeActive || activeChatCode == null) {
            event.reply("There is no active Chat Code event right now.").setEphemeral(true).queue();
            return;
        }
        if (winners.size() >= MAX_WINNERS) {
            event.reply("All slots are already taken.").setEphemeral(true).queue();
            return;
        }

        String ign = event.getValue("ign_input").getAsString().trim();
        // The duplicate check uses the lower-cased name.
        if (answeredIgNs.contains(ign.toLowerCase())) {
            event.reply("**" + ign + "** has already claimed a reward this round.")
                    .setEphemeral(true).queue();
            return;
        }
        if (Bukkit.getPlayerExact(ign) == null) {
            event.reply("**" + ign + "** is not online on the server right now.")
                    .setEphemeral(true).queue();
            return;
        }

        // Recorded before payment, so a second submit for the same name is refused even while the
        // reward is still queued.
        answeredIgNs.add(ign.toLowerCase());
        String reward = rollReward();
        winners.put(ign, reward);

        plugin.getScheduler().runGlobal(() -> giveReward(ign, reward));

        String channelId = discordConfig.getString("chatcode-channel-id", "");
        // The channel is looked up from config; without it, the slot count is not updated and a
        // full round is not closed here, leaving the one-minute timer to end it.
        TextChannel chan = (jda != null && !channelId.isEmpty()) ? getChannel(channelId) : null;

        if (chan != null) updateSlotsEmbed(chan);

        event.reply("Your reward is **" + reward + "**").setEphemeral(true).queue();

        // The claim that fills the last slot closes the round at once.
        if (winners.size() >= MAX_WINNERS && chan != null) {
            endChatCode(chan);
        }
    }

    /**
     * '!announce' counterpart of /announce: posts the embed to the announce channel, then reacts
     * on the source message and broadcasts in-game once Discord accepts it.
     */
    private void sendAnnounceEmbed(MessageReceivedEvent event, String rawMessage) {
        String channelIdStr = discordConfig.getString("announce-channel-id", "");

        if (channelIdStr.isEmpty() || channelIdStr.equals("YOUR_CHANNEL_ID_HERE")) {
            event.getChannel().sendMessage("\u26a0\ufe0f `announce-channel-id` is not set in discord.yml!").queue();
            return;
        }

        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            event.getChannel().sendMessage("\u26a0\ufe0f Bot is not connected. Check `bot-token` in discord.yml.").queue();
            return;
        }

        String serverName = discordConfig.getString("server-name", plugin.getServerName());
        String logoUrl = discordConfig.getString("status-settings.server-logo-url", "");
        String footerText = discordConfig.getString("status-settings.footer-text", serverName);
        String sender = event.getAuthor().getName();

        EmbedBuilder eb = EmbedConfig.of(plugin, "announce", EmbedConfig.BLUE(),
                EmbedConfig.msg(plugin, "announce.title", plugin.getServerName() + " | Announcement"));
        eb.setDescription(rawMessage);
        // The footer names the sender together with their avatar.
        eb.setFooter("Announced by: " + sender, event.getAuthor().getAvatarUrl());
        if (isValidUrl(logoUrl)) eb.setThumbnail(logoUrl);
        eb.setTimestamp(Instant.now());

        TextChannel targetChannel = getChannel(channelIdStr);
        if (targetChannel != null) {
            targetChannel.sendMessageEmbeds(eb.build()).queue(
                    s -> {
                        event.getMessage().addReaction(Emoji.fromUnicode("\u2705")).queue();
                        // Broadcast the announcement in-game as well
                        plugin.getScheduler().runGlobal(() -> Bukkit.broadcastMessage(plugin.getMessageManager().color(
                                "&#34e8eb&l\u00bb ANNOUNCEMENT \u00ab\n&f" + rawMessage + "\n&8- Announced by Discord staff: &7" + sender)));
                    },
                    f -> event.getChannel().sendMessage("\u274c Failed to send: " + f.getMessage()).queue()
            );
        } else {
            event.getChannel().sendMessage(
                    "\u26a0\ufe0f Channel ID `" + channelIdStr + "` not found in bot cache. Check that:\n" +
                            "1. Bot is in the correct server\n" +
                            "2. Bot has `View Channel` permission in that channel\n" +
                            "3. The channel ID in discord.yml is correct"
            ).queue();
        }
    }

    /** Posts a suggestion embed to the configured suggest channel. */
    private void handleSuggestCommand(MessageReceivedEvent event, String suggestion) {
        // Posts a suggestion embed with thumbs-up and thumbs-down reactions; the check-mark
        // reaction on the source message is added after the post succeeds.
        String channelId = discordConfig.getString("suggest-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            event.getChannel().sendMessage("⚠️ `suggest-channel-id` is not set in discord.yml!").queue();
            return;
        }

        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) {
            event.getChannel()
                    .sendMessage("⚠️ Bot is not connected. Check `bot-token` in discord.yml.").queue();
            return;
        }

        // Try to get the MC name from the linked account
        String userIgn = null;

        if (plugin.getLinkManager() != null) {
            UUID mcUuid = plugin.getLinkManager().getMcUuid(event.getAuthor().getId());
            if (mcUuid != null) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(mcUuid);
                if (op.getName() != null) {
                    userIgn = op.getName();
                }
            }
        }

        if (userIgn == null) {
            userIgn = EmbedConfig.msg(plugin, "rating.not-linked", "Not linked");
        }

        // The suggestion field is kept within 1024 characters: longer text is cut to 1021 plus
        // '...'.
        EmbedBuilder embed = EmbedConfig.of(plugin, "suggest",
                new Color(52, 152, 219),
                EmbedConfig.msg(plugin, "suggest.title", "New Suggestion"))
                .addField(EmbedConfig.msg(plugin, "suggest.field-discord", "Discord User"),
                        event.getAuthor().getAsMention(), false)
                .addField(EmbedConfig.msg(plugin, "suggest.field-ign", "In Game Name"),
                        userIgn, false)
                .addField(EmbedConfig.msg(plugin, "suggest.field-suggestion", "Suggestions"),
                        suggestion.length() > 1024 ? suggestion.substring(0, 1021) + "..." : suggestion, false)
                .setFooter(EmbedConfig.msg(plugin, "suggest.footer",
                        plugin.getServerName() + " | Suggestions"),
                        event.getAuthor().getAvatarUrl())
                .setTimestamp(Instant.now());

        TextChannel channel = getChannel(channelId);
        if (channel != null) {
            channel.sendMessageEmbeds(embed.build()).queue(message -> {
                message.addReaction(Emoji.fromUnicode("👍")).queue(
                        s -> {
                        },
                        e -> {
                        });
                message.addReaction(Emoji.fromUnicode("👎")).queue(
                        s -> {
                        },
                        e -> {
                        });

                event.getMessage().addReaction(Emoji.fromUnicode("✅")).queue(
                        s -> {
                        },
                        e -> {
                        });
            }, error -> event.getChannel().sendMessage("❌ Failed to send: " + error.getMessage()).queue());
        } else {
            event.getChannel().sendMessage(
                    "⚠️ Channel ID `" + channelId + "` not found in bot cache. Check that:\n"
                            + "1. Bot is in the correct server\n"
                            + "2. Bot has `View Channel` permission in that channel\n"
                            + "3. The channel ID in discord.yml is correct")
                    .queue();
        }
    }

    /** /feedback submit */
    private void handleFeedbackSubmitSlash(
            SlashCommandInteractionEvent event, FeedbackManager mgr, String label) {
        // Trimmed; blank text gets a notice.
        String text = event.getOption("message").getAsString().trim();
        if (text.isEmpty()) {
            event.reply("⚠️ Your " + label + " can't be empty.").setEphemeral(true).queue();
            return;
        }
        String ignName = null;
        if (plugin.getLinkManager() != null) {
            UUID mcUuid =
                    plugin.getLinkManager().getMcUuid(event.getUser().getId());
            if (mcUuid != null) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(mcUuid);
                if (op.getName() != null)
                    ignName = op.getName();
            }
        }
        // The author label is the linked IGN or the Discord username plus ' (Discord)', for
        // example 'PlayerOne (Discord)'.
        final String author = (ignName != null ? ignName : event.getUser().getName()) + " (Discord)";
        event.deferReply(true).queue();
        plugin.getScheduler().runAsync(() -> {
            mgr.addEntry(author, text);
            event.getHook()
                    .sendMessage("✅ Your " + label + " has been submitted. Thanks for the feedback!")
                    .queue();
        });
    }

    /**
     * Shared implementation for the feedback/suggestion management subcommands
     * (resolved/observed/rejected/list).
     */
    private void handleFeedbackSlashCommand(
            SlashCommandInteractionEvent event, FeedbackManager mgr, String label) {
        // Staff check repeated inside the handler before any status change.
        if (!hasStaffModerationRole(event.getMember())) {
            event.reply("⚠️ You don't have permission to manage " + label.toLowerCase() + "s.")
                    .setEphemeral(true)
                    .queue();
            return;
        }
        String subcommand = event.getSubcommandName();
        List<FeedbackManager.FeedbackEntry> entries = mgr.getAll();

        if ("list".equals(subcommand)) {
            handleFeedbackListSlash(event, mgr, label, entries);
            return;
        }

        // Same 0-based position IDs as /report: with 4 entries, #0 to #3 are valid.
        int id = event.getOption("id").getAsInt();
        if (id < 0 || id >= entries.size()) {
            String suffix =
                    entries.isEmpty()
                            ? "there are no " + label.toLowerCase() + "s right now"
                            : "valid range is #0-#" + (entries.size() - 1);
            event.reply(
                            "⚠️ "
                                    + label
                                    + " ID #"
                                    + id
                                    + " not found — "
                                    + suffix
                                    + ". Use `/"
                                    + event.getName()
                                    + " list` to see current IDs.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        String moderator = event.getUser().getName();
        // RESOLVED removes the entry; OBSERVING and REJECTED keep it with the new status.
        if ("resolved".equals(subcommand)) {
            mgr.updateStatus(id, "RESOLVED", moderator);
            mgr.removeEntry(id);
            event.reply(label + " #" + id + " marked as RESOLVED and removed.").queue();
        } else if ("observed".equals(subcommand)) {
            mgr.updateStatus(id, "OBSERVING", moderator);
            event.reply(label + " #" + id + " is now being OBSERVED by " + moderator + ".").queue();
        } else if ("rejected".equals(subcommand)) {
            mgr.updateStatus(id, "REJECTED", moderator);
            event.reply(label + " #" + id + " marked as REJECTED by " + moderator + ".").queue();
        }
    }

    /** Lists the logged reports, split into pending and already actioned. */
    private void handleReportListSlash(
            SlashCommandInteractionEvent event, List<ReportManager.ReportEntry> entries) {
        // Splits reports by status while keeping list positions as IDs; reasons over 60 characters
        // are cut to 57 plus '...'.
        if (entries.isEmpty()) {
            event.reply("There are no reports logged right now.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        EmbedBuilder embed =
                EmbedConfig.withFooter(
                        plugin,
                        "report-list",
                        EmbedConfig.BLUE(),
                        plugin.getServerName() + " | Reports");

        StringBuilder pending = new StringBuilder();
        StringBuilder actioned = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            ReportManager.ReportEntry entry = entries.get(i);
            String reason =
                    entry.getReason().length() > 60
                            ? entry.getReason().substring(0, 57) + "..."
                            : entry.getReason();
            // Position i is shown as the ID, matching what the id option expects.
            String line = "**#" + i + "** — " + entry.getReporter() + " → " + entry.getTargetName()
                    + ": " + reason + "\n";
            if ("PENDING".equalsIgnoreCase(entry.getStatus())) {
                pending.append(line);
            } else {
                actioned.append("**#" + i + "** [" + entry.getStatus() + "] — " + entry.getReporter()
                        + " → " + entry.getTargetName() + ": " + reason + "\n");
            }
        }

        // The Pending title shows the number of lines before any truncation.
        if (!pending.isEmpty()) {
            embed.addField(
                    "Pending (" + countLines(pending) + ")", truncateField(pending.toString()), false);
        } else {
            embed.addField("Pending", "None", false);
        }
        if (!actioned.isEmpty())
            embed.addField("Already actioned", truncateField(actioned.toString()), false);

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /**
     * Same layout for feedback entries; messages over 80 characters are cut to 77 plus '...'.
     */
    private void handleFeedbackListSlash(
            SlashCommandInteractionEvent event,
            FeedbackManager mgr,
            String label,
            List<FeedbackManager.FeedbackEntry> entries) {
        if (entries.isEmpty()) {
            event.reply("There are no " + label.toLowerCase() + "s logged right now.")
                    .setEphemeral(true)
                    .queue();
            return;
        }

        // The embed key is the command name plus '-list', for example 'bugs-list'.
        EmbedBuilder embed =
                EmbedConfig.withFooter(
                        plugin,
                        event.getName() + "-list",
                        EmbedConfig.BLUE(),
                        plugin.getServerName() + " | " + label + "s");

        StringBuilder pending = new StringBuilder();
        StringBuilder actioned = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            FeedbackManager.FeedbackEntry entry = entries.get(i);
            String msg =
                    entry.getMessage().length() > 80
                            ? entry.getMessage().substring(0, 77) + "..."
                            : entry.getMessage();
            String line = "**#" + i + "** — " + entry.getAuthor() + ": " + msg + "\n";
            if ("PENDING".equalsIgnoreCase(entry.getStatus())) {
                pending.append(line);
            } else {
                actioned
                        .append("**#")
                        .append(i)
                        .append("** [")
                        .append(entry.getStatus())
                        .append("] — ")
                        .append(entry.getAuthor())
                        .append(": ")
                        .append(msg)
                        .append("\n");
            }
        }

        if (!pending.isEmpty()) {
            embed.addField(
                    "Pending (" + countLines(pending) + ")", truncateField(pending.toString()), false);
        } else {
            embed.addField("Pending", "None", false);
        }
        if (!actioned.isEmpty())
            embed.addField("Already actioned", truncateField(actioned.toString()), false);

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /**
     * Counts the newline-terminated lines in the builder.
     */
    private int countLines(StringBuilder s) {
        // Counts newline characters; each entry line ends with one, so the count equals the number
        // of entries.
        int count = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                count++;
        return count;
    }

    /** Safely truncates a field value so it stays within Discord's 1024-char limit. */
    private String truncateField(String value) {
        // Values up to 1024 characters are returned unchanged.
        if (value.length() <= 1024)
            return value;
        // Longer values are cut at 966 characters, which can fall in the middle of an entry line,
        // and the 58-character note is appended, 1024 in all. The field title's count still
        // reflects every entry, not just the visible ones.
        return value.substring(0, 966) + "\n*(list truncated — resolve some entries to see the rest)*";
    }

    /**
     * Checks the StaffModeration role by name ("StaffModeration" or "Staff") or by
     * the configured ID.
     * Also accepts users with the Administrator permission.
     */
    private boolean hasStaffModerationRole(Member member) {
        // A null member never passes.
        if (member == null)
            return false;
        // Check Administrator permission first (always trust admins)
        if (member.hasPermission(Permission.ADMINISTRATOR))
            return true;

        // Optional ID-based check: set staffmod-role-id in discord.yml if the role name
        // can differ.
        String modRoleId = discordConfig.getString("staffmod-role-id", "");

        // Name matches ignore case, so a role called 'staff' counts; the ID check applies only
        // when staffmod-role-id is set.
        for (Role role : member.getRoles()) {
            // Main check: role named "StaffModeration"
            if (role.getName().equalsIgnoreCase("StaffModeration"))
                return true;
            // Alternative: role named "Staff"
            if (role.getName().equalsIgnoreCase("Staff"))
                return true;
            // Explicit ID check (optional)
            if (!modRoleId.isEmpty() && role.getId().equals(modRoleId))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the user has the Tester role by name ("Tester") or by the
     * configured ID.
     */
    private boolean hasTesterRole(Member member) {
        // Tester role by the name 'Tester' in any case, or by tester-role-id unless it is blank or
        // the placeholder.
        if (member == null)
            return false;
        String testerRoleId = discordConfig.getString("tester-role-id", "");
        for (Role role : member.getRoles()) {
            if (role.getName().equalsIgnoreCase("Tester"))
                return true;
            // ID-based check as a fallback.
            if (!testerRoleId.isEmpty() && !testerRoleId.equals("YOUR_TESTER_ROLE_ID_HERE")
                    && role.getId().equals(testerRoleId))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the user holds one of the roles in `serverabout-allowed-roles`
     * (by ID or name).
     */
    private boolean hasServerAboutRole(Member member) {
        // Each entry may be a role ID or a role name compared case-insensitively; an empty list
        // grants nobody.
        if (member == null)
            return false;
        List<String> allowed = discordConfig.getStringList("serverabout-allowed-roles");
        if (allowed.isEmpty())
            return false;
        for (Role role : member.getRoles()) {
            for (String entry : allowed) {
                if (entry.equals(role.getId()) || entry.equalsIgnoreCase(role.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Handles `/link <code>` from Discord as a slash command.
     */
    private void handleLinkSlash(SlashCommandInteractionEvent event) {
        // Upper-cased, so 'ab12cd34' and 'AB12CD34' are treated as the same code.
        String code = event.getOption("code").getAsString().trim().toUpperCase();
        String discordId = event.getUser().getId();

        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("The link system is currently unavailable. Try again shortly.")
                 .setEphemeral(true).queue();
            return;
        }

        // The link manager validates the code and does the linking; its message appears both in
        // the ephemeral reply and the DM.
        LinkManager.LinkResult result = lm.handleDiscordLink(discordId, code);

        event.reply(result.message).setEphemeral(true).queue();

        // Send an enriched DM to the member
        final String serverName = discordConfig.getString("server-name", plugin.getServerName());
        // The DM is sent on success and on failure; only success adds the account, reward and
        // next-step fields.
        event.getUser().openPrivateChannel().queue(dm -> {
            EmbedBuilder dmEmbed = EmbedConfig.of(plugin,
                    result.success ? "link" : "error",
                    result.success ? EmbedConfig.GREEN() : EmbedConfig.RED(),
                    EmbedConfig.msg(plugin, "link.title",
                            plugin.getServerName() + " | Account Linking"));
            dmEmbed.setDescription(result.message);

            if (result.success) {
                dmEmbed.addField("Minecraft Account", result.playerName, true)
                       .addField("Discord Account", event.getUser().getName(), true)
                       .addField("Link Reward", lm.describeLinkRewards(), false)
                       .addField("Next Steps",
                               "Your Discord nickname has been updated to reflect your in-game rank.\n"
                               + "Rank changes in-game will sync automatically.",
                               false);
            }

            dmEmbed.setFooter(serverName + " | Powered by StaffModeration")
                   .setTimestamp(Instant.now());

            dm.sendMessageEmbeds(dmEmbed.build()).queue(
                    s -> { /* DM sent */ },
                    e -> plugin.getLogger().warning("[LinkManager] Could not DM user: "
                            + event.getUser().getName()));
        });
    }

    /** /link-help — full explanation of how account linking works. */
    private void handleLinkHelpSlash(SlashCommandInteractionEvent event) {
        // Static guide, sent ephemerally.
        EmbedBuilder embed = EmbedConfig.of(plugin, "link", EmbedConfig.CYAN(),
                plugin.getServerName() + " | Account Linking Guide")
                .setDescription("Linking connects your **Minecraft** account to your **Discord** account, "
                        + "so your rank and roles stay in sync both ways.")
                .addField("Step 1 — In-game", "Run `/link` in-game. This generates a one-time 8-character code.", false)
                .addField("Step 2 — In Discord", "Run `/link code:<the code>` right here in Discord.", false)
                .addField("Step 3 — Confirmation", "The bot DMs you a confirmation embed, and your "
                        + "Discord nickname updates automatically to match your in-game rank.", false)
                .addField("Step 4 — Auto-sync", "Future rank changes in-game sync to your Discord role "
                        + "automatically. Staff can also force this with `/syncrank` or `/syncrankplayer`.", false)
                .addField("Related commands",
                        "`/unlink` — unlink your own account (Discord or in-game)\n"
                        + "`/syncrank` — force-sync your own rank\n"
                        + "`/syncrankplayer` — (staff) force-sync another player", false)
                .addField("⚠️ For server owners — role name requirement",
                        "Auto rank/role sync only works if the **Discord role name** is spelled **exactly the "
                        + "same** as the **LuckPerms group's displayName** (color codes aside). Example: if the "
                        + "rank's displayName is `StaffModeration`, the Discord role must also be named "
                        + "`StaffModeration` — not `Staff Mod`, not `staffmoderation`, etc. Mismatched names "
                        + "mean the bot can't find a role to assign.", false)
                .setFooter(plugin.getServerName() + " | Powered by StaffModeration")
                .setTimestamp(Instant.now());

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /** /help — full guide of what the Discord bot can do and how to use it. */
    private void handleHelpSlash(SlashCommandInteractionEvent event) {
        // Static command guide, sent ephemerally.
        EmbedBuilder embed = EmbedConfig.of(plugin, "status", EmbedConfig.CYAN(),
                plugin.getServerName() + " | Discord Bot — Full Guide")
                .setDescription("Everything the Discord bot can do and how to use it.")
                .addField("🔗 Account Linking",
                        "`/link code:<code>` — link Minecraft ↔ Discord (get the code with in-game `/link`)\n"
                        + "`/unlink` — unlink your account\n"
                        + "`/syncrank` — force-sync your own rank/role\n"
                        + "Use `/link-help` for the full step-by-step guide.\n"
                        + "⚠️ **Requirement:** the Discord role name must match the rank's LuckPerms "
                        + "displayName exactly (e.g. displayName `StaffModeration` → Discord role also named "
                        + "`StaffModeration`), or auto rank/role sync won't find a role to assign.", false)
                .addField("🎁 Rewards & Ranks",
                        "`/dailyrewards ign:<name>` — claim your daily in-game reward\n"
                        + "Ranks are purchased by opening a support ticket in-game/Discord.", false)
                .addField("🥊 Tier Test Queue",
                        "`/tier start` — (tester) open a new Tier Test queue\n"
                        + "`/tier stop` — (tester) close the active queue", false)
                .addField("📣 Staff Tools",
                        "`/announce message:<text>` — broadcast to Discord + in-game\n"
                        + "`/maintenance reason:<...> estimated_time:<...> priority:<...>` — start maintenance\n"
                        + "`/maintenancestop` — stop active maintenance\n"
                        + "`/report resolved|observed id:<#>` — manage in-game player reports\n"
                        + "`/syncrankplayer ign:<name>` — force-sync a specific player's rank\n"
                        + "`/dm user:<@user> message:<...>` — DM a member\n"
                        + "`/dmall message:<...>` — DM every member in the server\n"
                        + "`/message channel:<#channel> message:<...>` — post anonymously in a channel", false)
                .addField("🤖 AI Assistant",
                        "@mention the bot anywhere to ask it a question.\n"
                        + "Type `?<question>` in any channel for a quick answer.\n"
                        + "Inside ticket channels, the bot auto-replies to ticket/rank questions.\n"
                        + "If a **dedicated AI channel** is configured, every message there gets an "
                        + "automatic reply — no @mention needed.\n"
                        + "`/aicredits` — (staff) check remaining AI API quota.", false)
                .addField("🖼️ Media & Voice",
                        "`!generate <prompt>` or `!gen <prompt>` — AI image generation\n"
                        + "`!speak <text>` — text-to-speech in your voice channel", false)
                .addField("🌟 Pre-Registration",
                        "`/pre-register` — register interest before launch\n"
                        + "`/pre-register-link` — (staff) post the pre-register embed\n"
                        + "`/release` — (staff) notify all pre-registered players at launch", false)
                .addField("💬 Chat Relay",
                        "The configured `minecraft-chat-channel-id` relays Discord messages into in-game chat. "
                        + "Only **linked** accounts can send messages there.", false)
                .addField("🛠️ Server owners — bot setup",
                        "In-game, run `/staffhelp bot-setup` for the full checklist (bot creation, gateway "
                        + "intents, token, channel/role IDs).", false)
                .setFooter(plugin.getServerName() + " | Powered by StaffModeration")
                .setTimestamp(Instant.now());

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /** /dailyrewards — claim daily reward from Discord */
    private void handleDailyRewardsSlash(SlashCommandInteractionEvent event) {
        // Claims by Discord ID and the given IGN; DailyRewardManager decides eligibility and
        // writes the message.
        String discordId = event.getUser().getId();
        OptionMapping ignOption = event.getOption("ign");
        if (ignOption == null) {
            event.reply("Please provide your Minecraft username. Usage: `/dailyrewards ign:<YourIGN>`").setEphemeral(true).queue();
            return;
        }
        String ign = ignOption.getAsString().trim();
        final String serverName = discordConfig.getString("server-name", plugin.getServerName());

        DailyRewardManager drm = plugin.getDailyRewardManager();
        if (drm == null) {
            event.reply("The reward system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        DailyRewardManager.ClaimResult result = drm.claim(discordId, ign);
        event.reply(result.message).setEphemeral(true).queue();

        event.getUser().openPrivateChannel().queue(dm -> {
            EmbedBuilder dmEmbed = EmbedConfig.of(plugin,
                    result.success ? "daily-reward" : "error",
                    result.success ? EmbedConfig.CYAN() : EmbedConfig.RED(),
                    EmbedConfig.msg(plugin, "daily-reward.title",
                            plugin.getServerName() + " | Daily Reward"));
            dmEmbed.setDescription(result.message);

            // The success DM shows fixed reward and next-claim texts, not values read from the
            // manager.
            if (result.success) {
                dmEmbed.addField("Minecraft Account", ign, true)
                       .addField("Reward", "$1,000,000", true)
                       .addField("Next Claim", "Available in 12 hours", false);
            }

            dmEmbed.setFooter(serverName + " | Daily Rewards")
                   .setTimestamp(Instant.now());

            dm.sendMessageEmbeds(dmEmbed.build()).queue(
                    s -> { /* DM sent */ },
                    e -> plugin.getLogger().warning("[DailyRewardManager] Could not DM user: "
                            + event.getUser().getName()));
        });
    }

    /** /unlink — unlink from Discord side */
    private void handleUnlinkSlash(SlashCommandInteractionEvent event) {
        // Unlinks by Discord ID after checking that a link exists.
        String discordId = event.getUser().getId();

        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("The link system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        if (!lm.isLinkedByDiscord(discordId)) {
            event.reply("Your Discord account is not linked to any Minecraft account.")
                 .setEphemeral(true).queue();
            return;
        }

        LinkManager.UnlinkResult result = lm.handleDiscordUnlink(discordId);

        EmbedBuilder embed = EmbedConfig.withFooter(plugin, "unlink", EmbedConfig.RED(),
                EmbedConfig.msg(plugin, "unlink.title",
                        plugin.getServerName() + " | Link Status"));
        // The colour is set again after withFooter: the unlink key on success, the error key on
        // failure.
        if (result.success) {
            embed.setColor(EmbedConfig.color(plugin, "unlink", EmbedConfig.RED()));
            embed.setDescription(EmbedConfig.msg(plugin, "unlink.desc-success",
                    "Your Minecraft account has been successfully unlinked."));
            embed.addField(EmbedConfig.msg(plugin, "unlink.field-account", "Minecraft Account"),
                    result.playerName, true);
        } else {
            embed.setColor(EmbedConfig.color(plugin, "error", EmbedConfig.GREY()));
            embed.setDescription(result.message);
        }

        event.replyEmbeds(embed.build()).setEphemeral(true).queue();
    }

    /**
     * Pulls a player's rank from their Discord roles into Minecraft: the first member role whose
     * name equals a LuckPerms group display name is applied.
     */
    private void handleSyncRankPlayerSlash(SlashCommandInteractionEvent event) {
        if (!hasStaffModerationRole(event.getMember())) {
            event.reply(EmbedConfig.msg(plugin, "ai-reply.no-permission",
                    "❌ You need the **StaffModeration** role to use this command."))
                 .setEphemeral(true).queue();
            return;
        }

        String ign = event.getOption("ign").getAsString();
        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("❌ Link system is unavailable.").setEphemeral(true).queue();
            return;
        }


        // A null name on the offline player is treated as a name the server has never seen.
        OfflinePlayer target = Bukkit.getOfflinePlayer(ign);
        UUID mcUuid = (target != null && target.getName() != null) ? target.getUniqueId() : null;

        if (mcUuid == null) {
            event.reply("❌ Could not find a player named **" + ign + "**. They must have joined the server at least once.")
                 .setEphemeral(true).queue();
            return;
        }

        String discordId = lm.getDiscordId(mcUuid);
        if (discordId == null) {
            event.reply("❌ **" + ign + "** has not linked their Discord account yet.")
                 .setEphemeral(true).queue();
            return;
        }

        event.deferReply(true).queue();
        InteractionHook hook = event.getHook();


        // Looks the member up in each guild the bot is in; each lookup edits the same deferred
        // reply.
        for (Guild guild : jda.getGuilds()) {
            guild.retrieveMemberById(discordId).queue(member -> {
                if (member == null) {
                    hook.editOriginal("❌ Could not find **" + ign + "** in this Discord server.").queue();
                    return;
                }


                // Discord roles are matched against LuckPerms group display names with color codes stripped
                List<String> lpDisplayNames = new ArrayList<>();
                // LuckPerms is read only when the plugin is present; otherwise no role can match.
                if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
                    try {
                        for (Group g : LuckPermsProvider.get().getGroupManager().getLoadedGroups()) {

                            String dn = g.getDisplayName();
                            if (dn != null && !dn.isBlank()) {
                                // Strips hex colours of the form '&#RRGGBB', legacy '&' codes and
                                // '§' codes, then lower-cases, so '&6&lVIP' becomes 'vip'.
                                dn = dn.replaceAll("&#[0-9a-fA-F]{6}", "")
                                       .replaceAll("&[0-9a-fA-Fk-orK-OR]", "")
                                       .replaceAll("§[0-9a-fA-Fk-orK-OR]", "")
                                       .trim();
                                lpDisplayNames.add(dn.toLowerCase());
                            } else {
                                // Groups without a display name use their internal name.
                                lpDisplayNames.add(g.getName().toLowerCase());
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("[SyncRankPlayer] LP group list failed: " + e.getMessage());
                    }
                }


                String targetRoleId = null;
                String targetRoleName = null;
                // Role names are compared lower-cased; the first matching role in the member's
                // role order wins.
                for (Role role : member.getRoles()) {
                    if (lpDisplayNames.contains(role.getName().toLowerCase())) {
                        targetRoleId = role.getId();
                        targetRoleName = role.getName();
                        break;
                    }
                }

                if (targetRoleId == null) {
                    hook.editOriginal("⚠️ **" + ign + "** has no Discord roles matching any LuckPerms group display name."
                            + " Make sure their Discord roles match LP group display names exactly.").queue();
                    return;
                }

                // Hands the role ID to the link manager, the same call the role-add event makes.
                lm.handleDiscordRoleAssign(discordId, targetRoleId);

                EmbedBuilder eb = EmbedConfig.withFooter(plugin, "sync-rank", EmbedConfig.CYAN(),
                        plugin.getServerName() + " | Rank Sync");
                eb.setColor(EmbedConfig.color(plugin, "success", EmbedConfig.CYAN()));
                eb.setDescription("✅ Synced **" + ign + "**'s rank from Discord → Minecraft.");
                eb.addField("Player", ign, true);
                eb.addField("Discord Role Applied", targetRoleName, true);

                hook.editOriginalEmbeds(eb.build()).queue();
                plugin.getLogger().info("[SyncRankPlayer] " + event.getUser().getName()
                        + " synced " + ign + " → " + targetRoleName);
            }, err -> {
                hook.editOriginal("❌ Discord member lookup failed: " + err.getMessage()).queue();
            });
        }
    }

    /**
     * Pushes the linked player's in-game rank to Discord; the callback edits the deferred reply
     * with the result.
     */
    private void handleSyncRankSlash(SlashCommandInteractionEvent event) {
        String discordId  = event.getUser().getId();

        LinkManager lm = plugin.getLinkManager();
        if (lm == null) {
            event.reply("The link system is currently unavailable.").setEphemeral(true).queue();
            return;
        }

        if (!lm.isLinkedByDiscord(discordId)) {
            event.reply("Your Discord account is not linked. Run `/link` in-game first.")
                 .setEphemeral(true).queue();
            return;
        }

        event.deferReply(true).queue();
        UUID mcUuid = lm.getMcUuid(discordId);

        lm.syncRankToDiscord(mcUuid, discordId, result -> {
            InteractionHook hook = event.getHook();
            EmbedBuilder eb = EmbedConfig.withFooter(plugin, "sync-rank",
                    EmbedConfig.CYAN(),
                    EmbedConfig.msg(plugin, "sync-rank.title", plugin.getServerName() + " | Rank Sync"));
            if (result.success) {
                eb.setColor(EmbedConfig.color(plugin, "success", EmbedConfig.CYAN()));
                eb.setDescription("Your rank has been synced successfully!");
                eb.addField("Rank", result.groupDisplay, true);
                eb.addField("Nickname Set", result.nickname, true);
                hook.editOriginalEmbeds(eb.build()).queue();
            } else {
                eb.setColor(EmbedConfig.color(plugin, "error", EmbedConfig.RED()));
                eb.setDescription("Sync failed: " + result.errorMessage);
                hook.editOriginalEmbeds(eb.build()).queue();
            }
        });
    }


    /**
     * Returns the text channel with this ID, or null when offline or not found. The JDA-wide cache
     * is tried first, then each guild in turn.
     */
    public TextChannel getChannel(String channelId) {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return null;

        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            return channel;
        }

        for (Guild guild : jda.getGuilds()) {
            channel = guild.getTextChannelById(channelId);
            if (channel != null) {
                return channel;
            }
        }

        // A miss is logged with the guild count and a permissions hint.
        plugin.getLogger().warning("[DiscordManager] Channel not found for ID: " + channelId
                + " | Guilds: " + jda.getGuilds().size()
                + " | Tip: Make sure bot has VIEW_CHANNEL permission and GUILD_MEMBERS intent is enabled.");
        return null;
    }

    /**
     * Sends an embed, with optional plain content above it; null or empty content sends the embed
     * alone.
     */
    public void sendToChannelById(String channelId, String content, EmbedBuilder embed) {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        TextChannel channel = getChannel(channelId);
        if (channel != null) {
            if (content != null && !content.isEmpty()) {
                channel.sendMessage(content).addEmbeds(embed.build()).queue();
            } else {
                channel.sendMessageEmbeds(embed.build()).queue();
            }
        } else {
            plugin.getLogger().warning("[DiscordManager] Cannot send to channel " + channelId + " - not found in cache. Check bot permissions.");
        }
    }


    /**
     * Shortcut for a release-type notice with unknown supported versions.
     */
    public boolean sendUpdateAvailableEmbed(String newVersion, String changelog, String updateUrl) {
        return sendUpdateAvailableEmbed(newVersion, changelog, updateUrl, "release", null);
    }

    /**
     * Announces a plugin update: tries update-channel-id, then announce-channel-id, through the
     * bot; if that cannot send, falls back to update-webhook. Returns true when sent by the bot or
     * queued to the webhook.
     */
    public boolean sendUpdateAvailableEmbed(String newVersion, String changelog, String updateUrl,
                                         String versionType, String supportedVersions) {
        String channelId = discordConfig.getString("update-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            channelId = discordConfig.getString("announce-channel-id", "");
        }

        String type = normalizeVersionType(versionType);
        Color color = colorForVersionType(type);
        String supported = (supportedVersions != null && !supportedVersions.isBlank()) ? supportedVersions : "Unknown";

        boolean sentViaBot = false;
        if (!channelId.isEmpty() && !channelId.equals("YOUR_CHANNEL_ID_HERE")) {
            if (jda != null && jda.getStatus() == JDA.Status.CONNECTED) {
                TextChannel channel = getChannel(channelId);
                if (channel != null) {
                    String currentVersion = plugin.getDescription().getVersion();
                    EmbedBuilder eb = new EmbedBuilder();
                    eb.setColor(color);
                    eb.setTitle("StaffModeration New Update");
                    eb.addField("Current Version", currentVersion, true);
                    eb.addField("New Version", newVersion, true);
                    eb.addField("Release Type", capitalize(type), true);
                    eb.addField("Supported Versions", supported, false);

                    // The changelog is formatted to fit one 1024-character field; a null result
                    // falls back to the default text.
                    String chunkedChangelog = ChangelogFormatter.forEmbed(
                            (changelog == null || changelog.isBlank()) ? "No changelog provided." : changelog, 1024);
                    String safeChangelog = (chunkedChangelog != null) ? chunkedChangelog : "No changelog provided.";
                    eb.addField("Changelogs", safeChangelog, false);
                    eb.setFooter("StaffModeration");
                    eb.setTimestamp(Instant.now());

                    // The link button opens the update URL.
                    channel.sendMessageEmbeds(eb.build())
                            .addActionRow(Button.link(updateUrl, "Click here to update"))
                            .queue();
                    sentViaBot = true;
                } else {
                    plugin.getLogger().warning("[DiscordManager] Update notice: channel " + channelId + " not found in cache, falling back to webhook.");
                }
            } else {
                plugin.getLogger().warning("[DiscordManager] Update notice: JDA not connected, falling back to webhook.");
            }
        } else {
            plugin.getLogger().warning("[DiscordManager] Update notice: no update-channel-id/announce-channel-id set, falling back to webhook.");
        }

        if (!sentViaBot) {
            return sendUpdateAvailableWebhook(newVersion, changelog, updateUrl, type, supported, color);
        }
        return true;
    }

    /**
     * Trims and lower-cases; only alpha, beta and release are kept, so ' Beta ' gives 'beta' and
     * 'snapshot' gives 'release'.
     */
    private String normalizeVersionType(String versionType) {
        if (versionType == null || versionType.isBlank()) return "release";
        String lower = versionType.trim().toLowerCase();
        if (lower.equals("alpha") || lower.equals("beta") || lower.equals("release")) return lower;
        return "release";
    }

    /**
     * Colour per type from the config keys update-beta, update-alpha or update-release, each with
     * its own default.
     */
    private Color colorForVersionType(String type) {
        switch (type) {
            case "beta":  return EmbedConfig.color(plugin, "update-beta",  EmbedConfig.ORANGE());
            case "alpha": return EmbedConfig.color(plugin, "update-alpha", EmbedConfig.RED());
            default:      return EmbedConfig.color(plugin, "update-release", EmbedConfig.GREEN());
        }
    }

    /**
     * Upper-cases the first character, so 'beta' becomes 'Beta'; null or empty is returned as is.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Hand-built JSON posted with HttpURLConnection on an async task; returns false only when no
     * webhook is set and true once queued, so HTTP failures are only logged.
     */
    private boolean sendUpdateAvailableWebhook(String newVersion, String changelog, String updateUrl,
                                            String type, String supported, Color color) {
        String webhookUrl = discordConfig.getString("update-webhook", "");
        // Empty URLs or ones containing the placeholder text count as unset.
        if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.contains("YOUR_WEBHOOK")) {
            plugin.getLogger().warning("[DiscordManager] Update notice: no valid update-webhook configured in discord.yml -- notice not sent anywhere.");
            return false;
        }

        String currentVersion = plugin.getDescription().getVersion();
        String chunkedChangelog = ChangelogFormatter.forEmbed(
                (changelog == null || changelog.isBlank()) ? "No changelog provided." : changelog, 1024);
        String safeChangelog = (chunkedChangelog != null) ? chunkedChangelog : "No changelog provided.";

        String jsonPayload = "{"
                + "\"username\":\"StaffModeration\","
                + "\"embeds\":[{"
                + "\"title\":\"StaffModeration New Update\","
                + "\"color\":" + (color.getRGB() & 0xFFFFFF) + ","
                + "\"fields\":["
                + "{\"name\":\"Current Version\",\"value\":\"" + escapeJson(currentVersion) + "\",\"inline\":true},"
                + "{\"name\":\"New Version\",\"value\":\"" + escapeJson(newVersion) + "\",\"inline\":true},"
                + "{\"name\":\"Release Type\",\"value\":\"" + escapeJson(capitalize(type)) + "\",\"inline\":true},"
                + "{\"name\":\"Supported Versions\",\"value\":\"" + escapeJson(supported) + "\",\"inline\":false},"
                + "{\"name\":\"Changelogs\",\"value\":\"" + escapeJson(safeChangelog) + "\",\"inline\":false},"
                + "{\"name\":\"Update Link\",\"value\":\"[Click here to update](" + updateUrl + ")\",\"inline\":false}"
                + "],"
                + "\"footer\":{\"text\":\"StaffModeration\"},"
                + "\"timestamp\":\"" + Instant.now() + "\""
                + "}]"
                + "}";

        plugin.getScheduler().runAsync(() -> {
            try {
                URL url = new URL(webhookUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("Content-Type", "application/json");
                conn.addRequestProperty("User-Agent", "Java-Webhook");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input);
                }
                // Status 400 and above is logged; nothing is retried.
                int code = conn.getResponseCode();
                if (code >= 400) {
                    plugin.getLogger().warning("[DiscordManager] Update webhook returned HTTP " + code);
                }
                conn.disconnect();
            } catch (Exception e) {
                plugin.getLogger().warning("[DiscordManager] Failed to send update webhook: " + e.getMessage());
            }
        });
        return true;
    }

    /**
     * Escapes backslashes first so later escapes are not doubled, then quotes and newlines;
     * carriage returns are removed.
     */
    private String escapeJson(String s) {
            return s.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "");
    }


    /**
     * Posts the maintenance embed to the announce channel; the colour comes from
     * embed-colors.announce, else from colorValue.
     */
    public void sendMaintenanceEmbed(String server, String reason, String estimatedTime, String timeLeft, String priority, String status, String thumbnailUrl, String footer, int colorValue) {
        String channelId = discordConfig.getString("announce-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;

        EmbedBuilder eb = EmbedConfig.of(plugin, "announce",
                EmbedConfig.parseHex(discordConfig.getString("embed-colors.announce", null), new Color(colorValue)),
                EmbedConfig.msg(plugin, "announce.title", server + " | Announcement"));

        eb.setDescription("# Server Maintenance");
        eb.addField("Reason", reason, false);
        eb.addField("Estimated Time", estimatedTime, true);
        eb.addField("Time Left", timeLeft, true);
        eb.addField("Status", status, true);
        eb.addField("Priority", priority, true);

        if (isValidUrl(thumbnailUrl)) eb.setThumbnail(thumbnailUrl);
        eb.setFooter(footer);
        eb.setTimestamp(Instant.now());
        sendToChannelById(channelId, null, eb);
    }

    /**
     * Posts the maintenance-ended embed to the announce channel.
     */
    public void sendMaintenanceStopEmbed(String server, String stoppedBy, String thumbnailUrl, String footer) {
        String channelId = discordConfig.getString("announce-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;

        EmbedBuilder eb = EmbedConfig.withFooter(plugin, "maintenance",
                EmbedConfig.color(plugin, "maintenance", new Color(0xFF55)),
                EmbedConfig.msg(plugin, "maintenance.title", server + " | Maintenance"));
        eb.addField("Status", "Open", true);
        eb.addField("Stopped By", stoppedBy, true);

        if (isValidUrl(thumbnailUrl)) eb.setThumbnail(thumbnailUrl);
        eb.setFooter(footer);
        eb.setTimestamp(Instant.now());
        sendToChannelById(channelId, null, eb);
    }

    /**
     * Accepts non-empty strings that start with 'http' and not with 'YOUR_'.
     */
    private boolean isValidUrl(String url) {
        return url != null && !url.isEmpty() && !url.startsWith("YOUR_") && url.startsWith("http");
    }


    /**
     * Public entry for posting a leaderboard to a channel; uses the same send-then-edit steps as
     * /baltop so the buttons carry the message ID.
     */
    public void postBaltopEmbed(TextChannel channel, List<Map.Entry<OfflinePlayer, Double>> entries, int page, boolean sortDescending) {
        List<Map.Entry<OfflinePlayer, Double>> sorted = sortBaltop(entries, sortDescending);
        EmbedBuilder eb = buildBaltopEmbed(sorted, page, sortDescending);
        ActionRow[] rows = buildBaltopButtons(page, totalBaltopPages(sorted), sortDescending, "pending");


        // Button ids carry the message id, so the buttons are rebuilt once the message exists
        channel.sendMessageEmbeds(eb.build()).setComponents(rows.length > 0 ? List.of(rows) : Collections.emptyList())
                .queue(msg -> {
            baltopCache.put(msg.getId(), new BaltopSnapshot(sorted));

            ActionRow[] finalRows = buildBaltopButtons(page, totalBaltopPages(sorted), sortDescending, msg.getId());
            channel.editMessageEmbedsById(msg.getId(), eb.build())
                    .setComponents(List.of(finalRows)).queue(edited -> {}, err -> {});
        }, err -> {
            plugin.getLogger().warning("[DiscordManager] Failed to post /baltop embed: " + err.getMessage());
        });
    }

    /**
     * Sorts a copy, so the caller's list keeps its order.
     */
    private List<Map.Entry<OfflinePlayer, Double>> sortBaltop(List<Map.Entry<OfflinePlayer, Double>> entries, boolean sortDescending) {
        List<Map.Entry<OfflinePlayer, Double>> sorted = new ArrayList<>(entries);
        if (sortDescending) {
            sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        } else {
            sorted.sort((a, b) -> Double.compare(a.getValue(), b.getValue()));
        }
        return sorted;
    }

    /**
     * Page size from baltop.players-per-page, at least 1: 23 entries at 10 per page gives 3 pages,
     * and none gives 1.
     */
    private int totalBaltopPages(List<?> sorted) {
        int perPage = Math.max(1, plugin.getConfig().getInt("baltop.players-per-page", 10));
        return Math.max(1, (int) Math.ceil(sorted.size() / (double) perPage));
    }

    /**
     * Pages are 1-based; page 3 of 23 entries at 10 per page shows ranks 21 to 23, numbered by
     * overall position.
     */
    private EmbedBuilder buildBaltopEmbed(List<Map.Entry<OfflinePlayer, Double>> entries, int page, boolean sortDescending) {
        int perPage = Math.max(1, plugin.getConfig().getInt("baltop.players-per-page", 10));
        int totalPages = totalBaltopPages(entries);
        // Clamped into 1..totalPages, so page 0 becomes 1 and page 9 of 3 becomes 3.
        int safePage = Math.max(1, Math.min(page, totalPages));

        String titleTemplate = EmbedConfig.msg(plugin, "baltop.title", "Baltop %current_page%/%max_page%");
        String title = titleTemplate
                .replace("%current_page%",  String.valueOf(safePage))
                .replace("%max_page%",     String.valueOf(totalPages));

        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(EmbedConfig.color(plugin, "baltop", EmbedConfig.GREEN()));
        eb.setTitle(title);

        if (entries.isEmpty()) {
            eb.setDescription(EmbedConfig.msg(plugin, "baltop.empty", "No player balances found."));
        } else {
            int start = (safePage - 1) * perPage;
            int end = Math.min(start + perPage, entries.size());
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                Map.Entry<OfflinePlayer, Double> row = entries.get(i);
                String name = row.getKey().getName() != null ? row.getKey().getName() : "Unknown";
                sb.append(i + 1).append(". ").append(name)
                        .append(" - ").append(EconomyHook.formatCompact(row.getValue())).append("\n");
            }
            eb.setDescription(sb.toString().trim());
        }

        eb.setFooter(EmbedConfig.msg(plugin, "baltop.footer", plugin.getServerName() + " | Balance Top"));
        eb.setTimestamp(Instant.now());
        return eb;
    }

    private ActionRow[] buildBaltopButtons(int page, int totalPages, boolean sortDescending, String messageId) {
        // Button ids follow "baltop:<messageId>:<action>:<page>:<sortDescending>", with the page
        // and direction as they were when the buttons were built.
        ActionRow nav = ActionRow.of(
                Button.secondary("baltop:" + messageId + ":first:" + page + ":" + sortDescending,
                        EmbedConfig.msg(plugin, "baltop.button-first", "First")),
                Button.secondary("baltop:" + messageId + ":prev:" + page + ":" + sortDescending,
                        EmbedConfig.msg(plugin, "baltop.button-previous", "Previous")),
                Button.secondary("baltop:" + messageId + ":next:" + page + ":" + sortDescending,
                        EmbedConfig.msg(plugin, "baltop.button-next", "Next")),
                Button.secondary("baltop:" + messageId + ":last:" + page + ":" + sortDescending,
                        EmbedConfig.msg(plugin, "baltop.button-last", "Last")));

        // The sort button's label names the order it switches to, not the current one.
        String sortLabel = sortDescending
                ? EmbedConfig.msg(plugin, "baltop.button-sort-asc", "Sort: Lowest First")
                : EmbedConfig.msg(plugin, "baltop.button-sort-desc", "Sort: Highest First");

        ActionRow sort = ActionRow.of(
                Button.primary("baltop:" + messageId + ":sort:" + page + ":" + sortDescending,
                        sortLabel));

        return new ActionRow[]{ nav, sort };
    }

    /**
     * Rebuilds the leaderboard from the cached snapshot; the state comes from the pressed button's
     * ID, so 'baltop:123:next:2:true' means message 123, next, page 2, descending.
     */
    private void handleBaltopButton(ButtonInteractionEvent event, String data) {
        String[] parts = data.split(":");
        if (parts.length != 5) { safeReplyError(event); return; }
        String leaderboardId = parts[1];
        String action = parts[2];
        int page;
        boolean desc;
        try {
            page = Integer.parseInt(parts[3]);
            // parseBoolean does not throw; anything other than 'true' in any case gives false.
            desc = Boolean.parseBoolean(parts[4]);
        } catch (NumberFormatException ignored) {
            safeReplyError(event);
            return;
        }

        BaltopSnapshot snap = baltopCache.get(leaderboardId);
        // Missing or expired snapshots are removed and the user is told to run the command again.
        if (snap == null || snap.isExpired()) {
            baltopCache.remove(leaderboardId);
            event.reply("\u26a0\ufe0f This leaderboard has expired \u2014 run `/baltop` in-game again for a fresh one.")
                    .setEphemeral(true).queue();
            return;
        }

        int newPage = page;
        boolean newDesc = desc;
        List<Map.Entry<OfflinePlayer, Double>> entries = snap.entries;
        switch (action) {
            // Sort flips the direction, re-sorts the cached entries, stores them as a new snapshot
            // with a fresh 30 minutes and returns to page 1.
            case "sort" -> {
                newDesc = !desc;
                entries = sortBaltop(entries, newDesc);
                baltopCache.put(leaderboardId, new BaltopSnapshot(entries));
                newPage = 1;
            }
            case "first" -> newPage = 1;
            case "prev" -> newPage = Math.max(1, page - 1);
            // next and last are clamped to the page count; prev and first to 1.
            case "next" -> newPage = Math.min(totalBaltopPages(entries), page + 1);
            case "last" -> newPage = totalBaltopPages(entries);
            default -> { safeReplyError(event); return; }
        }

        EmbedBuilder eb = buildBaltopEmbed(entries, newPage, newDesc);
        ActionRow[] rows = buildBaltopButtons(newPage, totalBaltopPages(entries), newDesc, leaderboardId);
        event.editMessageEmbeds(eb.build())
                .setComponents(java.util.List.of(rows))
                .queue(h -> {}, err -> safeReplyError(event));
    }

    /**
     * Average player ping, so 40, 60 and 95 ms give 195 / 3 = 65; with nobody online, the bot's
     * gateway ping, or 0 without a connection.
     */
    private long getPingMs() {
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) return jda != null ? jda.getGatewayPing() : 0;
        long total = 0; int count = 0;
        for (Player p : players) { total += p.getPing(); count++; }
        return count > 0 ? total / count : 0;
    }

    private SystemStats getSystemStats() {
        // The com.sun bean provides process CPU load and host memory sizes.
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        // The first reading is often negative; wait briefly and sample again
        double cpuLoad = os.getProcessCpuLoad();
        if (cpuLoad < 0) {
            try { Thread.sleep(600); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            cpuLoad = os.getProcessCpuLoad();
        }
        // Still negative after the retry gives -1, shown as N/A; a load of 0.42 gives 42.0.
        double cpuPct = cpuLoad < 0 ? -1.0 : (cpuLoad * 100.0);

        int cores = Runtime.getRuntime().availableProcessors();
        long total = os.getTotalMemorySize();
        // Used is total minus free physical memory, floored at 0.
        long used = Math.max(0, total - os.getFreeMemorySize());

        return new SystemStats(cpuPct, cores, used, total);
    }

    /**
     * Average tick time in ms: the server API first, then reflection, then an estimate from TPS.
     */
    private double getMspt() {
        try {
            return Bukkit.getServer().getAverageTickTime();
        } catch (Throwable ignored) {
            // Fall back to the server internals by reflection, then to an estimate from TPS
            try {
                // Reflection calls getServer on the server object, then getAverageTickTime on the
                // result; an array result uses its first element.
                Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
                Object result = server.getClass().getMethod("getAverageTickTime").invoke(server);
                if (result instanceof double[] arr && arr.length > 0) return arr[0];
                if (result instanceof Double d) return d;
            } catch (Exception ignored2) {}
            double tps = Bukkit.getTPS()[0];
            tps = Math.min(tps, 20.0);
            // Estimate from TPS capped at 20: 18 TPS gives about 55.6 ms, 20 gives 50, and 0 TPS
            // also gives 50.
            return tps > 0 ? (1000.0 / tps) : 50.0;
        }
    }

    /**
     * Posts a titled alert to mod-webhook from an async task; an unset or placeholder URL skips it
     * and any error is swallowed.
     */
    public void sendModAlert(String title, String message) {
        String url = discordConfig.getString("mod-webhook", "");
        if (url == null || url.isEmpty() || url.startsWith("YOUR_")) return;

        String ts = Instant.now().toString();
        // Escapes backslash, quote, newline and carriage return for the JSON string; the title is
        // inserted without escaping.
        String safeMsg = message.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        plugin.getScheduler().runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                String json = "{"
                        + "\"username\": \"StaffModeration\","
                        + "\"embeds\": [{"
                        + "\"title\": \"StaffModeration " + title + "\","
                        + "\"color\": 15105570,"
                        + "\"description\": \"" + safeMsg + "\","
                        + "\"footer\": {\"text\": \"Developed by Sample Studio\"},"
                        + "\"timestamp\": \"" + ts + "\""
                        + "}]}";
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                // Reading the response code makes the request complete; the body is not read.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Relays in-game chat to the bridge channel with mass mentions and mention markup neutralised.
     */
    public void sendToDiscordChat(String source, String senderName, String message) {
        if (jda == null || jda.getStatus() != JDA.Status.CONNECTED) return;
        String channelId = discordConfig.getString("minecraft-chat-channel-id", "");
        if (channelId.isEmpty() || channelId.equals("YOUR_CHANNEL_ID_HERE")) return;
        TextChannel channel = getChannel(channelId);
        if (channel == null) return;

        // A zero-width space after '@' stops everyone and here from resolving, and mention or
        // channel tags become plain placeholders.
        String safeMsg = message
                .replace("@everyone", "@\u200beveryone")
                .replace("@here", "@\u200bhere")
                .replaceAll("<@[!&]?\\d+>", "[mention]")
                .replaceAll("<#\\d+>", "[channel]")
                .replaceAll("<@&\\d+>", "[role]");

        String text = "**[" + source + "]** " + senderName + " \u00bb " + safeMsg;
        // An empty allowed-mentions list tells Discord to ping nobody, whatever mention text
        // remains in the message.
        channel.sendMessage(text)
               .setAllowedMentions(Collections.emptyList())
               .queue(
                   sent -> {},
                   e -> plugin.getLogger().warning("[DiscordChat] Failed to send MC\u2192Discord message: " + e.getMessage())
               );
    }
}
