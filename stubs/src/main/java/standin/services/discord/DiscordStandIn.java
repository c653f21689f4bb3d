// Stand-in for Discord: one guild from discord-guild.yml, its messages, members and interactions, kept in memory.
package standin.services.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import org.yaml.snakeyaml.Yaml;

import javax.net.ssl.SSLContext;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.services.Json.arr;
import static standin.services.Json.array;
import static standin.services.Json.obj;
import static standin.services.Json.str;

public final class DiscordStandIn {

    static final long DISCORD_EPOCH = 1420070400000L;
    static final int TEXT = 0, DM = 1, CATEGORY = 4;
    static final long ADMINISTRATOR = 8L;
    static final int EPHEMERAL = 64, LOADING = 128;

    final PrintStream out;
    final String appId;
    final JsonObject botUser;
    final String guildId;
    final String guildName;
    final String ownerId;
    final String createdAt = Instant.now().toString();

    // Requests are served on several threads: maps written after the start are concurrent ones.
    /** Roles lowest first; the first is @everyone, whose id is the guild's. Written at the start only. */
    final Map<String, JsonObject> roles = new LinkedHashMap<>();
    /** Guild channels and categories in file order. Written at the start only. */
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, JsonObject> members = new ConcurrentHashMap<>();
    final Map<String, JsonObject> dmChannels = new ConcurrentHashMap<>();
    final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    /** webhook id → {token, name, channel id} */
    final Map<String, String[]> webhooks = new ConcurrentHashMap<>();
    /** Registered slash commands by name (the guild's list replaces the global one when set). */
    final Map<String, JsonObject> globalCommands = new ConcurrentHashMap<>();
    final Map<String, JsonObject> guildCommands = new ConcurrentHashMap<>();
    final Map<String, Interaction> interactions = new ConcurrentHashMap<>();
    /** The last modal shown for each custom id, so `discord modal` can fill its fields. */
    final Map<String, ShownModal> modals = new ConcurrentHashMap<>();

    DiscordGateway gateway;
    private long lastMs;
    private int sequence;

    /** One interaction sent to the bot, and the message that answers it once there is one. */
    static final class Interaction {
        final String id, token, userId, channelId, label;
        final String sourceMessageId;
        String originalMessageId;
        boolean acknowledged;

        Interaction(String id, String token, String userId, String channelId, String label, String sourceMessageId) {
            this.id = id;
            this.token = token;
            this.userId = userId;
            this.channelId = channelId;
            this.label = label;
            this.sourceMessageId = sourceMessageId;
        }
    }

    /** A modal the bot showed: its form, and where the interaction that opened it came from. */
    record ShownModal(JsonObject form, String channelId, String sourceMessageId) {}

    @SuppressWarnings("unchecked")
    public DiscordStandIn(PrintStream out) {
        this.out = out;
        Map<String, Object> file;
        try (InputStream in = DiscordStandIn.class.getResourceAsStream("/standin/services/discord-guild.yml")) {
            file = new Yaml().load(in);
        } catch (Exception e) {
            throw new IllegalStateException("discord-guild.yml could not be read", e);
        }
        Map<String, Object> bot = (Map<String, Object>) file.get("bot");
        Map<String, Object> guild = (Map<String, Object>) file.get("guild");
        appId = String.valueOf(bot.get("id"));
        botUser = user(appId, String.valueOf(bot.get("name")), true);
        guildId = String.valueOf(guild.get("id"));
        guildName = String.valueOf(guild.get("name"));

        int position = 0;
        for (Map<String, Object> r : (List<Map<String, Object>>) file.get("roles")) {
            String id = String.valueOf(r.get("id"));
            roles.put(id, obj("id", id, "name", r.get("name"), "color", 0, "hoist", false, "icon", null,
                "unicode_emoji", null, "position", position++,
                "permissions", String.valueOf(r.getOrDefault("permissions", "0")),
                "managed", false, "mentionable", false, "flags", 0));
        }
        Map<String, String> categoryIds = new LinkedHashMap<>();
        position = 0;
        for (Map<String, Object> c : (List<Map<String, Object>>) file.get("categories")) {
            String id = String.valueOf(c.get("id"));
            categoryIds.put(String.valueOf(c.get("name")), id);
            channels.put(id, channelJson(id, CATEGORY, String.valueOf(c.get("name")), null, null, position++));
        }
        position = 0;
        for (Map<String, Object> c : (List<Map<String, Object>>) file.get("channels")) {
            String id = String.valueOf(c.get("id"));
            channels.put(id, channelJson(id, TEXT, String.valueOf(c.get("name")),
                categoryIds.get(String.valueOf(c.get("category"))), (String) c.get("topic"), position++));
            for (Object pinned : (List<Object>) c.getOrDefault("pinned", List.of())) {
                JsonObject msg = newMessage(id, botUser, String.valueOf(pinned));
                msg.addProperty("pinned", true);
                messages.put(msg.get("id").getAsString(), msg);
            }
        }
        String owner = String.valueOf(guild.get("owner"));
        String foundOwner = null;
        for (Map<String, Object> m : (List<Map<String, Object>>) file.get("members")) {
            String id = String.valueOf(m.get("id"));
            String name = String.valueOf(m.get("name"));
            JsonArray roleIds = new JsonArray();
            for (Object rn : (List<Object>) m.getOrDefault("roles", List.of())) roleIds.add(roleByName(String.valueOf(rn)));
            members.put(id, member(user(id, name, false), roleIds));
            if (name.equalsIgnoreCase(owner)) foundOwner = id;
        }
        // The bot is a member too, holding the role named after it.
        JsonArray botRoles = new JsonArray();
        String botRole = roleIdOrNull(str(botUser, "username", ""));
        if (botRole != null) botRoles.add(botRole);
        members.put(appId, member(botUser, botRoles));
        ownerId = foundOwner != null ? foundOwner : members.keySet().iterator().next();

        for (Map<String, Object> w : (List<Map<String, Object>>) file.getOrDefault("webhooks", List.of())) {
            webhooks.put(String.valueOf(w.get("id")), new String[] {
                String.valueOf(w.get("token")), String.valueOf(w.get("name")), channelByName(String.valueOf(w.get("channel")))});
        }
    }

    /** Starts the gateway and returns the REST handler, whose gateway/bot answer names the gateway. */
    public HttpHandler start(InetSocketAddress gatewayAddress, SSLContext ssl, String gatewayUrl) {
        gateway = new DiscordGateway(this, gatewayAddress, ssl, gatewayUrl);
        gateway.setDaemon(true);
        gateway.start();
        return new DiscordRest(this, gatewayUrl);
    }

    // ── Ids and entities ─────────────────────────────────────────────────

    synchronized String nextId() {
        long now = System.currentTimeMillis();
        if (now > lastMs) {
            lastMs = now;
            sequence = 0;
        } else if (++sequence > 0xFFF) {
            lastMs++;
            sequence = 0;
        }
        // The worker and process bits of these snowflakes are always zero. Discord ids put the
        // millisecond timestamp above bit 22 and a worker id, a process id and a 12-bit increment
        // below it, so only the timestamp and increment parts are filled here.
        return Long.toString(((lastMs - DISCORD_EPOCH) << 22) | sequence);
    }

    static JsonObject user(String id, String name, boolean bot) {
        return obj("id", id, "username", name, "global_name", name, "discriminator", "0", "avatar", null,
            "bot", bot, "system", false, "public_flags", 0);
    }

    JsonObject member(JsonObject user, JsonArray roleIds) {
        return obj("user", user, "nick", null, "avatar", null, "roles", roleIds, "joined_at", createdAt,
            "premium_since", null, "deaf", false, "mute", false, "pending", false, "flags", 0,
            "communication_disabled_until", null);
    }

    /**
     * Channels are always built with an empty permission_overwrites list, unlike Discord channels,
     * which can carry per-role and per-member overwrites.
     */
    JsonObject channelJson(String id, int type, String name, String parentId, String topic, int position) {
        return obj("id", id, "type", type, "guild_id", guildId, "name", name, "position", position,
            "parent_id", parentId, "topic", topic, "nsfw", false, "rate_limit_per_user", 0,
            "permission_overwrites", new JsonArray(), "last_message_id", null, "flags", 0);
    }

    JsonObject newMessage(String channelId, JsonObject author, String content) {
        // mentions, mention_roles and mention_everyone stay empty whatever the content holds,
        // while Discord fills them from the mentions written in the text.
        JsonObject msg = obj("id", nextId(), "type", 0, "channel_id", channelId, "author", author,
            "content", content == null ? "" : content, "timestamp", Instant.now().toString(),
            "edited_timestamp", null, "tts", false, "mention_everyone", false, "mentions", new JsonArray(),
            "mention_roles", new JsonArray(), "attachments", new JsonArray(), "embeds", new JsonArray(),
            "components", new JsonArray(), "pinned", false, "flags", 0);
        if (channels.containsKey(channelId)) msg.addProperty("guild_id", guildId);
        return msg;
    }

    /** Discord's permission rule: the union of the member's roles and @everyone; an administrator holds all. */
    long permissions(String userId) {
        JsonObject m = members.get(userId);
        // Only the guild-level base set is computed, from roles alone; Discord's permissions in a
        // given channel also apply that channel's overwrites.
        long perms = Long.parseLong(str(roles.get(guildId), "permissions", "0"));
        if (m != null) {
            for (JsonElement r : array(m, "roles")) {
                JsonObject role = roles.get(r.getAsString());
                if (role != null) perms |= Long.parseLong(str(role, "permissions", "0"));
            }
        }
        return userId.equals(ownerId) || (perms & ADMINISTRATOR) != 0 ? (1L << 50) - 1 : perms;
    }

    JsonObject guildCreate() {
        JsonArray chans = new JsonArray();
        channels.values().forEach(chans::add);
        JsonArray rs = new JsonArray();
        roles.values().forEach(rs::add);
        JsonArray ms = new JsonArray();
        members.values().forEach(ms::add);
        // Only the id, name, owner, roles, channels and members come from the guild file. Every
        // other setting is a fixed value, and emojis, stickers, threads, presences and voice
        // states are always empty, where a real guild reports its own.
        return obj("id", guildId, "name", guildName, "icon", null, "splash", null, "banner", null,
            "description", null, "owner_id", ownerId, "afk_channel_id", null, "afk_timeout", 300,
            "verification_level", 0, "default_message_notifications", 0, "explicit_content_filter", 0,
            "mfa_level", 0, "nsfw_level", 0, "premium_tier", 0, "premium_subscription_count", 0,
            "premium_progress_bar_enabled", false, "preferred_locale", "en-US", "system_channel_id", null,
            "rules_channel_id", null, "public_updates_channel_id", null, "vanity_url_code", null,
            "features", new JsonArray(), "roles", rs, "channels", chans, "threads", new JsonArray(),
            "members", ms, "member_count", members.size(), "large", false, "unavailable", false,
            "joined_at", createdAt, "emojis", new JsonArray(), "stickers", new JsonArray(),
            "voice_states", new JsonArray(), "presences", new JsonArray(),
            "guild_scheduled_events", new JsonArray(), "stage_instances", new JsonArray(),
            "max_members", 500000, "max_presences", null);
    }

    // ── Look-ups by name (console) and id ─────────────────────────────────

    String memberByName(String name) {
        for (JsonObject m : members.values()) {
            JsonObject u = m.getAsJsonObject("user");
            if (str(u, "username", "").equalsIgnoreCase(name) || str(u, "id", "").equals(name)) return str(u, "id", null);
        }
        return null;
    }

    String channelByName(String name) {
        String n = name.startsWith("#") ? name.substring(1) : name;
        for (JsonObject c : channels.values()) {
            if (c.get("type").getAsInt() == TEXT && (str(c, "name", "").equalsIgnoreCase(n) || str(c, "id", "").equals(n))) {
                return str(c, "id", null);
            }
        }
        return null;
    }

    String roleIdOrNull(String name) {
        for (JsonObject r : roles.values()) {
            if (str(r, "name", "").equalsIgnoreCase(name) || str(r, "id", "").equals(name)) return str(r, "id", null);
        }
        return null;
    }

    private String roleByName(String name) {
        String id = roleIdOrNull(name);
        if (id == null) throw new IllegalStateException("discord-guild.yml: no role named " + name);
        return id;
    }

    String userName(String id) {
        JsonObject m = members.get(id);
        if (m != null) return str(m.getAsJsonObject("user"), "username", id);
        return id;
    }

    /** Where a message is, for the printout: #name, or "DM to <user>". */
    String place(String channelId) {
        JsonObject c = channels.get(channelId);
        if (c != null) return "#" + str(c, "name", channelId);
        for (Map.Entry<String, JsonObject> e : dmChannels.entrySet()) {
            if (str(e.getValue(), "id", "").equals(channelId)) return "DM to " + userName(e.getKey());
        }
        return "channel " + channelId;
    }

    JsonObject dmChannelFor(String userId) {
        return dmChannels.computeIfAbsent(userId, id -> {
            JsonObject m = members.get(id);
            return obj("id", nextId(), "type", DM, "last_message_id", null, "flags", 0,
                "recipients", arr(m != null ? m.getAsJsonObject("user") : user(id, id, false)));
        });
    }

    boolean isMessageChannel(String channelId) {
        JsonObject c = channels.get(channelId);
        if (c != null) return c.get("type").getAsInt() == TEXT;
        return dmChannels.values().stream().anyMatch(d -> str(d, "id", "").equals(channelId));
    }

    // ── The printout ─────────────────────────────────────────────────────

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /** Prints a message as a reader sees it: heading, text, embeds, attachments and buttons. */
    void print(String heading, JsonObject msg) {
        StringBuilder sb = new StringBuilder("[Discord] ").append(heading)
            .append(" (message ").append(str(msg, "id", "?")).append(")");
        String content = str(msg, "content", "");
        if (!content.isEmpty()) sb.append(":\n").append(indent(content));
        for (JsonElement e : array(msg, "embeds")) {
            JsonObject em = e.getAsJsonObject();
            sb.append("\n    ┌ embed");
            if (em.has("title")) sb.append(": ").append(str(em, "title", ""));
            if (em.has("description")) sb.append("\n").append(bar(str(em, "description", "")));
            for (JsonElement f : array(em, "fields")) {
                JsonObject field = f.getAsJsonObject();
                sb.append("\n    │ ").append(str(field, "name", "")).append(": ")
                    .append(str(field, "value", "").replace("\n", "\n    │   "));
            }
            if (em.has("image")) sb.append("\n    │ image: ").append(str(em.getAsJsonObject("image"), "url", ""));
            if (em.has("footer")) sb.append("\n    └ ").append(str(em.getAsJsonObject("footer"), "text", ""));
        }
        for (JsonElement a : array(msg, "attachments")) {
            JsonObject att = a.getAsJsonObject();
            sb.append("\n    📎 ").append(str(att, "filename", "file")).append(" (")
                .append(str(att, "content_type", "file")).append(", ").append(str(att, "size", "?")).append(" bytes)");
        }
        List<String> buttons = new ArrayList<>();
        for (JsonElement row : array(msg, "components")) {
            for (JsonElement c : array(row.getAsJsonObject(), "components")) {
                JsonObject comp = c.getAsJsonObject();
                String label = str(comp, "label", str(comp, "custom_id", "?"));
                buttons.add(comp.has("url") ? label + " ↗ " + str(comp, "url", "") : label + " → " + str(comp, "custom_id", ""));
            }
        }
        if (!buttons.isEmpty()) sb.append("\n    buttons: [").append(String.join("] [", buttons)).append("]");
        out.println(sb);
    }

    void note(String text) {
        out.println("[Discord] " + text);
    }

    static String clock(Instant t) {
        return CLOCK.format(t);
    }

    private static String indent(String s) {
        return "    " + s.replace("\n", "\n    ");
    }

    private static String bar(String s) {
        return "    │ " + s.replace("\n", "\n    │ ");
    }

    // ── Gateway events the state changes cause ───────────────────────────

    void memberUpdated(String userId) {
        JsonObject m = members.get(userId);
        if (m == null || gateway == null) return;
        JsonObject d = m.deepCopy();
        d.addProperty("guild_id", guildId);
        gateway.dispatch("GUILD_MEMBER_UPDATE", d);
    }

    String describeRoles(JsonArray ids) {
        List<String> names = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject r = roles.get(id.getAsString());
            names.add(r == null ? id.getAsString() : str(r, "name", ""));
        }
        return names.isEmpty() ? "(none)" : String.join(", ", names);
    }
}
