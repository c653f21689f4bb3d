// Console lines of the stand-in Discord: what a member does (slash commands, messages, clicks, modals, role changes) reaches the bot as gateway events.
package standin.services.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.services.Json.arr;
import static standin.services.Json.array;
import static standin.services.Json.obj;
import static standin.services.Json.str;

public final class DiscordConsole {

    private static final String USAGE = """
        discord slash <user> <command> [subcommand] [option=value …] [#channel]
        discord say <user> <channel> <text>            (@Name mentions a member)
        discord click <user> <message id> <custom id or button label>
        discord modal <user> <custom id> [field=value …]
        discord role <user> add|remove <role>""";

    private static final int SUB_COMMAND = 1, SUB_COMMAND_GROUP = 2, STRING = 3, INTEGER = 4, BOOLEAN = 5,
        USER = 6, CHANNEL = 7, ROLE = 8, MENTIONABLE = 9, NUMBER = 10;

    private final DiscordStandIn d;

    public DiscordConsole(DiscordStandIn d) {
        this.d = d;
    }

    /** Handles a line that starts with "discord "; returns false for any other line. */
    public boolean handle(String line) {
        String[] t = line.trim().split("\\s+");
        if (t.length == 0 || !t[0].equalsIgnoreCase("discord")) return false;
        try {
            String problem = t.length < 3 ? "" : switch (t[1].toLowerCase()) {
                case "slash" -> slash(t);
                case "say" -> say(t);
                case "click" -> click(t);
                case "modal" -> modal(t);
                case "role" -> role(t);
                default -> "";
            };
            if (problem != null) d.out.println(problem.isEmpty() ? "Usage:\n" + USAGE : "[Discord] " + problem);
        } catch (RuntimeException e) {
            d.out.println("[Discord] " + e.getMessage());
        }
        return true;
    }

    private String member(String name) {
        String id = d.memberByName(name);
        if (id == null) throw new IllegalArgumentException("no member " + name + " in " + d.guildName);
        return id;
    }

    // ── discord slash ────────────────────────────────────────────────────

    private String slash(String[] t) {
        if (t.length < 4) return "";
        String userId = member(t[2]);
        JsonObject cmd = d.guildCommands.containsKey(t[3]) ? d.guildCommands.get(t[3]) : d.globalCommands.get(t[3]);
        if (cmd == null) return "no slash command /" + t[3] + " is registered";
        String channelId = firstTextChannel();
        List<String> rest = new ArrayList<>();
        for (int i = 4; i < t.length; i++) {
            if (t[i].startsWith("#") && !rest.stream().anyMatch(x -> x.contains("="))) {
                channelId = d.channelByName(t[i]);
                if (channelId == null) return "no channel " + t[i];
            } else {
                rest.add(t[i]);
            }
        }
        JsonArray defs = array(cmd, "options");
        String label = "/" + t[3];
        JsonObject sub = null;
        if (!rest.isEmpty() && !rest.get(0).contains("=")) {
            for (JsonElement o : defs) {
                JsonObject opt = o.getAsJsonObject();
                if (opt.get("type").getAsInt() == SUB_COMMAND && str(opt, "name", "").equals(rest.get(0))) sub = opt;
            }
            if (sub == null) return "/" + t[3] + " has no subcommand " + rest.get(0);
            label += " " + rest.remove(0);
            defs = array(sub, "options");
        } else if (defs.size() > 0 && defs.get(0).getAsJsonObject().get("type").getAsInt() <= SUB_COMMAND_GROUP) {
            return "/" + t[3] + " needs a subcommand";
        }

        Map<String, String> given = pairs(rest);
        JsonArray options = new JsonArray();
        // The resolved object is always sent, with four empty maps when no option names a user,
        // channel or role; Discord leaves out the parts that have nothing resolved.
        JsonObject resolved = obj("users", new JsonObject(), "members", new JsonObject(), "channels", new JsonObject(),
            "roles", new JsonObject());
        for (JsonElement o : defs) {
            JsonObject def = o.getAsJsonObject();
            String name = str(def, "name", "");
            String value = given.remove(name);
            if (value == null) {
                if (def.has("required") && def.get("required").getAsBoolean()) return label + " needs " + name + "=…";
                continue;
            }
            options.add(obj("name", name, "type", def.get("type").getAsInt(),
                "value", optionValue(def.get("type").getAsInt(), value, resolved)));
        }
        if (!given.isEmpty()) return label + " has no option " + String.join(", ", given.keySet());
        if (sub != null) options = arr(obj("name", str(sub, "name", ""), "type", SUB_COMMAND, "options", options));

        // Type 1 is a chat-input command, so this console only invokes slash commands; the user
        // and message context-menu commands that Discord also sends as interactions cannot be
        // triggered here.
        JsonObject data = obj("id", str(cmd, "id", ""), "name", t[3], "type", 1, "options", options, "resolved", resolved);
        if (cmd.has("guild_id")) data.addProperty("guild_id", str(cmd, "guild_id", ""));
        String shown = String.join(" ", rest);
        send(2, userId, channelId, label + (shown.isEmpty() ? "" : " " + shown), data, null);
        return null;
    }

    private Object optionValue(int type, String value, JsonObject resolved) {
        switch (type) {
            case INTEGER -> {
                return Long.parseLong(value);
            }
            case NUMBER -> {
                return Double.parseDouble(value);
            }
            case BOOLEAN -> {
                return Boolean.parseBoolean(value);
            }
            case USER, MENTIONABLE -> {
                String id = member(value.replaceFirst("^@", ""));
                JsonObject m = d.members.get(id).deepCopy();
                resolved.getAsJsonObject("users").add(id, m.remove("user"));
                m.addProperty("permissions", Long.toString(d.permissions(id)));
                resolved.getAsJsonObject("members").add(id, m);
                return id;
            }
            case CHANNEL -> {
                String id = d.channelByName(value);
                if (id == null) throw new IllegalArgumentException("no channel " + value);
                JsonObject c = d.channels.get(id).deepCopy();
                c.addProperty("permissions", Long.toString(d.permissions(d.appId)));
                resolved.getAsJsonObject("channels").add(id, c);
                return id;
            }
            case ROLE -> {
                String id = d.roleIdOrNull(value.replaceFirst("^@", ""));
                if (id == null) throw new IllegalArgumentException("no role " + value);
                resolved.getAsJsonObject("roles").add(id, d.roles.get(id));
                return id;
            }
            default -> {
                return value;
            }
        }
    }

    // ── discord click / modal ────────────────────────────────────────────

    private String click(String[] t) {
        if (t.length < 5) return "";
        // The words after the message id are joined again so that a button label can hold spaces.
        // Discord identifies a clicked button only by its custom_id; matching by label is a
        // shortcut here, and a later custom_id match replaces an earlier label match.
        if (t.length > 5) t = new String[] {t[0], t[1], t[2], t[3], String.join(" ", Arrays.copyOfRange(t, 4, t.length))};
        String userId = member(t[2]);
        JsonObject msg = d.messages.get(t[3]);
        if (msg == null) return "no message " + t[3];
        JsonObject button = null;
        for (JsonElement row : array(msg, "components")) {
            for (JsonElement c : array(row.getAsJsonObject(), "components")) {
                JsonObject comp = c.getAsJsonObject();
                // The custom id, or for short the button's label as the member sees it.
                if (str(comp, "custom_id", "").equals(t[4])
                        || (button == null && str(comp, "label", "").equalsIgnoreCase(t[4]))) button = comp;
            }
        }
        if (button == null) return "message " + t[3] + " has no button " + t[4];
        if (button.has("disabled") && button.get("disabled").getAsBoolean()) return "that button is disabled";
        JsonObject data = obj("custom_id", str(button, "custom_id", t[4]), "component_type", button.get("type").getAsInt());
        send(3, userId, str(msg, "channel_id", ""), "click on \"" + str(button, "label", t[4]) + "\"", data, msg);
        return null;
    }

    private String modal(String[] t) {
        if (t.length < 4) return "";
        String userId = member(t[2]);
        DiscordStandIn.ShownModal shown = d.modals.get(t[3]);
        if (shown == null) return "no modal " + t[3] + " has been shown";
        List<String> rest = new ArrayList<>();
        for (int i = 4; i < t.length; i++) rest.add(t[i]);
        Map<String, String> given = pairs(rest);
        JsonArray rows = new JsonArray();
        for (JsonElement row : array(shown.form(), "components")) {
            JsonArray inputs = new JsonArray();
            for (JsonElement c : array(row.getAsJsonObject(), "components")) {
                JsonObject input = c.getAsJsonObject();
                String id = str(input, "custom_id", "");
                String value = given.remove(id);
                boolean required = !input.has("required") || input.get("required").getAsBoolean();
                // Only the presence of required fields is checked; Discord also enforces a text
                // input's min_length and max_length before it sends the submission.
                if (value == null && required) return "modal " + t[3] + " needs " + id + "=…";
                inputs.add(obj("type", 4, "custom_id", id, "value", value == null ? "" : value));
            }
            rows.add(obj("type", 1, "components", inputs));
        }
        if (!given.isEmpty()) return "modal " + t[3] + " has no field " + String.join(", ", given.keySet());
        JsonObject source = shown.sourceMessageId() == null ? null : d.messages.get(shown.sourceMessageId());
        send(5, userId, shown.channelId(), "modal " + t[3] + " " + String.join(" ", rest),
            obj("custom_id", t[3], "components", rows), source);
        return null;
    }

    // ── discord say / role ───────────────────────────────────────────────

    private String say(String[] t) {
        if (t.length < 5) return "";
        String userId = member(t[2]);
        String channelId = d.channelByName(t[3]);
        if (channelId == null) return "no channel " + t[3];
        StringBuilder text = new StringBuilder();
        for (int i = 4; i < t.length; i++) {
            String word = t[i];
            // @Name of a member becomes a real mention, as the Discord client writes it.
            Matcher m = Pattern.compile("^@(\\w+)(.*)$").matcher(word);
            if (m.matches() && d.memberByName(m.group(1)) != null) word = "<@" + d.memberByName(m.group(1)) + ">" + m.group(2);
            text.append(i > 4 ? " " : "").append(word);
        }
        JsonObject author = d.members.get(userId).getAsJsonObject("user");
        JsonObject msg = d.newMessage(channelId, author, text.toString());
        JsonArray mentions = new JsonArray();
        Matcher m = Pattern.compile("<@!?(\\d+)>").matcher(text);
        while (m.find()) {
            if (d.members.containsKey(m.group(1))) mentions.add(d.members.get(m.group(1)).getAsJsonObject("user"));
        }
        msg.add("mentions", mentions);
        // Any text containing @everyone sets this flag here, whereas Discord sets it only when the
        // author is allowed to mention everyone.
        msg.addProperty("mention_everyone", text.toString().contains("@everyone"));
        d.messages.put(str(msg, "id", ""), msg);
        d.print(d.place(channelId) + " · " + d.userName(userId), msg);
        JsonObject event = msg.deepCopy();
        JsonObject member = d.members.get(userId).deepCopy();
        member.remove("user");
        event.add("member", member);
        d.gateway.dispatch("MESSAGE_CREATE", event);
        return null;
    }

    private String role(String[] t) {
        if (t.length != 5 || !(t[3].equalsIgnoreCase("add") || t[3].equalsIgnoreCase("remove"))) return "";
        String userId = member(t[2]);
        String roleId = d.roleIdOrNull(t[4]);
        if (roleId == null || roleId.equals(d.guildId)) return "no role " + t[4];
        JsonArray roles = d.members.get(userId).getAsJsonArray("roles");
        JsonElement role = standin.services.Json.el(roleId);
        if (t[3].equalsIgnoreCase("add")) {
            if (!roles.contains(role)) roles.add(role);
        } else {
            roles.remove(role);
        }
        d.note(d.userName(userId) + (t[3].equalsIgnoreCase("add") ? " given role " : " lost role ") + t[4]
            + " — roles now: " + d.describeRoles(roles));
        d.memberUpdated(userId);
        return null;
    }

    // ── Shared ───────────────────────────────────────────────────────────

    /** name=value pairs; words without '=' belong to the value before them, so values may hold spaces. */
    private static Map<String, String> pairs(List<String> words) {
        Map<String, String> out = new LinkedHashMap<>();
        String last = null;
        for (String w : words) {
            int eq = w.indexOf('=');
            if (eq > 0) {
                last = w.substring(0, eq);
                out.put(last, w.substring(eq + 1));
            } else if (last != null) {
                out.put(last, out.get(last) + " " + w);
            } else {
                throw new IllegalArgumentException("expected name=value, got " + w);
            }
        }
        return out;
    }

    private String firstTextChannel() {
        for (JsonObject c : d.channels.values()) {
            if (c.get("type").getAsInt() == DiscordStandIn.TEXT) return str(c, "id", null);
        }
        throw new IllegalStateException("the guild has no text channel");
    }

    /** Builds an INTERACTION_CREATE from the member in that channel and sends it to the bot. */
    private void send(int type, String userId, String channelId, String label, JsonObject data, JsonObject message) {
        String id = d.nextId();
        String token = "standin." + UUID.randomUUID().toString().replace("-", "");
        d.interactions.put(token, new DiscordStandIn.Interaction(id, token, userId, channelId, label,
            message == null ? null : str(message, "id", null)));
        JsonObject payload = obj("id", id, "application_id", d.appId, "type", type, "token", token, "version", 1,
            "data", data, "locale", "en-US", "app_permissions", Long.toString(d.permissions(d.appId)),
            "entitlements", new JsonArray(), "channel_id", channelId);
        JsonObject guildChannel = d.channels.get(channelId);
        if (guildChannel != null) {
            JsonObject channel = guildChannel.deepCopy();
            channel.addProperty("permissions", Long.toString(d.permissions(userId)));
            JsonObject member = d.members.get(userId).deepCopy();
            member.addProperty("permissions", Long.toString(d.permissions(userId)));
            payload.addProperty("guild_id", d.guildId);
            payload.add("guild", obj("id", d.guildId, "locale", "en-US", "features", new JsonArray()));
            payload.addProperty("guild_locale", "en-US");
            payload.add("channel", channel);
            payload.add("member", member);
            payload.add("authorizing_integration_owners", obj("0", d.guildId));
            payload.addProperty("context", 0);
        } else {
            payload.add("channel", d.dmChannelFor(userId));
            payload.add("user", d.members.get(userId).getAsJsonObject("user"));
            payload.add("authorizing_integration_owners", obj("0", d.guildId));
            payload.addProperty("context", 1);
        }
        if (message != null) payload.add("message", message.deepCopy());
        d.note(d.userName(userId) + " → " + label + " in " + d.place(channelId) + " (interaction " + id + ")");
        d.gateway.dispatch("INTERACTION_CREATE", payload);
    }
}
