/*
 * Runs the plug-in on a StandInServer driven by text lines and checks three guards through the
 * messages Mod receives. The guards cover a second account joining from a known address, an
 * operator missing from the anti-op whitelist, and a chat line with an invite link. Before each
 * test Mod joins and gets staffmod.admin, so the alerts show up as "[to Mod]" lines in the text
 * server.line returns.
 */
package dev.telrolio.staffmoderation.managers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** Anti-alts, anti-OP and anti-advertise with the shipped cores/ files, as staff online see them. */
class ProtectionGuardsTest {

    /**
     * JUnit gives each test a new folder, so plug-in files edited by one test never reach another.
     */
    @TempDir Path dir;
    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        server.line("join Mod 10.0.0.1");
        server.line("perm Mod staffmod.admin");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void aSecondAccountOnOneAddressIsFlagged() {
        assertFalse(server.line("join Alice 10.0.0.5").contains("ANTI-ALTS"));
        // Alice is offline when Alt joins, so the match rests on the address recorded for her, not
        // on a player still online.
        server.line("quit Alice");
        assertTrue(server.line("join Alt 10.0.0.5").contains("[to Mod] ⚠ ANTI-ALTS » Alt shares an IP with: Alice"));
        // Flagging does not keep Alt from joining.
        assertNotNull(Bukkit.getPlayerExact("Alt"));
        assertFalse(server.line("join Carl 10.0.0.7").contains("ANTI-ALTS"));
    }

    @Test
    void anOpOffTheListLosesOpAndIsBanned() throws IOException {
        Path file = dir.resolve("plugins/StaffModeration/cores/anti-op.yml");
        // The whitelist holds lower-case owner, yet Owner keeps OP below, so names match
        // regardless of case; the reload applies the edit before anyone joins.
        Files.writeString(file, Files.readString(file).replace("whitelist: []", "whitelist: [owner]"));
        server.line("staffmodreload");
        server.line("op Owner");
        server.line("op Mallory");
        server.line("join Owner");
        server.line("join Mallory");
        // Ops are checked a second after they join.
        String out = server.line("wait 20");
        assertTrue(out.contains("[to Mod] ⛔ ANTI-OP » Mallory had unauthorized OP status and was auto-banned.")
                && out.contains("[kick Mallory]") && out.contains("Reason: Unauthorized OP Access (UOA)"), out);
        assertFalse(Bukkit.getOfflinePlayer("Mallory").isOp());
        assertTrue(Bukkit.getPlayerExact("Owner").isOp());
        // Mallory's next login is refused, so the ban outlasts the kick.
        assertTrue(server.line("join Mallory").contains("[login refused Mallory]"));
    }

    @Test
    void anAdvertisingMessageIsBlockedAndMutes() {
        server.line("join Bob");
        assertTrue(server.line("chat Bob see the discord rules").contains("<Bob> see the discord rules"));
        String out = server.line("chat Bob join discord.gg/abc");
        assertTrue(out.contains("[to Bob] ✖ Your message was blocked and you were muted for advertising.")
                && !out.contains("<Bob>") && out.contains("[to Mod] ⚠ ANTI-ADVERTISE » Bob was auto-muted for 10m"), out);
        assertTrue(server.line("mutelist").contains("Bob | Advertising | 10m | by AntiAdvertise"));
    }
}
