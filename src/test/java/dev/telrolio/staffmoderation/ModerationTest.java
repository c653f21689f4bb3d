package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** Bans, kicks, mutes and freezes as the console and players run them on the stand-in server. */
class ModerationTest {

    @TempDir Path dir;
    private StandInServer server;
    private StaffModeration plugin;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        plugin = (StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void restart() {
        server.stop();
        server = StandInServer.start(dir);
        plugin = (StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration");
    }

    @Test
    void banKicksTheOnlinePlayerAndRefusesTheirNextLogin() {
        server.line("join Alice");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        String kicked = server.line("ban Alice griefing");
        assertTrue(kicked.contains("[kick Alice]") && kicked.contains("griefing"), kicked);
        assertNull(Bukkit.getPlayerExact("Alice"));
        assertEquals(1, plugin.getDatabaseManager().getPunishmentCounts(alice).bans);

        String refused = server.line("join Alice");
        assertTrue(refused.contains("[login refused Alice]") && refused.contains("BANNED FROM NETWORK")
                && refused.contains("Reason: griefing") && refused.contains("Action by: CONSOLE"), refused);
        assertNull(Bukkit.getPlayerExact("Alice"));
        assertTrue(server.line("ban Alice again").contains("already banned"));
    }

    @Test
    void tempBanShowsItsTimeAndEnds() throws InterruptedException {
        assertTrue(server.line("tempban Bob 1s x").contains("banned for 1s"));
        assertTrue(server.line("banlist").contains("Bob | x | 1s"));
        assertTrue(server.line("join Bob").contains("[login refused Bob]"));

        Thread.sleep(1100);
        assertTrue(server.line("banlist").contains("No active bans"));
        assertFalse(server.line("join Bob").contains("refused"));
        assertNotNull(Bukkit.getPlayerExact("Bob"));
    }

    @Test
    void ipBanKicksAndRefusesThatAddressOnly() {
        server.line("join Eve 10.0.0.9");
        server.line("join Ann 10.0.0.10");
        assertTrue(server.line("banip 10.0.0.9 vpn").contains("[kick Eve]"));
        assertNotNull(Bukkit.getPlayerExact("Ann"));

        String refused = server.line("join Zed 10.0.0.9");
        assertTrue(refused.contains("[login refused Zed]") && refused.contains("vpn"), refused);
        assertTrue(server.line("unbanip 10.0.0.9").contains("has been unbanned"));
        assertTrue(server.line("unbanip 10.0.0.9").contains("is not banned"));
        server.line("join Zed 10.0.0.9");
        assertNotNull(Bukkit.getPlayerExact("Zed"));

        // The id on the ban screen lifts the IP ban too.
        String screen = server.line("banip 10.0.0.9 again");
        String id = screen.replaceAll("(?s).*Ban ID: #(\\d+).*", "$1");
        assertTrue(server.line("unbanid " + id).contains("has been removed"), screen);
        assertFalse(plugin.getBanManager().isIpBanned("10.0.0.9"));
    }

    @Test
    void kickShowsTheKickScreenAndCountsIt() {
        server.line("join Mod");
        server.line("join Alice");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        server.line("perm Mod staffmod.kick");
        String out = server.line("as Mod kick Alice spamming chat");
        assertTrue(out.contains("[kick Alice] Kicked from the Server") && out.contains("Reason: spamming chat"), out);
        assertTrue(out.contains("Successfully kicked Alice"), out);
        assertNull(Bukkit.getPlayerExact("Alice"));
        assertEquals(1, plugin.getDatabaseManager().getPunishmentCounts(alice).kicks);
        // Without the node nothing happens.
        server.line("join Alice");
        server.line("as Alice kick Mod");
        assertNotNull(Bukkit.getPlayerExact("Mod"));
    }

    @Test
    void muteTempMuteAndUnmuteInChat() throws InterruptedException {
        server.line("join Carl");
        server.line("mute Carl spam");
        String blocked = server.line("chat Carl hello");
        assertTrue(blocked.contains("You are muted") && !blocked.contains("<Carl> hello"), blocked);
        server.line("unmute Carl");
        assertTrue(server.line("chat Carl hello").contains("<Carl> hello"));

        server.line("tempmute Carl 1s loud");
        assertFalse(server.line("chat Carl hi").contains("<Carl> hi"));
        Thread.sleep(1100);
        assertTrue(server.line("chat Carl hi").contains("<Carl> hi"));
    }

    @Test
    void frozenPlayerCannotMove() {
        server.line("join Carl");
        server.line("freeze Carl");
        assertTrue(server.line("move Carl 5 70 5").contains("stopped at"));
        assertEquals(0.5, Bukkit.getPlayerExact("Carl").getLocation().getX());
        server.line("freeze Carl");
        assertTrue(server.line("move Carl 5 70 5").contains("now at world 5.0,70.0,5.0"));
    }

    @Test
    void bansMutesAndFreezesSurviveARestart() {
        server.line("join Carl");
        server.line("freeze Carl");
        server.line("mute Carl spam");
        server.line("tempban Dan 2h x");
        server.line("banip 10.0.0.7 alt");
        restart();

        assertTrue(server.line("join Dan").contains("[login refused Dan]"));
        assertTrue(server.line("join Hal 10.0.0.7").contains("[login refused Hal]"));
        server.line("join Carl");
        assertFalse(server.line("chat Carl hi").contains("<Carl> hi"));
        assertTrue(server.line("move Carl 5 70 5").contains("stopped at"));
    }

    @Test
    void freezeChatSilencesPlayersUntilToggledBack() {
        server.line("join Carl");
        assertTrue(server.line("freezechat").contains("Chat has been MUTED by CONSOLE"));
        String out = server.line("chat Carl hi");
        assertTrue(out.contains("Chat is currently frozen") && !out.contains("<Carl> hi"), out);
        assertTrue(server.line("freezechat").contains("Chat has been UNMUTED"));
        assertTrue(server.line("chat Carl hi").contains("<Carl> hi"));
    }
}
