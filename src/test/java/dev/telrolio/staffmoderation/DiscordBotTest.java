package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;
import standin.services.Services;

/**
 * The Discord bot, account linking and the update check against the outside-service stand-ins, started
 * as start.sh starts them (plugin/pom.xml passes the host names and key store to this JVM).
 */
@Tag("stand-in-services")
class DiscordBotTest {

    /** What the stand-ins print: what Discord received. */
    private static final ByteArrayOutputStream services = new ByteArrayOutputStream();
    private static PrintStream stdout;

    @TempDir Path dir;
    private StandInServer server;
    private String loggedIn;

    @BeforeAll
    static void startServices() throws IOException, InterruptedException {
        Path keyStore = Path.of(System.getProperty("javax.net.ssl.keyStore"));
        Files.createDirectories(keyStore.getParent());
        Files.writeString(Path.of(System.getProperty("jdk.net.hosts.file")),
                "127.0.0.1 discord.com api.modrinth.com builtbybit.com\n127.0.0.2 gateway.discord.gg\n");
        if (Files.notExists(keyStore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=standin", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg,dns:api.modrinth.com,dns:builtbybit.com",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, keytool.waitFor());
        }
        stdout = System.out;
        System.setOut(new PrintStream(services, true, StandardCharsets.UTF_8));
        Services.start(keyStore.getParent());
    }

    @AfterAll
    static void restoreOut() {
        System.setOut(stdout);
    }

    @BeforeEach
    void start() throws IOException, InterruptedException {
        Path data = Files.createDirectories(dir.resolve("plugins/StaffModeration"));
        Files.copy(Path.of("../stubs/run/discord.yml"), data.resolve("discord.yml"));
        discord();
        server = StandInServer.start(dir);
        loggedIn = run("wait 1", "slash commands registered (guild Brightvale)");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void theBotRegistersItsCommandsAnswersKillsAndBaltopAndPostsAMuteAndItsUnmute() throws InterruptedException {
        assertTrue(loggedIn.contains("bot StaffBot connected to the gateway"), loggedIn);
        assertTrue(loggedIn.contains(" /kills /"), loggedIn);
        server.line("join Alice");
        server.line("join Bob");
        server.line("die Bob Alice");
        run("discord slash Mod kills player=Alice", "answer to Mod's /kills player=Alice", "Alice has 1 kills");
        run("discord slash Mod kills player=Nobody", "Player **Nobody** has never played on this server.");
        server.line("eco give Alice 1500");
        run("discord slash Mod baltop", "answer to Mod's /baltop", "1. Alice - 1.5k$");
        run("mute Bob spam", "#staff-logs · webhook", "Player: **Bob**", "Reason: `spam`");
        server.line("perm Alice staffmod.unmute");
        run("as Alice unmute Bob", "Unmuted By: **Alice**");
    }

    @Test
    void aLinkCodeRedeemedOnDiscordLinksSyncRankSetsTheRoleAndChatCrossesTheBridge() throws InterruptedException {
        server.line("join Alice");
        Matcher code = Pattern.compile("/link code:(\\w+)").matcher(server.line("as Alice link"));
        assertTrue(code.find());
        run("discord slash Alice link code=" + code.group(1), "[to Alice] Your Minecraft account has been linked to Discord.",
                "Your Minecraft account **Alice** has been successfully linked.", "Alice: roles set to Admin",
                // the rank sync that the new role sets off through LuckPerms, so it adds no role later
                "Role already correct for Admin | Alice");

        run("discord role Alice remove Admin", "Alice lost role Admin");
        // The bridge carries a linked member's message into the game; the bot has taken in the role change before it.
        run("discord say Alice minecraft-chat hello from Discord", "[broadcast] [Discord] [Admin] Alice » hello from Discord");
        run("syncrank Alice", "Synced Alice → Discord role Admin", "Alice given role Admin");
        run("chat Alice hello from the game", "#minecraft-chat · StaffBot", "Alice » hello from the game");
    }

    @Test
    void aKickAndAChatCodeClaimTakeOnlyTheExactNameOfAnOnlinePlayer() throws InterruptedException {
        server.line("join Mod");
        server.line("join Alice");
        Matcher code = Pattern.compile("/link code:(\\w+)").matcher(server.line("as Mod link"));
        assertTrue(code.find());
        run("discord slash Mod link code=" + code.group(1), "Your Minecraft account **Mod** has been successfully linked.");
        run("discord slash Mod kick player=Ali reason=test", "**Ali** isn't online.");
        assertTrue(org.bukkit.Bukkit.getPlayerExact("Alice") != null);

        Matcher round = Pattern.compile("#chat-code · StaffBot \\(message (\\d+)\\)")
                .matcher(run("chatcode forceevent", "#chat-code · StaffBot (message "));
        assertTrue(round.find());
        run("discord click Bob " + round.group(1) + " Answer", "(chatcode_modal) shown to Bob");
        run("discord modal Bob chatcode_modal ign_input=Ali", "**Ali** is not online on the server right now.");
    }

    @Test
    void aTesterStartsATierTestAndALongSuggestionIsPosted() throws InterruptedException {
        run("discord role Carol add Tester", "Carol given role Tester");
        run("discord slash Carol tier start", "You need to link your Minecraft account first.");
        run("discord say Bob general !suggest " + "idea ".repeat(250), "#suggestions · StaffBot", "Suggestions: idea idea");
    }

    @Test
    void aCodeRedeemedWhileThePlayerIsOfflineGivesTheRewardAtTheirFirstJoinAfterARestart() throws InterruptedException {
        server.line("join Alice");
        Matcher code = Pattern.compile("/link code:(\\w+)").matcher(server.line("as Alice link"));
        assertTrue(code.find());
        server.line("quit Alice");
        run("discord slash Alice link code=" + code.group(1), "Rewards Got: 1x Crimson Key, 1x Prime Key");
        server.stop();
        server = StandInServer.start(dir);
        assertTrue(server.line("join Alice").contains("[to Alice] Reward: 1x Crimson Key, 1x Prime Key"));
    }

    @Test
    void updateCheckTellsTheSenderOfTheNewerVersion() throws InterruptedException {
        run("sm update", "Update available (release): v1.0.0 → v1.1.0",
                "Get it at https://builtbybit.com/resources/staffmoderation.114953/");
    }

    /** Runs a line, then ticks the server until the game and Discord have shown every text, for at most 20 s. */
    private String run(String line, String... texts) throws InterruptedException {
        StringBuilder seen = new StringBuilder(server.line(line));
        long end = System.nanoTime() + 20_000_000_000L;
        for (String text : texts) {
            while (seen.append(discord()).indexOf(text) < 0) {
                assertTrue(System.nanoTime() < end, "not shown: " + text + "\n" + seen);
                Thread.sleep(50);
                seen.append(server.line("wait 1"));
            }
        }
        return seen.toString();
    }

    private static String discord() {
        synchronized (services) {
            String s = services.toString(StandardCharsets.UTF_8);
            services.reset();
            return s;
        }
    }
}
