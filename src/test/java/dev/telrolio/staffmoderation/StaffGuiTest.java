/*
 * Drives the plug-in's staff screens by typing commands and slot clicks into a fresh server for
 * each test, then checks the plug-in's managers and the players' state. Each test opens a screen
 * with a command and reads the rendered slots from the returned output. It then clicks by slot
 * number and asserts the effect: a ban and kick, a resolved report, a tier test, inventory edits
 * written back, or staff mode. The server and its data folder are rebuilt around every test, so
 * bans, reports and queues never carry over.
 */
package dev.telrolio.staffmoderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** The staff screens, clicked through as GUIListener routes them, on the stand-in server. */
class StaffGuiTest {

    @TempDir Path dir;
    private StandInServer server;
    private StaffModeration plugin;
    private Player mod;
    private Player alice;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir);
        // The plug-in is fetched by its registered name so the tests can query its ban, report,
        // tier, invsee and vanish managers directly.
        plugin = (StaffModeration) Bukkit.getPluginManager().getPlugin("StaffModeration");
        // Each join carries its own address, and only Mod is opped so that he alone reaches the
        // staff screens.
        server.line("join Mod 10.0.0.1");
        server.line("join Alice 10.0.0.2");
        server.line("op Mod");
        mod = Bukkit.getPlayer("Mod");
        alice = Bukkit.getPlayer("Alice");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void headInThePlayerListOpensManageWhereBanBansAndKicks() {
        String list = server.line("as Mod sm");
        // Heads are sorted by name, so Alice's is the first.
        assertTrue(list.contains("0: PLAYER_HEAD \"Alice\" (head of Alice)"), list);

        String manage = server.line("click Mod 0");
        assertTrue(manage.contains("opened \"ᴍᴀɴᴀɢᴇ » Alice\" (54 slots)"), manage);

        // The click lands on the manage screen Mod just opened, and the assertions below require
        // it to ban Alice and take her offline.
        server.line("click Mod 10");
        assertTrue(plugin.getBanManager().isBanned("Alice"));
        assertFalse(alice.isOnline());
    }

    @Test
    void reportFromTheListIsResolvedAndRemoved() {
        server.line("as Alice report Mod spamming chat");
        String list = server.line("as Mod reports");
        assertTrue(list.contains("0: PAPER \"#1 » Mod\""), list);

        String manage = server.line("click Mod 0");
        assertTrue(manage.contains("opened \"ʀᴇᴘᴏʀᴛ #1\""), manage);

        // Resolving deletes the report, so the count drops from one to zero.
        String resolved = server.line("click Mod 13");
        assertTrue(resolved.contains("SOLVED"), resolved);
        assertEquals(0, plugin.getReportManager().getReportCount());
    }

    @Test
    void aReportFiledRightAfterAReloadKeepsTheStoredOnes() {
        server.line("as Alice report Mod spamming chat");
        // A report is added right after a reload, and both the in-memory count and the database
        // must then hold the earlier report plus this one, two in all.
        plugin.getReportManager().reload();
        plugin.getReportManager().addReport("Mod", "Alice", "griefing");
        // The wait comes before the database read so that a deferred save is included in it.
        server.line("wait 1");
        assertEquals(2, plugin.getReportManager().getReportCount());
        assertEquals(2, plugin.getDatabaseManager().loadAllReports().size());
    }

    @Test
    void queuedPlayerPickedFromTheTierQueueIsTestedAndGetsATierOnDeath() {
        String confirm = server.line("as Alice tiertest queue");
        assertTrue(confirm.contains("opened \"ᴊᴏɪɴ ᴛʜᴇ ᴛɪᴇʀ ǫᴜᴇᴜᴇ?\""), confirm);
        // Alice confirms on the prompt and must then be in the tier queue.
        server.line("click Alice 11");
        assertTrue(plugin.getTierManager().isInQueue(alice));

        String queue = server.line("as Mod tiertest");
        assertTrue(queue.contains("opened \"ᴛɪᴇʀ ǫᴜᴇᴜᴇ\""), queue);
        // Picking the first queued head starts Mod's test and takes Alice off the queue.
        server.line("click Mod 0");
        assertTrue(plugin.getTierManager().isTesting(mod));
        assertFalse(plugin.getTierManager().isInQueue(alice));

        // Alice's death ends the test, and five ticks pass before the output is searched for the
        // result screen.
        server.line("die Alice");
        server.ticks(5);
        assertTrue(server.output().contains("opened \"ᴛɪᴇʀ ʀᴇsᴜʟᴛ » Alice\""));
        // The choice made on the result screen must be stored as Alice's tier.
        server.line("click Mod 22");
        assertEquals("HT1", plugin.getTierManager().getTier(alice.getUniqueId()));
    }

    @Test
    void invseeShowsTheInventoryAndWritesEditsBack() {
        // In a player inventory, slot 0 is the first hotbar slot and 39 the helmet slot.
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        alice.getInventory().setItem(39, new ItemStack(Material.IRON_INGOT));

        String view = server.line("as Mod invsee Alice");
        assertTrue(view.contains("opened \"ɪɴᴠsᴇᴇ » Alice\" (54 slots)"), view);
        // Hotbar slot 0 sits at 36, the helmet at 1.
        assertTrue(view.contains("36: DIAMOND x5"), view);
        assertTrue(view.contains("1: IRON_INGOT"), view);

        // What Alice picks up meanwhile is hers: only the slots staff changed are written back.
        server.line("give Alice COBBLESTONE");
        // The edits go straight into the top inventory of Mod's open view: slot 36, Alice's hotbar
        // slot 0, is cleared, and slot 10 is filled. Closing the view then writes them back.
        Inventory top = mod.getOpenInventory().getTopInventory();
        top.setItem(36, null);
        top.setItem(10, new ItemStack(Material.EMERALD, 3));
        server.line("close Mod");

        assertNull(alice.getInventory().getItem(0));
        assertEquals(Material.EMERALD, alice.getInventory().getItem(10).getType());
        assertEquals(Material.IRON_INGOT, alice.getInventory().getItem(39).getType());
        // The cobblestone given while the view was open must survive in Alice's slot 1, because
        // staff never touched that slot.
        assertEquals(Material.COBBLESTONE, alice.getInventory().getItem(1).getType());
        // Closing the view also clears Mod's invsee target.
        assertNull(plugin.getInvSeeManager().getTarget(mod));
    }

    @Test
    void staffModeButtonVanishesAndTheCommandRestores() {
        // God mode is on before staff mode starts, and the last assertion checks that leaving
        // staff mode leaves it on.
        server.line("godmode Mod on");
        server.line("as Mod sm");
        // The click on the staff-mode button must vanish Mod, let him fly and hide him from Alice.
        server.line("click Mod 51");
        assertTrue(plugin.getVanishManager().isVanished(mod));
        assertTrue(mod.getAllowFlight());
        assertFalse(alice.canSee(mod));

        String off = server.line("as Mod staffmode toggle");
        assertTrue(off.contains("Staff mode OFF"), off);
        assertFalse(plugin.getVanishManager().isVanished(mod));
        assertFalse(mod.getAllowFlight());
        assertTrue(alice.canSee(mod));
        assertTrue(mod.isInvulnerable());
    }
}
