// Stand-in for Discord's REST API (/api/v10/…) and webhooks (/api/webhooks/…), working on DiscordStandIn's state.
package standin.services.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import standin.services.Json;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.services.Json.arr;
import static standin.services.Json.array;
import static standin.services.Json.obj;
import static standin.services.Json.str;
import static standin.services.discord.DiscordStandIn.EPHEMERAL;
import static standin.services.discord.DiscordStandIn.LOADING;

public final class DiscordRest implements HttpHandler {

    private static final Pattern USER_MENTION = Pattern.compile("<@!?(\\d+)>");

    private final DiscordStandIn d;
    private final String gatewayUrl;

    /** A parsed request: method, path segments after /api/vN/, the JSON body and any uploaded files. */
    private record Req(HttpExchange ex, String method, String[] seg, JsonElement body, List<Upload> files) {
        JsonObject obj() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        boolean is(String m, String... pattern) {
            if (!method.equals(m) || seg.length != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) return false;
            }
            return true;
        }
    }

    private record Upload(String field, String filename, String type, byte[] data) {}

    public DiscordRest(DiscordStandIn d, String gatewayUrl) {
        this.d = d;
        this.gatewayUrl = gatewayUrl;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            // Discord turns away clients that do not name themselves.
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            if (agent == null || agent.isBlank()) {
                error(ex, 400, 0, "400: Bad Request (missing User-Agent)");
                return;
            }
            boolean open = r.seg.length > 0 && (r.seg[0].equals("webhooks") || r.seg[0].equals("interactions"));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Bot routes need a bot token; any token is taken, as there is one bot here.
            if (!open && (auth == null || !auth.startsWith("Bot ") || auth.length() < 5)) {
                error(ex, 401, 0, "401: Unauthorized");
                return;
            }
            route(r);
        } catch (Exception e) {
            d.note("REST " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
            error(ex, 500, 0, "500: Internal Server Error");
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/api(/v\\d+)?/?", "");
        String[] seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty())
            .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        byte[] raw = Json.body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonElement body = null;
        List<Upload> files = new ArrayList<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            for (Upload part : multipart(raw, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
                if (part.field.equals("payload_json")) body = Json.parse(new String(part.data, StandardCharsets.UTF_8));
                else files.add(part);
            }
        } else if (raw.length > 0) {
            body = Json.parse(new String(raw, StandardCharsets.UTF_8));
        }
        return new Req(ex, ex.getRequestMethod(), seg, body, files);
    }

    private static List<Upload> multipart(byte[] raw, String boundary) {
        List<Upload> parts = new ArrayList<>();
        // ISO-8859-1 maps bytes one to one, so offsets in the string are offsets in the body.
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int at = s.indexOf(delim);
        while (at >= 0) {
            int start = at + delim.length();
            if (s.startsWith("--", start)) break;
            int headersEnd = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = s.substring(start, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher ctype = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            parts.add(new Upload(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                ctype.find() ? ctype.group(1).trim() : "application/octet-stream",
                Arrays.copyOfRange(raw, headersEnd + 4, next)));
            at = next + 2;
        }
        return parts;
    }

    // ── Routing ──────────────────────────────────────────────────────────

    private void route(Req r) throws IOException {
        String[] s = r.seg;
        // The gateway answer is fixed: one shard and a session start limit that always shows 999
        // of 1000 left, whereas Discord reports the real recommended shard count and counts down
        // the remaining session starts.
        if (r.is("GET", "gateway") || r.is("GET", "gateway", "bot")) {
            reply(r, 200, obj("url", gatewayUrl, "shards", 1, "session_start_limit",
                obj("total", 1000, "remaining", 999, "reset_after", 14_400_000, "max_concurrency", 1)));
        } else if (r.is("GET", "users", "@me")) {
            reply(r, 200, d.botUser);
        } else if (r.is("GET", "applications", "@me") || r.is("GET", "oauth2", "applications", "@me")) {
            reply(r, 200, application(""));
        } else if (r.is("PATCH", "applications", "@me")) {
            String description = str(r.obj(), "description", "");
            d.note("application profile description set to: " + description.replace("\n", " | "));
            reply(r, 200, application(description));
        } else if (r.is("PUT", "applications", "*", "commands")) {
            reply(r, 200, registerCommands(r, d.globalCommands, null));
        } else if (r.is("PUT", "applications", "*", "guilds", "*", "commands")) {
            reply(r, 200, registerCommands(r, d.guildCommands, s[3]));
        } else if (r.is("GET", "applications", "*", "guilds", "*", "commands")) {
            reply(r, 200, list(d.guildCommands.values()));
        } else if (r.is("GET", "applications", "*", "commands")) {
            reply(r, 200, list(d.globalCommands.values()));
        } else if (r.is("GET", "users", "*")) {
            JsonObject m = d.members.get(s[1]);
            if (m == null) error(r.ex, 404, 10013, "Unknown User");
            else reply(r, 200, m.getAsJsonObject("user"));
        } else if (r.is("POST", "users", "@me", "channels")) {
            String recipient = str(r.obj(), "recipient_id", "");
            if (!d.members.containsKey(recipient)) error(r.ex, 400, 50007, "Cannot send messages to this user");
            else reply(r, 200, d.dmChannelFor(recipient));
        } else if (s.length >= 2 && s[0].equals("channels")) {
            channelRoute(r);
        } else if (s.length >= 2 && s[0].equals("guilds")) {
            guildRoute(r);
        } else if (r.is("POST", "interactions", "*", "*", "callback")) {
            callback(r);
        } else if (s.length >= 3 && s[0].equals("webhooks")) {
            if (s[1].equals(d.appId)) interactionWebhook(r);
            else webhook(r);
        } else {
            error(r.ex, 404, 0, "404: Not Found");
        }
    }

    private JsonObject application(String description) {
        return obj("id", d.appId, "name", str(d.botUser, "username", "bot"), "icon", null, "description", description,
            "bot_public", false, "bot_require_code_grant", false, "flags", 0, "verify_key", "",
            "owner", d.members.get(d.ownerId).getAsJsonObject("user"), "team", null, "bot", d.botUser);
    }

    private JsonArray registerCommands(Req r, Map<String, JsonObject> into, String guild) {
        Map<String, JsonObject> old = new LinkedHashMap<>(into);
        into.clear();
        JsonArray result = new JsonArray();
        for (JsonElement e : r.body == null ? new JsonArray() : r.body.getAsJsonArray()) {
            JsonObject cmd = e.getAsJsonObject().deepCopy();
            String name = str(cmd, "name", "");
            // A command keeps its id across re-registration, as Discord does.
            String id = old.containsKey(name) ? str(old.get(name), "id", d.nextId()) : d.nextId();
            cmd.addProperty("id", id);
            cmd.addProperty("application_id", d.appId);
            cmd.addProperty("version", d.nextId());
            if (!cmd.has("type")) cmd.addProperty("type", 1);
            if (guild != null) cmd.addProperty("guild_id", guild);
            into.put(name, cmd);
            result.add(cmd);
        }
        String scope = guild == null ? "global" : "guild " + d.guildName;
        if (into.isEmpty()) d.note("slash commands (" + scope + "): list emptied");
        else d.note(into.size() + " slash commands registered (" + scope + "): /" + String.join(" /", into.keySet()));
        return result;
    }

    // ── Channels and messages ────────────────────────────────────────────

    private void channelRoute(Req r) throws IOException {
        String[] s = r.seg;
        String channelId = s[1];
        if (!d.isMessageChannel(channelId)) {
            error(r.ex, 404, 10003, "Unknown Channel");
            return;
        }
        if (r.is("GET", "channels", "*")) {
            JsonObject c = d.channels.get(channelId);
            reply(r, 200, c != null ? c : d.dmChannels.values().stream()
                .filter(x -> str(x, "id", "").equals(channelId)).findFirst().orElseThrow());
        } else if (r.is("POST", "channels", "*", "messages")) {
            JsonObject msg = create(channelId, d.botUser, r.obj(), r.files, 0);
            d.print(d.place(channelId) + " · " + str(d.botUser, "username", "bot")
                + (msg.has("referenced_message") ? " → reply to "
                    + str(msg.getAsJsonObject("referenced_message").getAsJsonObject("author"), "username", "?") : ""), msg);
            reply(r, 200, msg);
        } else if (r.is("POST", "channels", "*", "typing")) {
            d.note(str(d.botUser, "username", "bot") + " is typing in " + d.place(channelId) + "…");
            reply(r, 204, null);
        } else if (r.is("GET", "channels", "*", "pins")) {
            JsonArray pins = new JsonArray();
            d.messages.values().stream()
                .filter(m -> str(m, "channel_id", "").equals(channelId) && m.get("pinned").getAsBoolean())
                .sorted((a, b) -> Long.compare(Long.parseLong(str(b, "id", "0")), Long.parseLong(str(a, "id", "0"))))
                .forEach(pins::add);
            reply(r, 200, pins);
        } else if (s.length >= 4 && (s[2].equals("messages") || s[2].equals("pins"))) {
            JsonObject msg = d.messages.get(s[3]);
            if (msg == null || !str(msg, "channel_id", "").equals(channelId)) {
                error(r.ex, 404, 10008, "Unknown Message");
                return;
            }
            messageRoute(r, msg);
        } else {
            error(r.ex, 404, 0, "404: Not Found");
        }
    }

    private void messageRoute(Req r, JsonObject msg) throws IOException {
        String[] s = r.seg;
        String where = d.place(str(msg, "channel_id", ""));
        String by = str(msg.getAsJsonObject("author"), "username", "?");
        if (r.is("GET", "channels", "*", "messages", "*")) {
            reply(r, 200, msg);
        } else if (r.is("PATCH", "channels", "*", "messages", "*")) {
            if (!str(msg.getAsJsonObject("author"), "id", "").equals(d.appId)) {
                error(r.ex, 403, 50005, "Cannot edit a message authored by another user");
                return;
            }
            edit(msg, r.obj(), r.files);
            d.print(where + " · " + by + " edited", msg);
            reply(r, 200, msg);
        } else if (r.is("DELETE", "channels", "*", "messages", "*")) {
            // Any message in the channel is deleted, whoever wrote it. Discord checks permissions
            // first and answers 403 when the bot lacks Manage Messages for another user's message.
            d.messages.remove(str(msg, "id", ""));
            d.note("message " + str(msg, "id", "") + " by " + by + " in " + where + " deleted" + reason(r)
                + (str(msg, "content", "").isEmpty() ? "" : ": \"" + str(msg, "content", "") + "\""));
            reply(r, 204, null);
        } else if (s.length == 7 && s[4].equals("reactions") && (r.method.equals("PUT") || r.method.equals("DELETE"))) {
            react(msg, s[5], r.method.equals("PUT"));
            d.note((r.method.equals("PUT") ? "reaction " : "reaction removed ") + s[5] + " by "
                + str(d.botUser, "username", "bot") + " on " + by + "'s message " + str(msg, "id", "") + " in " + where);
            reply(r, 204, null);
        } else if (r.is("PUT", "channels", "*", "pins", "*") || r.is("DELETE", "channels", "*", "pins", "*")) {
            msg.addProperty("pinned", r.method.equals("PUT"));
            d.note("message " + str(msg, "id", "") + " in " + where + (r.method.equals("PUT") ? " pinned" : " unpinned"));
            reply(r, 204, null);
        } else {
            error(r.ex, 404, 0, "404: Not Found");
        }
    }

    private void react(JsonObject msg, String emoji, boolean add) {
        JsonArray reactions = msg.has("reactions") ? msg.getAsJsonArray("reactions") : new JsonArray();
        JsonObject found = null;
        for (JsonElement e : reactions) {
            if (str(e.getAsJsonObject().getAsJsonObject("emoji"), "name", "").equals(emoji)) found = e.getAsJsonObject();
        }
        if (add && found == null) {
            // A reaction always starts at a count of one, and removing it drops the whole entry.
            // Discord counts every user's reaction and only lowers the count when one is taken
            // away.
            reactions.add(obj("emoji", obj("id", null, "name", emoji), "count", 1, "me", true, "me_burst", false,
                "count_details", obj("normal", 1, "burst", 0), "burst_colors", new JsonArray()));
        } else if (!add && found != null) {
            reactions.remove(found);
        }
        msg.add("reactions", reactions);
    }

    /** A new message from a create request's body: content, embeds, buttons, files, a reply reference. */
    private JsonObject create(String channelId, JsonObject author, JsonObject data, List<Upload> files, int flags) {
        JsonObject msg = d.newMessage(channelId, author, str(data, "content", ""));
        edit(msg, data, files);
        msg.addProperty("flags", flags | (data.has("flags") ? data.get("flags").getAsInt() & ~EPHEMERAL & ~LOADING : 0));
        JsonObject ref = data.has("message_reference") && data.get("message_reference").isJsonObject()
            ? data.getAsJsonObject("message_reference") : null;
        // A reply to a message id that is not stored is quietly sent as a plain message. Discord
        // rejects an unknown reference with 400 unless the request sets fail_if_not_exists to
        // false.
        if (ref != null && d.messages.containsKey(str(ref, "message_id", ""))) {
            msg.addProperty("type", 19);
            msg.add("message_reference", obj("type", 0, "message_id", str(ref, "message_id", ""),
                "channel_id", channelId, "guild_id", d.channels.containsKey(channelId) ? d.guildId : null));
            msg.add("referenced_message", d.messages.get(str(ref, "message_id", "")).deepCopy());
        }
        msg.add("edited_timestamp", null);
        d.messages.put(str(msg, "id", ""), msg);
        return msg;
    }

    /** Applies the parts an edit request names; the others stay as they were. */
    private void edit(JsonObject msg, JsonObject data, List<Upload> files) {
        if (data.has("content")) msg.addProperty("content", str(data, "content", ""));
        if (data.has("embeds")) {
            JsonArray embeds = new JsonArray();
            for (JsonElement e : array(data, "embeds")) {
                JsonObject em = e.getAsJsonObject().deepCopy();
                if (!em.has("type")) em.addProperty("type", "rich");
                embeds.add(em);
            }
            msg.add("embeds", embeds);
        }
        if (data.has("components")) msg.add("components", array(data, "components").deepCopy());
        if (data.has("attachments") || !files.isEmpty()) {
            // Kept attachments are listed by id; new ones name the index of their uploaded file.
            JsonArray kept = new JsonArray();
            for (JsonElement e : array(msg, "attachments")) {
                for (JsonElement want : array(data, "attachments")) {
                    if (str(want.getAsJsonObject(), "id", "").equals(str(e.getAsJsonObject(), "id", ""))) kept.add(e);
                }
            }
            for (int i = 0; i < files.size(); i++) {
                Upload f = files.get(i);
                String id = d.nextId();
                String name = f.filename != null ? f.filename : "file" + i;
                kept.add(obj("id", id, "filename", name, "size", f.data.length, "content_type", f.type,
                    "url", "https://cdn.discordapp.com/attachments/" + str(msg, "channel_id", "") + "/" + id + "/" + name,
                    "proxy_url", "https://media.discordapp.net/attachments/" + str(msg, "channel_id", "") + "/" + id + "/" + name));
            }
            msg.add("attachments", kept);
        }
        JsonArray mentions = new JsonArray();
        Matcher m = USER_MENTION.matcher(str(msg, "content", ""));
        while (m.find()) {
            JsonObject member = d.members.get(m.group(1));
            if (member != null) mentions.add(member.getAsJsonObject("user"));
        }
        msg.add("mentions", mentions);
        if (!str(msg, "id", "").isEmpty() && d.messages.containsKey(str(msg, "id", ""))) {
            msg.addProperty("edited_timestamp", Instant.now().toString());
        }
    }

    // ── Guild members ────────────────────────────────────────────────────

    private void guildRoute(Req r) throws IOException {
        String[] s = r.seg;
        if (!s[1].equals(d.guildId)) {
            error(r.ex, 404, 10004, "Unknown Guild");
            return;
        }
        if (s.length >= 4 && (s[2].equals("members") || s[2].equals("bans"))) {
            String userId = s[3].equals("@me") ? d.appId : s[3];
            JsonObject m = d.members.get(userId);
            if (m == null) {
                error(r.ex, 404, 10007, "Unknown Member");
                return;
            }
            String name = d.userName(userId);
            if (r.is("GET", "guilds", "*", "members", "*")) {
                reply(r, 200, m);
            } else if (r.is("PATCH", "guilds", "*", "members", "*")) {
                modifyMember(r, userId, m, name);
            } else if (r.is("PUT", "guilds", "*", "members", "*", "roles", "*")
                    || r.is("DELETE", "guilds", "*", "members", "*", "roles", "*")) {
                JsonArray roles = m.getAsJsonArray("roles");
                if (!d.roles.containsKey(s[5])) {
                    error(r.ex, 404, 10011, "Unknown Role");
                    return;
                }
                boolean add = r.method.equals("PUT");
                JsonElement role = Json.el(s[5]);
                if (add && !roles.contains(role)) roles.add(role);
                if (!add) roles.remove(role);
                d.note(name + (add ? " given role " : " lost role ") + d.describeRoles(arr(s[5])) + reason(r)
                    + " — roles now: " + d.describeRoles(roles));
                d.memberUpdated(userId);
                reply(r, 204, null);
            } else if (r.is("DELETE", "guilds", "*", "members", "*") || r.is("PUT", "guilds", "*", "bans", "*")) {
                // A ban only removes the member; no ban record is kept and any message-deletion
                // option is ignored. Discord lists the ban afterwards, and a later GET on it finds
                // it, whereas here such a call answers Unknown Member.
                d.members.remove(userId);
                d.note(name + (r.method.equals("PUT") ? " banned from " : " kicked from ") + d.guildName + reason(r));
                if (d.gateway != null) {
                    d.gateway.dispatch("GUILD_MEMBER_REMOVE", obj("guild_id", d.guildId, "user", m.getAsJsonObject("user")));
                }
                reply(r, 204, null);
            } else {
                error(r.ex, 404, 0, "404: Not Found");
            }
        } else {
            error(r.ex, 404, 0, "404: Not Found");
        }
    }

    private void modifyMember(Req r, String userId, JsonObject m, String name) throws IOException {
        JsonObject body = r.obj();
        List<String> changes = new ArrayList<>();
        if (body.has("nick")) {
            String nick = str(body, "nick", null);
            m.add("nick", Json.el(nick == null || nick.isEmpty() ? null : nick));
            changes.add("nickname " + (nick == null || nick.isEmpty() ? "cleared" : "set to \"" + nick + "\""));
        }
        if (body.has("roles")) {
            JsonArray roles = new JsonArray();
            for (JsonElement e : array(body, "roles")) {
                if (d.roles.containsKey(e.getAsString()) && !e.getAsString().equals(d.guildId)) roles.add(e.getAsString());
            }
            m.add("roles", roles);
            changes.add("roles set to " + d.describeRoles(roles));
        }
        if (body.has("communication_disabled_until")) {
            String until = str(body, "communication_disabled_until", null);
            m.add("communication_disabled_until", Json.el(until));
            changes.add(until == null ? "timeout lifted"
                : "timed out until " + DiscordStandIn.clock(Instant.parse(until.replaceFirst("\\+00:00$", "Z"))));
        }
        d.note(name + ": " + (changes.isEmpty() ? "no change" : String.join(", ", changes)) + reason(r));
        d.memberUpdated(userId);
        reply(r, 200, m);
    }

    // ── Interactions ─────────────────────────────────────────────────────

    private void callback(Req r) throws IOException {
        // Interactions never expire here. Discord wants the first callback within three seconds
        // and refuses the token for follow-ups after fifteen minutes.
        DiscordStandIn.Interaction it = d.interactions.get(r.seg[2]);
        if (it == null || !it.id.equals(r.seg[1])) {
            error(r.ex, 404, 10062, "Unknown interaction");
            return;
        }
        synchronized (it) {
            if (it.acknowledged) {
                error(r.ex, 400, 40060, "Interaction has already been acknowledged.");
                return;
            }
            it.acknowledged = true;
        }
        JsonObject body = r.obj();
        int type = body.get("type").getAsInt();
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & EPHEMERAL) != 0;
        String to = "answer to " + d.userName(it.userId) + "'s " + it.label;
        JsonObject resource = obj("type", type);
        JsonObject msg = null;
        switch (type) {
            case 4 -> {
                msg = create(it.channelId, d.botUser, data, r.files, ephemeral ? EPHEMERAL : 0);
                it.originalMessageId = str(msg, "id", null);
                d.print(heading(it, to, msg), msg);
            }
            case 5 -> {
                msg = create(it.channelId, d.botUser, new JsonObject(), List.of(), LOADING | (ephemeral ? EPHEMERAL : 0));
                it.originalMessageId = str(msg, "id", null);
                d.note(str(d.botUser, "username", "bot") + " is thinking… (" + to + (ephemeral ? ", only "
                    + d.userName(it.userId) + " will see it" : "") + ")");
            }
            case 6 -> it.originalMessageId = it.sourceMessageId;
            case 7 -> {
                msg = d.messages.get(it.sourceMessageId);
                if (msg == null) {
                    error(r.ex, 404, 10008, "Unknown Message");
                    return;
                }
                edit(msg, data, r.files);
                it.originalMessageId = it.sourceMessageId;
                d.print(heading(it, to + " (updates the message clicked)", msg), msg);
            }
            case 9 -> {
                d.modals.put(str(data, "custom_id", ""), new DiscordStandIn.ShownModal(data, it.channelId, it.sourceMessageId));
                StringBuilder fields = new StringBuilder();
                for (JsonElement row : array(data, "components")) {
                    for (JsonElement c : array(row.getAsJsonObject(), "components")) {
                        JsonObject input = c.getAsJsonObject();
                        fields.append("\n    field ").append(str(input, "custom_id", "")).append(": ")
                            .append(str(input, "label", "")).append(input.has("required")
                                && !input.get("required").getAsBoolean() ? " (optional)" : "");
                    }
                }
                d.note("modal \"" + str(data, "title", "") + "\" (" + str(data, "custom_id", "") + ") shown to "
                    + d.userName(it.userId) + " — " + to + fields
                    + "\n    fill it with: discord modal " + d.userName(it.userId) + " " + str(data, "custom_id", "") + " <field>=<value> …");
            }
            // Only callback types 4, 5, 6, 7 and 9 are handled; anything else, including 8 for
            // autocomplete results, gets 400 here. Discord accepts type 8 for autocomplete
            // interactions.
            default -> {
                error(r.ex, 400, 50035, "Invalid Form Body");
                return;
            }
        }
        if (msg != null) resource.add("message", msg);
        if (!"true".equals(Json.query(r.ex).get("with_response"))) {
            reply(r, 204, null);
            return;
        }
        reply(r, 200, obj("interaction", obj("id", it.id, "type", 2, "activity_instance_id", null,
            "response_message_id", it.originalMessageId, "response_message_loading", type == 5,
            "response_message_ephemeral", ephemeral), "resource", resource));
    }

    private String heading(DiscordStandIn.Interaction it, String to, JsonObject msg) {
        boolean eph = (msg.get("flags").getAsInt() & EPHEMERAL) != 0;
        return d.place(it.channelId) + " · " + str(d.botUser, "username", "bot") + " → " + to
            + (eph ? " (only " + d.userName(it.userId) + " sees it)" : "");
    }

    /** Follow-ups and edits of an interaction's reply, through the application's webhook and the interaction token. */
    private void interactionWebhook(Req r) throws IOException {
        DiscordStandIn.Interaction it = d.interactions.get(r.seg[2]);
        if (it == null || !it.acknowledged) {
            error(r.ex, 404, 10015, "Unknown Webhook");
            return;
        }
        String to = "answer to " + d.userName(it.userId) + "'s " + it.label;
        if (r.is("POST", "webhooks", "*", "*")) {
            JsonObject orig = it.originalMessageId == null ? null : d.messages.get(it.originalMessageId);
            JsonObject msg;
            if (orig != null && (orig.get("flags").getAsInt() & LOADING) != 0) {
                // The first follow-up after a deferral takes the place of the "thinking" message.
                edit(orig, r.obj(), r.files);
                orig.addProperty("flags", orig.get("flags").getAsInt() & ~LOADING);
                msg = orig;
            } else {
                boolean eph = r.obj().has("flags") && (r.obj().get("flags").getAsInt() & EPHEMERAL) != 0;
                msg = create(it.channelId, d.botUser, r.obj(), r.files, eph ? EPHEMERAL : 0);
                to = "follow-up to " + d.userName(it.userId) + "'s " + it.label;
            }
            d.print(heading(it, to, msg), msg);
            reply(r, 200, msg);
            return;
        }
        if (r.seg.length != 5 || !r.seg[3].equals("messages")) {
            error(r.ex, 404, 0, "404: Not Found");
            return;
        }
        String id = r.seg[4].equals("@original") ? it.originalMessageId : r.seg[4];
        JsonObject msg = id == null ? null : d.messages.get(id);
        if (msg == null) {
            error(r.ex, 404, 10008, "Unknown Message");
        } else if (r.method.equals("GET")) {
            reply(r, 200, msg);
        } else if (r.method.equals("PATCH")) {
            edit(msg, r.obj(), r.files);
            msg.addProperty("flags", msg.get("flags").getAsInt() & ~LOADING);
            d.print(heading(it, to + " (edited)", msg), msg);
            reply(r, 200, msg);
        } else if (r.method.equals("DELETE")) {
            d.messages.remove(id);
            d.note("message " + id + " (" + to + ") deleted");
            reply(r, 204, null);
        } else {
            error(r.ex, 404, 0, "404: Not Found");
        }
    }

    /** A post to one of the guild's webhooks: it shows in the webhook's channel under the given name. */
    private void webhook(Req r) throws IOException {
        String[] hook = d.webhooks.get(r.seg[1]);
        if (hook == null || !hook[0].equals(r.seg[2])) {
            error(r.ex, 404, 10015, "Unknown Webhook");
            return;
        }
        // Only POST is served on a token webhook URL, and other methods get 405. Discord also lets
        // GET, PATCH and DELETE read, change or remove the webhook through its token.
        if (!r.is("POST", "webhooks", "*", "*")) {
            error(r.ex, 405, 0, "405: Method Not Allowed");
            return;
        }
        JsonObject body = r.obj();
        if (str(body, "content", "").isEmpty() && array(body, "embeds").isEmpty() && r.files.isEmpty()) {
            error(r.ex, 400, 50006, "Cannot send an empty message");
            return;
        }
        String name = str(body, "username", hook[1]);
        JsonObject author = DiscordStandIn.user(r.seg[1], name, true);
        JsonObject msg = create(hook[2], author, body, r.files, 0);
        msg.addProperty("webhook_id", r.seg[1]);
        d.print(d.place(hook[2]) + " · webhook \"" + name + "\"", msg);
        if ("true".equals(Json.query(r.ex).get("wait"))) reply(r, 200, msg);
        else reply(r, 204, null);
    }

    // ── Responses ────────────────────────────────────────────────────────

    private static JsonArray list(Iterable<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static String reason(Req r) {
        String reason = r.ex.getRequestHeaders().getFirst("X-Audit-Log-Reason");
        return reason == null ? "" : " (reason: " + URLDecoder.decode(reason, StandardCharsets.UTF_8) + ")";
    }

    /** Sends the answer with the rate-limit headers Discord gives each route's bucket. */
    private void reply(Req r, int code, JsonElement body) throws IOException {
        var h = r.ex.getResponseHeaders();
        String bucket = Integer.toHexString((r.method + " " + (r.seg.length > 0 ? r.seg[0] : "")
            + (r.seg.length > 2 ? "/" + r.seg[2] : "")).hashCode());
        h.set("X-RateLimit-Bucket", bucket);
        // The limit and remaining counts are fixed, so a client never sees its budget shrink and
        // never gets a 429. Discord lowers the remaining count with each call and answers 429 with
        // a retry delay once the bucket is used up.
        h.set("X-RateLimit-Limit", "50");
        h.set("X-RateLimit-Remaining", "49");
        h.set("X-RateLimit-Reset-After", "1.000");
        h.set("X-RateLimit-Reset", String.format(java.util.Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0 + 1));
        h.set("Via", "1.1 standin");
        Json.send(r.ex, code, body);
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        Json.send(ex, status, obj("message", message, "code", code));
    }
}
