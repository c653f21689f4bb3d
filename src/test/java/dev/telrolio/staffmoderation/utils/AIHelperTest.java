/*
 * Checks the static parsers that take [ACTION:...] and [MEMORY:...] tags from an AI reply and the
 * methods that strip them. It also checks the private sanitizeReply, reached through reflection on
 * the live plug-in, whose reply length limit is read from the Discord config. An action tag needs
 * four fields split on |, and only the first tag in a reply is used.
 */
package dev.telrolio.staffmoderation.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telrolio.staffmoderation.StaffModeration;
import java.lang.reflect.Method;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** What the bot takes from an AI reply: the action to run, the note to remember, and the text it shows. */
class AIHelperTest {

    @Test
    void theFirstActionTagIsRunAndEveryTagIsHidden() {
        String reply = "Done.\n[ACTION:TempBan| Alice | griefing spawn |7d] [ACTION:kick|Bob|spam|-]";
        AIHelper.ActionRequest action = AIHelper.parseAction(reply);
        // " TempBan" becomes "tempban" and " Alice " loses its spaces, so fields are trimmed and
        // the action lower-cased; the kick tag after it is ignored.
        assertEquals(new AIHelper.ActionRequest("tempban", "Alice", "griefing spawn", "7d"), action);
        // Both tags go, along with the newline and spaces around them, leaving just "Done.".
        assertEquals("Done.", AIHelper.stripAction(reply));
        assertNull(AIHelper.parseAction("No action here."));
        // A tag with fewer than four fields is no action.
        assertNull(AIHelper.parseAction("[ACTION:ban|Alice]"));
    }

    @Test
    void aMemoryNoteIsKeptOnlyWhenItSaysSomething() {
        // The note is trimmed and only the first MEMORY tag is read.
        assertEquals("likes PvP", AIHelper.parseMemoryNote("Noted [MEMORY:  likes PvP ] [MEMORY:other]"));
        // A note of nothing but blanks counts as no note.
        assertNull(AIHelper.parseMemoryNote("Noted [MEMORY:   ]"));
        assertEquals("Noted", AIHelper.stripMemory("Noted [MEMORY:likes PvP]"));
    }

    @Test
    void longRepliesAreCutButKeepTheirActionTag(@TempDir Path dir) throws ReflectiveOperationException {
        StandInServer server = StandInServer.start(dir);
        try {
            StaffModeration plugin = (StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration");
            // Setting the limit to 60 on the live config makes the 227-character reply overflow
            // it.
            plugin.getDiscordManager().getDiscordConfig().set("ai.max-reply-length", 60);
            Method sanitize = AIHelper.class.getDeclaredMethod("sanitizeReply", String.class);
            sanitize.setAccessible(true);

            String tag = "[ACTION:mute|Bob|spam|10m]";
            // The input is 200 x's, a space and the 26-character tag, so the text is cut and the
            // tag re-attached after an ellipsis and newline.
            String cut = (String) sanitize.invoke(plugin.getAiHelper(), "x".repeat(200) + " " + tag);
            assertTrue(cut.endsWith("…\n" + tag), cut);
            assertTrue(cut.length() <= 61, cut);
            // The tag survives the cut intact, so the action can still be parsed from the
            // shortened reply.
            assertEquals(new AIHelper.ActionRequest("mute", "Bob", "spam", "10m"), AIHelper.parseAction(cut));

            // A reply about another server that never names this one is dropped.
            assertNull(sanitize.invoke(plugin.getAiHelper(), "Try Hypixel instead."));
            // Naming Lunaveil keeps the reply word for word.
            assertEquals("Hypixel is bigger than Lunaveil.", sanitize.invoke(plugin.getAiHelper(), "Hypixel is bigger than Lunaveil."));
        } finally {
            server.stop();
        }
    }
}
