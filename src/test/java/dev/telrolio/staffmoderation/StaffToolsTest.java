/*
 * Runs the staff tools through the server's command line as players and the console would, with
 * Mod opped and Alice an ordinary player in every test. Each test sends commands and asserts on
 * the messages echoed to each recipient, marked by prefixes such as [to Name], [broadcast],
 * [console] and [login refused Name]. A recipient missing from the output counts as not having
 * received the message. The server and data folder are recreated per test, so screenshare bans and
 * maintenance never carry over.
 */
package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** Staff chat, screenshare, maintenance, spawn stashes and the announce/chatcode/help/reload commands. */
class StaffToolsTest {

    @TempDir Path dir;
    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        server.line("join Mod");
        server.line("join Alice");
        server.line("op Mod");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void staffChatReachesStaffOnly() {
        // Helper gets staffmod.admin without op, so that node alone must be enough to receive
        // staff chat.
        server.line("join Helper");
        server.line("perm Helper staffmod.admin");
        String out = server.line("as Mod sm chat hello staff");
        assertTrue(out.contains("[to Mod] [StaffChat] Mod » hello staff")
                && out.contains("[to Helper] [StaffChat] Mod » hello staff"), out);
        assertFalse(out.contains("[to Alice]"), out);
        // Alice lacks staff rights, so she gets the permission message and nothing reaches staff
        // chat.
        String refused = server.line("as Alice sm chat hi");
        assertTrue(refused.contains("[to Alice] ✖ You don't have permission") && !refused.contains("StaffChat"), refused);

        // With no text the toggle turns on, and plain chat then goes to staff only.
        assertTrue(server.line("as Mod sm chat").contains("[to Mod] ❖ Staff chat enabled."));
        // With the toggle on, Mod's plain chat is sent as staff chat: Helper receives it, it is
        // not broadcast as public chat, and Alice never sees it.
        String chat = server.line("chat Mod secret");
        assertTrue(chat.contains("[to Helper] [StaffChat] Mod » secret") && !chat.contains("[chat]")
                && !chat.contains("[to Alice]"), chat);
    }

    @Test
    void screensharedPlayerCannotRunCommandsAndIsBannedForQuitting() {
        String started = server.line("as Mod sm ss Alice");
        assertTrue(started.contains("[to Alice]   You are being screenshared by a staff member.")
                && started.contains("[to Mod]   [SS] Mod started SS on Alice"), started);
        // serverrate is one of the commands the main class handles, and during screenshare it is
        // blocked before its own output appears.
        String blocked = server.line("as Alice serverrate");
        assertTrue(blocked.contains("[to Alice] SS » Commands are disabled during screenshare.")
                && !blocked.contains("Rate the Server"), blocked);

        // Quitting while screenshared triggers the auto-ban, and the staff alert appears in the
        // output of the following wait.
        server.line("quit Alice");
        String alert = server.line("wait 1");
        assertTrue(alert.contains("[to Mod] [SS] Alice disconnected during screenshare. Auto-banned for 3 days."), alert);
        // The rejoin is refused with the dodge reason, so the ban has taken effect.
        String refused = server.line("join Alice");
        assertTrue(refused.contains("[login refused Alice]")
                && refused.contains("Reason: Dodge SS — Logged out during screenshare"), refused);
    }

    @Test
    void maintenanceRefusesLoginsUntilStopped() {
        // A quoted reason of several words, as the usage example shows.
        assertTrue(server.line("as Mod maintenance \"Big upgrade\" 1h High").contains("[to Mod] ✔ Maintenance started!"));
        // Carl is no operator, so his login is refused with both the fixed message and the given
        // reason.
        String refused = server.line("join Carl");
        assertTrue(refused.contains("[login refused Carl] Server is currently under maintenance.")
                && refused.contains("[login refused Carl] Big upgrade"), refused);
        // Operators still get in.
        server.line("op Dan");
        assertTrue(server.line("join Dan").contains("[broadcast] Dan joined the game"));

        // Once maintenance is stopped, Carl's login goes through.
        assertTrue(server.line("as Mod maintenancestop").contains("[to Mod] ✔ Maintenance stopped."));
        assertTrue(server.line("join Carl").contains("[broadcast] Carl joined the game"));
    }

    @Test
    void spawnStashSetThenListedThenRemoved() {
        // Mod is moved to whole coordinates so the saved location reads back as world 10,70,-5.
        server.line("move Mod 10 70 -5");
        assertTrue(server.line("as Mod spawnstash set base").contains("Stash location base saved at world 10,70,-5."));
        assertTrue(server.line("as Mod spawnstash list").contains("[to Mod]   » base — world 10,70,-5"));
        assertTrue(server.line("as Mod spawnstash remove base").contains("[to Mod] [SpawnStash] Location base removed."));
        // After removal the list shows the empty message and no longer names base.
        String list = server.line("as Mod spawnstash list");
        assertTrue(list.contains("No stash locations saved yet.") && !list.contains("base"), list);
    }

    @Test
    void announceChatCodeStaffHelpAndReloadPrintTheirText() throws IOException {
        String announce = server.line("as Mod announce Restart at five");
        assertTrue(announce.contains("[broadcast] » ANNOUNCEMENT «") && announce.contains("[broadcast] Restart at five"), announce);
        // Alice lacks the permission, so no announcement is broadcast.
        assertFalse(server.line("as Alice announce hi").contains("ANNOUNCEMENT"));

        // From the console, chatcode with forceevent forces the event and with no argument prints
        // its usage, while a player without permission is refused.
        assertTrue(server.line("chatcode forceevent").contains("[console] ✔ Chat Code event forced."));
        assertTrue(server.line("chatcode").contains("[console] ❖ Usage: /chatcode forceevent"));
        assertTrue(server.line("as Alice chatcode forceevent").contains("[to Alice] ✖ No permission."));

        String help = server.line("staffhelp");
        assertTrue(help.contains("[console]           StaffModeration Help")
                && help.contains("[console]   » /staffhelp bot-setup - How to set up the Discord bot"), help);

        // A reload reads an edited messages.yml.
        Path messages = dir.resolve("plugins/StaffModeration/messages.yml");
        // The default no-permission text is replaced in the file itself. Alice's later refusal
        // must then read "Staff only.", which shows that the reload reread the file.
        Files.writeString(messages, Files.readString(messages).replace("You don't have permission to do that.", "Staff only."));
        assertTrue(server.line("staffmodreload").contains("[console] Successfully reloaded in"));
        assertTrue(server.line("as Alice staffmodreload").contains("[to Alice] ✖ Staff only."));
    }
}
