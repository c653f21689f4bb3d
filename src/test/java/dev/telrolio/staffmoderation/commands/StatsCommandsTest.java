package dev.telrolio.staffmoderation.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** /kills, /playerinfo and /baltop as a player runs them, with recorded deaths and Vault balances. */
class StatsCommandsTest {

    @TempDir Path dir;
    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void ownStatsShowKillsAndBalanceAndBaltopNeedsTheBot() {
        server.line("join Alice");
        server.line("join Bob");
        server.line("die Bob Alice");
        server.line("eco give Alice 1500");
        // Without a name a player gets their own numbers.
        assertTrue(server.line("as Alice kills").contains("Alice has 1 kills"));
        assertTrue(server.line("as Alice kills Nobody").contains("Player Nobody has never played on this server."));
        String info = server.line("as Alice playerinfo");
        assertTrue(info.contains("Death: 0") && info.contains("Kills: 1") && info.contains("Money: 1.5k$")
                && info.contains("Status: Online"), info);

        // /baltop posts to Discord only: without the bot the player is told so, and the cooldown holds.
        assertTrue(server.line("as Bob baltop").contains("The Discord bot isn't connected"));
        assertTrue(server.line("as Bob baltop").contains("Please wait 30s"));
    }
}
