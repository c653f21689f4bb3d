/*
 * Starts a server in a temporary folder before each test, with two joined players of whom only
 * Alice is an operator, and stops it afterwards. The single test sends /fly as each player and
 * checks allow-flight, so the command must reach its executor and be refused without permission.
 */
package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** A command a joined player types reaches the plug-in's executor through plugin.yml, permission included. */
class PlayerCommandTest {

    @TempDir
    Path dir;

    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        server.line("join Alice");
        server.line("join Bob");
        // Opping only Alice is what separates the two outcomes below, since Bob keeps default
        // permissions.
        server.line("op Alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void flyReachesItsExecutorOnlyForStaff() {
        String out = server.line("as Alice fly");
        assertTrue(out.contains("[to Alice]"), out);
        assertTrue(Bukkit.getPlayer("Alice").getAllowFlight());

        server.line("as Bob fly");
        assertFalse(Bukkit.getPlayer("Bob").getAllowFlight());
    }
}
