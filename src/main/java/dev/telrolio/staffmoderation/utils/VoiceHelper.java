/*
 * Speaks text aloud in the Discord voice channel a guild member is in, using Google Cloud
 * Text-to-Speech. speakInMemberVC checks isEnabled and the member's voice state, and fetchTtsAudio
 * posts the text and decodes the base64 MP3 reply. playAudioInVC then converts the MP3 with an
 * external ffmpeg process to raw PCM, feeds it through FfmpegAudioSendHandler, joins the channel
 * and sleeps for the clip's length before leaving. Settings are read from the Discord manager's
 * config on every call, so without a Discord manager the feature reports disabled.
 */
package dev.telrolio.staffmoderation.utils;

import com.google.gson.JsonParser;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.audio.AudioSendHandler;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Guild;
import dev.telrolio.staffmoderation.libs.jda.api.entities.GuildVoiceState;
import dev.telrolio.staffmoderation.libs.jda.api.entities.Member;
import dev.telrolio.staffmoderation.libs.jda.api.entities.channel.concrete.VoiceChannel;
import dev.telrolio.staffmoderation.libs.jda.api.managers.AudioManager;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;

public class VoiceHelper {

    private static final String GOOGLE_TTS_URL = "https://texttospeech.googleapis.com/v1/text:synthesize";

    private final StaffModeration plugin;
    private final HttpClient httpClient;

    public VoiceHelper(StaffModeration plugin) {
        this.plugin = plugin;
        // Only the connect timeout is set here; each request sets its own 20-second timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    private FileConfiguration cfg() {
        return plugin.getDiscordManager() != null ? plugin.getDiscordManager().getDiscordConfig() : null;
    }

    /**
     * Requires tts.enabled plus a non-blank API key that differs from the fixed string below.
     */
    public boolean isEnabled() {
        FileConfiguration c = cfg();
        if (c == null) return false;
        String key = c.getString("tts.google-api-key", "");
        return c.getBoolean("tts.enabled", false)
                && !key.isBlank()
                && !key.equals("PUT_YOUR_GOOGLE_TTS_KEY_HERE");
    }

    /**
     * Completes with false when TTS is disabled, the member is not in a voice channel (a stage
     * channel does not count), or no audio came back. It completes true only after playback.
     */
    public CompletableFuture<Boolean> speakInMemberVC(Member member, String text) {
        if (!isEnabled()) return CompletableFuture.completedFuture(false);

        GuildVoiceState vs = member.getVoiceState();
        if (vs == null || !vs.inAudioChannel()) return CompletableFuture.completedFuture(false);

        // Any audio channel other than a VoiceChannel, such as a stage channel, yields false.
        VoiceChannel vc = vs.getChannel() instanceof VoiceChannel v ? v : null;
        if (vc == null) return CompletableFuture.completedFuture(false);

        return fetchTtsAudio(text).thenCompose(audio -> {
            if (audio == null) return CompletableFuture.completedFuture(false);
            return playAudioInVC(member.getGuild(), vc, audio);
        });
    }

    /**
     * Dereferences cfg() without a null check, so it relies on speakInMemberVC having passed
     * isEnabled. It completes with null rather than exceptionally on every failure path.
     */
    private CompletableFuture<byte[]> fetchTtsAudio(String text) {
        FileConfiguration c = cfg();
        String apiKey = c.getString("tts.google-api-key", "");
        String voiceName = c.getString("tts.voice-name", "en-US-Standard-C");
        String langCode = c.getString("tts.language-code", "en-US");
        double speakingRate = c.getDouble("tts.speaking-rate", 1.0);
        double pitch = c.getDouble("tts.pitch", 0.0);

        // Text over 4500 characters is cut and given "...", so at most 4503 characters are sent.
        if (text.length() > 4500) text = text.substring(0, 4500) + "...";

        // Only the text goes through escapeJson, which adds its own quotes; language, voice and
        // numbers are inserted as they are.
        String body = """
                {
                  "input":  { "text": %s },
                  "voice":  { "languageCode": "%s", "name": "%s" },
                  "audioConfig": {
                    "audioEncoding": "MP3",
                    "speakingRate": %.2f,
                    "pitch": %.2f
                  }
                }
                """.formatted(escapeJson(text), langCode, voiceName, speakingRate, pitch);

        String url = GOOGLE_TTS_URL + "?key=" + apiKey;
        HttpRequest req;
        try {
            req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
        } catch (Exception e) {
            plugin.getLogger().warning("[VoiceHelper] Error building TTS request: " + e.getMessage());
            return CompletableFuture.completedFuture(null);
        }

        // A non-200 reply logs at most 200 characters of its body and yields null. Parse errors
        // and transport failures also map to null.
        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        plugin.getLogger().warning("[VoiceHelper] Google TTS HTTP " + response.statusCode() + ": " + truncate(response.body()));
                        return null;
                    }
                    try {
                        var root = JsonParser.parseString(response.body()).getAsJsonObject();
                        String audioB64 = root.get("audioContent").getAsString();
                        return Base64.getDecoder().decode(audioB64);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[VoiceHelper] Could not parse TTS response: " + e.getMessage());
                        return null;
                    }
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[VoiceHelper] TTS request failed: " + ex.getMessage());
                    return null;
                });
    }

    private CompletableFuture<Boolean> playAudioInVC(Guild guild, VoiceChannel channel, byte[] mp3Data) {
        // Runs on the common async pool and blocks that thread for the whole playback sleep.
        return CompletableFuture.supplyAsync(() -> {
            File tmpFile = null;
            Process ffmpeg = null;
            try {
                tmpFile = File.createTempFile("aetheria_tts_", ".mp3");
                tmpFile.deleteOnExit();
                Files.write(tmpFile.toPath(), mp3Data);

                // Decodes to 48 kHz, stereo, signed 16-bit big-endian PCM, the raw format JDA
                // takes from a send handler that is not Opus.
                ProcessBuilder pb = new ProcessBuilder(
                        "ffmpeg",
                        "-i", tmpFile.getAbsolutePath(),
                        "-f", "s16be",
                        "-ac", "2",
                        "-ar", "48000",
                        "-loglevel", "quiet",
                        "pipe:1"
                );
                pb.redirectErrorStream(false);
                ffmpeg = pb.start();

                // Reads all output before waiting, so ffmpeg is not blocked on a full pipe.
                byte[] pcm = ffmpeg.getInputStream().readAllBytes();
                ffmpeg.waitFor(30, TimeUnit.SECONDS);

                if (pcm.length == 0) {
                    plugin.getLogger().warning("[VoiceHelper] ffmpeg produced no PCM output. Is ffmpeg installed?");
                    return false;
                }

                AudioManager am = guild.getAudioManager();
                am.setSendingHandler(new FfmpegAudioSendHandler(pcm));
                am.openAudioConnection(channel);

                // PCM runs at 48000 × 2 channels × 2 bytes = 192000 bytes per second; 384000 bytes
                // gives 2000 ms plus 1500 ms of slack, capped at 120 seconds.
                long durationMs = (long) ((pcm.length / (48000.0 * 2 * 2)) * 1000) + 1500;
                durationMs = Math.min(durationMs, 120_000);
                Thread.sleep(durationMs);

                am.closeAudioConnection();
                plugin.getLogger().info("[VoiceHelper] TTS playback finished in #" + channel.getName());
                return true;

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                plugin.getLogger().warning("[VoiceHelper] Playback error: " + e.getMessage());
                return false;
            } finally {
                // Cleanup runs on every path: it kills ffmpeg, removes the temp file and closes
                // the voice connection again.
                if (ffmpeg != null) ffmpeg.destroyForcibly();
                if (tmpFile != null) tmpFile.delete();
                try { guild.getAudioManager().closeAudioConnection(); } catch (Exception ignored) {}
            }
        });
    }

    private static class FfmpegAudioSendHandler implements AudioSendHandler {
        private final byte[] pcm;
        private int position = 0;
        /**
         * 20 ms at 48 kHz is 960 samples × 2 channels × 2 bytes = 3840 bytes.
         */
        private static final int FRAME_SIZE = 3840;

        FfmpegAudioSendHandler(byte[] pcm) { this.pcm = pcm; }

        @Override
        public boolean canProvide() { return position < pcm.length; }

        @Override
        public ByteBuffer provide20MsAudio() {
            int remaining = pcm.length - position;
            int size = Math.min(FRAME_SIZE, remaining);
            // Wraps the shared array without copying. The last frame can be shorter than 3840
            // bytes.
            ByteBuffer buf = ByteBuffer.wrap(pcm, position, size);
            position += size;
            return buf;
        }

        @Override
        public boolean isOpus() { return false; }
    }

    /**
     * Escapes backslashes and quotes, turns newlines into spaces and drops carriage returns, then
     * wraps the result in quotes.
     */
    private String escapeJson(String s) {
        return "\"" + s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", "") + "\"";
    }

    /**
     * Limits logged response bodies to 200 characters plus "..." and prints "null" for a null
     * body.
     */
    private String truncate(String s) {
        if (s == null) return "null";
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
