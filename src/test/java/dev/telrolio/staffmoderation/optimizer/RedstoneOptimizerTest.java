/*
 * Writes an optimizer file with both limiters capped at two, starts the server, and fires events
 * at Alice's position. It then checks what is throttled or cancelled and what /sm optimizer stats
 * reports. Turning the optimizer off lets the same three redstone events through untouched.
 */
package dev.telrolio.staffmoderation.optimizer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** The optimizer's caps on world events at a player's feet, and /sm optimizer. */
class RedstoneOptimizerTest {

    @Test
    void capsCancelTheEventsPastThemUntilTheOptimizerIsOff(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("plugins/StaffModeration/optimizer/redstone.yml");
        Files.createDirectories(file.getParent());
        // The file exists before the server starts, so the plug-in loads these caps when it boots.
        Files.writeString(file, "redstone-limiter:\n  enabled: true\n  max-events-per-block: 2\n"
                + "hopper-limiter:\n  enabled: true\n  max-hoppers-per-chunk: 2\n");
        StandInServer server = StandInServer.start(dir);
        try {
            server.line("join Alice");
            // Three events on one block against a cap of two leaves 3 - 2 = 1 throttled.
            assertTrue(server.line("fire redstone Alice 3").contains(": 1 throttled"));
            String stats = server.line("sm optimizer stats");
            assertTrue(stats.contains("Optimizer: Enabled") && stats.contains("Redstone Throttled: 1")
                    && stats.contains("Top Redstone Chunk: world:0:0 (3 events)"), stats);

            // A hopper broken before any was counted leaves the cap of two as it was.
            server.line("fire hopper Alice");
            server.line("fire break Alice");
            String placed = server.line("fire place Alice 3");
            // Three placements against a cap of two with nothing counted yet cancel only the
            // third.
            assertTrue(placed.contains(": 1 cancelled") && placed.contains("reached the hopper cap (2)"), placed);

            server.line("sm optimizer off");
            assertTrue(server.line("sm optimizer stats").contains("Optimizer: Disabled"));
            assertTrue(server.line("fire redstone Alice 3").contains(": 0 throttled"));
        } finally {
            server.stop();
        }
    }
}
