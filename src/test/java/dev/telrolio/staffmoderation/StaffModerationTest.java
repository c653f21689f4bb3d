/*
 * Boots the plug-in on a fresh server in a temporary folder for each test, then checks what
 * start-up leaves behind and how it is wired. It verifies the data files written on first enable,
 * and that each command in plugin.yml has the right executor and tab completer. It also checks
 * that deaths, kills and playtime are recorded, that vanish hides staff from players who join
 * later, and that a coinflip database repair keeps open bets intact.
 */
package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import dev.telrolio.staffmoderation.managers.CoinflipDatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** The plug-in's start on the stand-in server: files, wiring, and the stats and vanish hooks. */
class StaffModerationTest {

    /** Commands handled by the main class itself. */
    private static final Set<String> OWN = Set.of(
            "banip", "unban", "unbanid", "tempmute", "unmute", "freeze", "unlink", "serverrate");

    @TempDir Path dir;
    private StandInServer server;
    private StaffModeration plugin;
    private String boot;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        // The output captured right after start is the boot log, used as the failure message and
        // searched for SEVERE.
        boot = server.output();
        plugin = (StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void enablesOnAFreshDataFolderAndWritesItsFiles() {
        assertTrue(plugin.isEnabled(), boot);
        assertFalse(boot.contains("SEVERE"), boot);
        // Every listed file must exist under the plug-in's data folder after the first enable, the
        // storage database included.
        Path data = dir.resolve("plugins/StaffModeration");
        for (String file : List.of("config.yml", "messages.yml", "discord.yml", "gui.yml", "optimizer/redstone.yml",
                "cores/premium.yml", "cores/anti-alts.yml", "cores/anti-vpn.yml", "cores/anti-op.yml",
                "cores/anti-advertise.yml", "cores/coinflip.yml", "storage.db")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
    }

    @Test
    void everyCommandReachesItsHandler() {
        // Commands are read from the plug-in description, so a command added to plugin.yml is
        // checked without changing the test. The main class must execute precisely the commands in
        // OWN, and every other command must use one object as both executor and tab completer.
        for (String name : plugin.getDescription().getCommands().keySet()) {
            PluginCommand command = plugin.getCommand(name);
            if (OWN.contains(name)) {
                assertSame(plugin, command.getExecutor(), name);
            } else {
                assertNotSame(plugin, command.getExecutor(), name);
                assertSame(command.getExecutor(), command.getTabCompleter(), name);
            }
        }
        // Completion comes from the command's class, also when /sm delegates to it.
        assertTrue(server.line("tab console gamemode cr").contains("creative"));
        assertTrue(server.line("tab console sm gamemode cr").contains("creative"));
    }

    @Test
    void deathCountsForTheVictimAndTheKiller() {
        server.line("join Alice");
        server.line("join Bob");
        // This death has Bob as killer, while the plain second death counts for Alice alone,
        // giving her 2 deaths and Bob 1 kill.
        server.line("die Alice Bob");
        server.line("die Alice");
        assertTrue(server.line("death Alice").contains("Alice has 2 deaths"));
        assertTrue(server.line("kills Bob").contains("Bob has 1 kills"));
        assertTrue(server.line("playerinfo Alice").contains("Death: 2"));
    }

    @Test
    void quitAddsTheSessionToPlaytime() throws InterruptedException {
        server.line("join Alice");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        // Playtime is counted in whole seconds of the session.
        Thread.sleep(1100);
        // Quitting after just over a second must add at least one whole second to Alice's stored
        // playtime.
        server.line("quit Alice");
        assertTrue(plugin.getDatabaseManager().getPlayerStatRow(alice).playtimeSeconds >= 1);
    }

    @Test
    void aPlayerWhoJoinsDoesNotSeeVanishedStaffAndUnvanishingEndsTheirFlight() {
        server.line("join Mod");
        // Mod is granted only the vanish node, not op, so the command must work on that node
        // alone.
        server.line("perm Mod staffmod.vanish");
        server.line("as Mod vanish");
        // Alice joins after Mod vanished, so the hiding must also be applied when a player joins.
        server.line("join Alice");
        Player mod = Bukkit.getPlayerExact("Mod");
        assertFalse(Bukkit.getPlayerExact("Alice").canSee(mod));
        // The second /vanish toggles back, making Mod visible again and removing his flight.
        server.line("as Mod vanish");
        assertTrue(Bukkit.getPlayerExact("Alice").canSee(mod));
        assertFalse(mod.getAllowFlight());
    }

    @Test
    void aCoinflipRepairKeepsTheOpenBetsWithTheirDiscordAndChannelIds() {
        CoinflipDatabaseManager db = plugin.getCoinflipManager().getDatabase();
        // The bet is stored with a short id, a random UUID, a name, a Discord id, an amount of
        // 5000 and a channel id. After the repair, both id strings must come back unchanged.
        db.insertOpenBet("abc1234", UUID.randomUUID(), "Alice", "1240000000000000004", 5000, "1250000000000000009");
        assertTrue(db.attemptRepair());
        List<CoinflipDatabaseManager.OpenBet> bets = db.loadOpenBets();
        assertEquals(1, bets.size());
        assertEquals("1240000000000000004", bets.get(0).creatorDiscordId);
        assertEquals("1250000000000000009", bets.get(0).channelId);
    }
}
