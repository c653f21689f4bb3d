/*
 * Starts a server once to lay down the shipped files, edits the user's copy, and starts again to
 * see how the updater merges the two. The first test deletes three keys and one nested section
 * from discord.yml and changes one value. The restart must re-add those keys inside their own
 * sections, log each one and keep the edited value, and a third start must find nothing to add.
 * The second test checks that a key with no value and a section emptied of entries count as
 * present.
 */
package dev.telrolio.staffmoderation.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** The merge of the shipped files into the user's copies when the plug-in starts. */
class ConfigUpdaterTest {

    @Test
    void missingKeysGoInsideTheirSectionsOnceAndValuesAreKept(@TempDir Path dir) throws Exception {
        // This first start and stop only writes the shipped files into dir so the test can edit
        // them.
        StandInServer.start(dir).stop();
        Path file = dir.resolve("plugins/StaffModeration/discord.yml");
        // The user set the win message and dropped a nested block and a key of another section.
        Files.writeString(file, Files.readString(file)
                .replace("  win-message: \"&#b434eb&l[Event] &7Your reward is &f%reward%&7. Claimed via Discord Chat Code!\"",
                        "  win-message: \"You won %reward%\"")
                .replace("  reward-commands:\n    key: []\n    money: []\n", "")
                .replace("  timeout-seconds: 15\n", ""));

        StandInServer server = StandInServer.start(dir);
        String boot = server.output();
        server.stop();
        assertTrue(boot.contains("Added 'chat-code.reward-commands.key' to discord.yml")
                && boot.contains("Synced discord.yml (3 key(s) added)."), boot);
        server = StandInServer.start(dir);
        boot = server.output();
        server.stop();
        // With every key back, the next start logs nothing from the updater.
        assertFalse(boot.contains("[ConfigUpdater]"), boot);

        String text = Files.readString(file);
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString(text);
        assertEquals("You won %reward%", yml.getString("chat-code.win-message"));
        assertTrue(yml.isList("chat-code.reward-commands.key") && yml.isList("chat-code.reward-commands.money"), text);
        assertEquals(15, yml.getInt("ai.timeout-seconds"));
        // First and last "reward-commands:" fall at one index, so the section was filled in place
        // rather than appended a second time.
        assertEquals(text.indexOf("reward-commands:"), text.lastIndexOf("reward-commands:"), text);
    }

    @Test
    void keysTheUserLeftEmptyStayEmpty(@TempDir Path dir) throws Exception {
        StandInServer.start(dir).stop();
        Path file = dir.resolve("plugins/StaffModeration/config.yml");
        // A key with no value and a section with all its entries deleted.
        String edited = Files.readString(file).replace("discord-server: \"discord.gg/server\"", "discord-server:")
                .replace("ss-settings:\n  title: \"&#ff5555&lSS\"\n", "ss-settings:\n");
        Files.writeString(file, edited);

        StandInServer server = StandInServer.start(dir);
        String boot = server.output();
        server.stop();
        // The file must come back byte for byte; the boot log is shown when it does not.
        assertEquals(edited, Files.readString(file), boot);
    }
}
