package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrolio.staffmoderation.managers.BanManager;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** The commands the main class executes itself: banip, unban, unbanid, tempmute, unmute, freeze, unlink, serverrate. */
class ExecutorlessCommandsTest {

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

    @Test
    void banIpTakesAnOnlinePlayersAddress() {
        server.line("join Alice 10.0.0.5");
        server.line("banip Alice spam");
        assertTrue(plugin.getBanManager().isIpBanned("10.0.0.5"));
        // A name that is neither online nor an address bans nothing.
        assertTrue(server.line("banip Nobody").contains("Nobody is not online"));
    }

    @Test
    void unbanByNameAndById() {
        server.line("ban Bob griefing");
        server.line("ban Carl spam");
        server.line("unban Bob");
        assertFalse(plugin.getBanManager().isBanned("Bob"));
        assertTrue(server.line("unban Bob").contains("No player or ban found for Bob"));

        BanManager.BanEntry carl = plugin.getBanManager().getBan("Carl");
        assertTrue(server.line("unbanid 999").contains("No ban with ID #999"));
        server.line("unbanid #" + carl.getId());
        assertFalse(plugin.getBanManager().isBanned("Carl"));
    }

    @Test
    void tempMuteRefusesABadDurationAndKeepsAnExistingMute() {
        server.line("join Alice");
        assertTrue(server.line("tempmute Alice soon").contains("Invalid duration"));
        assertFalse(plugin.getMuteManager().isMuted("Alice"));

        server.line("mute Alice spam");
        assertTrue(server.line("tempmute Alice 1h other").contains("already muted"));
        assertTrue(plugin.getMuteManager().getMute("Alice").getExpiry() == -1L);
    }

    @Test
    void freezeThroughStaffModToggles() {
        server.line("join Mod");
        server.line("join Alice");
        server.line("perm Mod staffmod.freeze");
        server.line("as Mod sm freeze Alice");
        Player alice = Bukkit.getPlayerExact("Alice");
        assertTrue(plugin.getFreezeManager().isFrozen(alice));
        server.line("as Mod sm freeze Alice");
        assertFalse(plugin.getFreezeManager().isFrozen(alice));
        // Without the node the delegated command is refused.
        server.line("as Alice sm freeze Mod");
        assertFalse(plugin.getFreezeManager().isFrozen(Bukkit.getPlayerExact("Mod")));
    }

    @Test
    void unlinkSelfAndOthers() {
        server.line("join Alice");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        plugin.getDatabaseManager().saveAccountLink("4242", alice.toString());
        // Links are read when the plug-in starts.
        server.stop();
        server = StandInServer.start(dir);
        plugin = (StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration");
        assertTrue(plugin.getLinkManager().isLinked(alice));

        server.line("join Alice");
        server.line("join Bob");
        assertTrue(server.line("as Bob unlink Alice").contains("permission"));
        assertTrue(server.line("as Alice unlink").contains("has been unlinked"));
        assertFalse(plugin.getLinkManager().isLinked(alice));
        assertTrue(server.line("unlink Alice").contains("Alice is not linked"));
    }

    @Test
    void serverRateOpensTheRatingScreen() {
        server.line("join Alice");
        assertTrue(server.line("as Alice serverrate").contains("Rate the Server"));
    }
}
