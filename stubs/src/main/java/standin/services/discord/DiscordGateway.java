// Stand-in for Discord's gateway: a TLS websocket that says hello, takes identify and heartbeats, and dispatches events.
package standin.services.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import standin.services.Json;

import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.Deflater;

import static standin.services.Json.obj;
import static standin.services.Json.str;

public final class DiscordGateway extends WebSocketServer {

    private static final int HELLO = 10, HEARTBEAT = 1, HEARTBEAT_ACK = 11, IDENTIFY = 2, PRESENCE = 3,
        RESUME = 6, REQUEST_MEMBERS = 8, INVALID_SESSION = 9, DISPATCH = 0;

    private final DiscordStandIn d;
    private final String url;

    /** Per connection: the zlib stream when the client asked for compress=zlib-stream, and the sequence. */
    private static final class Session {
        final Deflater deflater;
        int seq;
        boolean ready;

        Session(boolean zlib) {
            deflater = zlib ? new Deflater() : null;
        }
    }

    public DiscordGateway(DiscordStandIn d, InetSocketAddress address, SSLContext ssl, String url) {
        super(address);
        this.d = d;
        this.url = url;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session s = new Session(handshake.getResourceDescriptor().contains("compress=zlib-stream"));
        conn.setAttachment(s);
        send(conn, obj("op", HELLO, "d", obj("heartbeat_interval", 41250), "s", null, "t", null));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        JsonObject msg = Json.parse(text).getAsJsonObject();
        int op = msg.get("op").getAsInt();
        JsonObject data = msg.has("d") && msg.get("d").isJsonObject() ? msg.getAsJsonObject("d") : new JsonObject();
        switch (op) {
            // Heartbeats are acknowledged whenever they arrive, and a client that stops sending
            // them is never disconnected, unlike on Discord.
            case HEARTBEAT -> send(conn, obj("op", HEARTBEAT_ACK, "d", null, "s", null, "t", null));
            case IDENTIFY -> {
                // Any non-empty token is accepted; Discord closes with 4004 only for a token it
                // rejects.
                if (str(data, "token", "").isEmpty()) {
                    conn.close(4004, "Authentication failed.");
                    return;
                }
                JsonObject self = d.botUser.deepCopy();
                self.addProperty("verified", true);
                self.addProperty("mfa_enabled", false);
                self.addProperty("flags", 0);
                dispatch(conn, "READY", obj("v", 10, "user", self, "session_type", "normal",
                    "session_id", UUID.randomUUID().toString().replace("-", ""), "resume_gateway_url", url,
                    "guilds", Json.arr(obj("id", d.guildId, "unavailable", true)), "private_channels", new JsonArray(),
                    "relationships", new JsonArray(), "application", obj("id", d.appId, "flags", 0),
                    "_trace", Json.arr("standin-gateway")));
                dispatch(conn, "GUILD_CREATE", d.guildCreate());
                synchronized (s) {
                    s.ready = true;
                }
                d.note("bot " + str(d.botUser, "username", "") + " connected to the gateway and received its guild "
                    + d.guildName + " (intents " + str(data, "intents", "?") + ")");
            }
            // Every resume is refused with op 9 and d false, so the client must identify again;
            // Discord replays the missed events after a valid resume.
            case RESUME -> send(conn, obj("op", INVALID_SESSION, "d", false, "s", null, "t", null));
            case REQUEST_MEMBERS -> {
                JsonArray members = new JsonArray();
                d.members.values().forEach(members::add);
                // All members go out in one chunk, ignoring query, limit and user_ids; Discord
                // filters by those fields and splits large member lists into chunks of up to 1000.
                JsonObject chunk = obj("guild_id", d.guildId, "members", members, "chunk_index", 0, "chunk_count", 1,
                    "not_found", new JsonArray());
                if (data.has("nonce")) chunk.add("nonce", data.get("nonce"));
                dispatch(conn, "GUILD_MEMBERS_CHUNK", chunk);
            }
            case PRESENCE -> {
                // The bot's status and activity are shown in the member list only; nothing to keep.
            }
            default -> d.note("gateway: unhandled op " + op);
        }
    }

    @Override
    public void onMessage(WebSocket conn, java.nio.ByteBuffer bytes) {
        onMessage(conn, StandardCharsets.UTF_8.decode(bytes).toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s != null && s.ready) d.note("bot disconnected from the gateway (" + code + (reason.isEmpty() ? "" : " " + reason) + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        d.note("gateway error: " + ex);
    }

    @Override
    public void onStart() {
    }

    /** Sends an event to every connected, identified bot. */
    public void dispatch(String type, JsonElement data) {
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.ready && conn.isOpen()) dispatch(conn, type, data);
        }
    }

    private void dispatch(WebSocket conn, String type, JsonElement data) {
        Session s = conn.getAttachment();
        synchronized (s) {
            send(conn, obj("op", DISPATCH, "s", ++s.seq, "t", type, "d", data));
        }
    }

    private void send(WebSocket conn, JsonObject payload) {
        Session s = conn.getAttachment();
        byte[] json = Json.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        synchronized (s) {
            if (s.deflater == null) {
                conn.send(new String(json, StandardCharsets.UTF_8));
                return;
            }
            // zlib-stream: one deflate stream for the whole connection, each payload ending in a sync flush.
            s.deflater.setInput(json);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = s.deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) {
                out.write(buf, 0, n);
                if (n < buf.length) break;
            }
            conn.send(out.toByteArray());
        }
    }
}
