/*
 * Builds the staff inventory screens: a paged player list, a per-player manage screen, the report
 * list and report detail, the tier queue, the queue-join confirmation and tier assignment. Every
 * screen is a fresh inventory with items whose names and lore are colored through MessageManager;
 * gaps are filled with gray glass panes before the screen opens for the viewer. Nothing is kept
 * between calls. Clicks are handled in GUIListener, which depends on the titles, slot numbers and
 * player heads set here, and some button slots come from GuiManager rather than from this class.
 */
package dev.telrolio.staffmoderation.gui;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.GuiManager;
import dev.telrolio.staffmoderation.managers.ReportManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The staff screens. GUIListener tells them apart by title alone, so each title below is matched
 * there exactly or as a prefix, and the slots used here are the ones it routes.
 */
public class StaffGUI {

    /**
     * Only page one uses this title; pages two and up are built from the prefix below plus the
     * page number.
     */
    public static final String PLAYER_LIST_TITLE      = "§8sᴛᴀғғ ɢᴜɪ";
    // Later pages: GUIListener reads the page number as the digits right before "§8)".
    private static final String PAGE_TITLE_PREFIX     = "§8sᴛᴀғғ ɢᴜɪ (ᴘᴀɢᴇ ";
    /**
     * Followed by the managed player's name.
     */
    public static final String MANAGE_TITLE_PREFIX    = "§8ᴍᴀɴᴀɢᴇ » ";
    public static final String REPORT_LIST_TITLE      = "§8ʀᴇᴘᴏʀᴛs";
    // Followed by "#<report number>"; GUIListener takes everything after '#' as the number.
    public static final String REPORT_MANAGE_PREFIX  = "§8ʀᴇᴘᴏʀᴛ ";
    public static final String TIER_QUEUE_TITLE       = "§8ᴛɪᴇʀ ǫᴜᴇᴜᴇ";
    public static final String CONFIRM_QUEUE_TITLE    = "§8ᴊᴏɪɴ ᴛʜᴇ ᴛɪᴇʀ ǫᴜᴇᴜᴇ?";
    /**
     * Followed by the name of the player being assigned a tier.
     */
    public static final String TIER_RESULT_PREFIX     = "§8ᴛɪᴇʀ ʀᴇsᴜʟᴛ » ";
    // GUIListener takes the player name from after the last '»'.
    public static final String TEMP_BAN_TITLE_PREFIX  = "§8ᴛᴇᴍᴘʙᴀɴ » ";
    /**
     * Followed by the player's name, like the temp-ban title.
     */
    public static final String TEMP_MUTE_TITLE_PREFIX = "§8ᴛᴇᴍᴘᴍᴜᴛᴇ » ";

    /**
     * Also used by InvSeeGUI for its locked slots.
     */
    public static final Material FILLER_MAT = Material.GRAY_STAINED_GLASS_PANE;

    /**
     * Forty-five entries fill rows one to five (slots 0-44), which leaves the bottom row, 45-53,
     * for buttons. The report list and tier queue use the same cap.
     */
    private static final int HEADS_PER_PAGE = 45;
    /**
     * Slot 49 is the middle of the bottom row. On the tier-result screen the same slot holds Close
     * instead of Back.
     */
    private static final int BACK_SLOT = 49;
    // Same order and slots as GUIListener's tier-result routing.
    private static final String[] TIER_LIST = {"LT1", "LT2", "LT3", "LT4", "LT5", "HT1", "HT2", "HT3", "HT4", "HT5"};
    /**
     * Parallel to TIER_LIST: TIER_LIST[i] goes in TIER_RESULT_SLOTS[i]. Example: HT1 at index 5
     * sits in slot 22.
     */
    private static final int[] TIER_RESULT_SLOTS = {10, 12, 14, 16, 20, 22, 24, 28, 30, 32};

    /**
     * Only static methods, so no instances are made.
     */
    private StaffGUI() {}

    // ── Player list ─────────────────────────────────────────────────────────

    public static void open(StaffModeration plugin, Player player) {
        // Always opens page one.
        openPage(plugin, player, 1);
    }

    public static void openPage(StaffModeration plugin, Player player, int page) {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        // Ceiling division with a floor of one page. Example: 46 players give (46 + 44) / 45 = 2
        // pages, 45 players give 89 / 45 = 1, and 0 players give 0, raised to 1, so an empty
        // server still gets a page.
        int pages = Math.max(1, (online.size() + HEADS_PER_PAGE - 1) / HEADS_PER_PAGE);
        // A page button clicked past either end lands on the nearest real page.
        page = Math.max(1, Math.min(page, pages));

        // Example: page 3 gets the prefix, then "3", then "§8)".
        String title = page == 1 ? PLAYER_LIST_TITLE : PAGE_TITLE_PREFIX + page + "§8)";
        Inventory inv = Bukkit.createInventory(null, 54, title);

        // Example: on page 2 of 46 players, first is 45; the loop runs only for i = 45, and that
        // player's head goes in slot 0.
        int first = (page - 1) * HEADS_PER_PAGE;
        for (int i = first; i < Math.min(online.size(), first + HEADS_PER_PAGE); i++) {
            Player p = online.get(i);
            inv.setItem(i - first, buildHead(plugin, p, "&#34e8eb" + p.getName(),
                    Arrays.asList("&#55ff55Click to manage")));
        }

        GuiManager gm = plugin.getGuiManager();
        // Previous appears only after page one, and next only before the last page, so a single
        // page shows neither.
        if (page > 1) {
            setButton(inv, gm.getSlot("prev-page"), buildItem(plugin, Material.ARROW, "&#34e8eb« Previous page",
                    Arrays.asList("&7Page " + (page - 1) + " of " + pages)));
        }
        if (page < pages) {
            setButton(inv, gm.getSlot("next-page"), buildItem(plugin, Material.ARROW, "&#34e8ebNext page »",
                    Arrays.asList("&7Page " + (page + 1) + " of " + pages)));
        }
        // A tester sees Stop Testing with the current subject; anyone else sees Start Testing with
        // the queue length. Both buttons lead to the tier queue.
        if (plugin.getTierManager().isTesting(player)) {
            // The subject can be null, and it is then shown as "-".
            Player subject = plugin.getTierManager().getTestSubject(player);
            setButton(inv, gm.getSlot("stop-testing"), buildItem(plugin, Material.BARRIER, "&#ff5555Stop Testing",
                    Arrays.asList("&7Testing: &f" + (subject != null ? subject.getName() : "-"),
                            "&7Open the tier queue")));
        } else {
            setButton(inv, gm.getSlot("start-testing"), buildItem(plugin, Material.IRON_SWORD, "&#55ff55Start Testing",
                    Arrays.asList("&7Players waiting: &f" + plugin.getTierManager().getQueue().size(),
                            "&7Open the tier queue")));
        }
        setButton(inv, gm.getSlot("reports"), buildItem(plugin, Material.BOOK, "&#ffaa00Reports",
                Arrays.asList("&7Open reports: &f" + plugin.getReportManager().getReportCount())));
        boolean staffMode = plugin.getStaffModeManager().isInStaffMode(player);
        setButton(inv, gm.getSlot("staff-mode"), buildItem(plugin, Material.ENDER_EYE, "&#34e8ebStaff Mode",
                Arrays.asList("&7Now: " + (staffMode ? "&#55ff55ON" : "&#ff5555OFF"),
                        "&7Vanish and flight for staff work",
                        "&7Click to toggle")));

        // Only the bottom row is filled, so head slots left unused on a short page stay empty.
        fillEmpty(inv, 45, 54);
        player.openInventory(inv);
    }

    // ── Manage one player ───────────────────────────────────────────────────

    public static void openManage(StaffModeration plugin, Player staff, Player target) {
        Inventory inv = Bukkit.createInventory(null, 54, MANAGE_TITLE_PREFIX + target.getName());
        String name = target.getName();
        // Mute state is looked up by name; freeze and vanish use the player object.
        boolean muted = plugin.getMuteManager().isMuted(name);
        boolean frozen = plugin.getFreezeManager().isFrozen(target);
        boolean vanished = plugin.getVanishManager().isVanished(target);

        // Slot 4 is always the target's head, with a status summary.
        inv.setItem(4, buildHead(plugin, target, "&#34e8eb" + name, Arrays.asList(
                "&7Muted: " + yesNo(muted),
                "&7Frozen: " + yesNo(frozen),
                "&7Vanished: " + yesNo(vanished),
                "&7Reports: &f" + plugin.getReportManager().getReportCountAgainst(name))));

        GuiManager gm = plugin.getGuiManager();
        // Asks GuiManager which action sits at each slot, so the layout comes from its
        // configuration. A slot with no action, or with an action name not listed below, gets no
        // item. The back slot is skipped so a configured action cannot displace the Back button.
        for (int slot = 0; slot < 54; slot++) {
            if (slot == BACK_SLOT) continue;
            String action = gm.getManageActionAt(slot);
            if (action == null) continue;
            ItemStack item = switch (action) {
                case "ban" -> buildItem(plugin, Material.BARRIER, "&#ff5555Ban", Arrays.asList("&7Ban " + name + " permanently"));
                case "tempban" -> buildItem(plugin, Material.CLOCK, "&#ff5555Temp Ban", Arrays.asList("&7Choose a ban duration"));
                case "ipban" -> buildItem(plugin, Material.OBSIDIAN, "&#ff5555IP Ban", Arrays.asList("&7Ban " + name + "'s address"));
                case "kick" -> buildItem(plugin, Material.FEATHER, "&#ffaa00Kick", Arrays.asList("&7Kick " + name + " from the server"));
                // Mute and freeze labels flip with the current state, so the same slot offers Mute
                // or Unmute.
                case "mute" -> buildItem(plugin, Material.PAPER, muted ? "&#55ff55Unmute" : "&#ffaa00Mute",
                        Arrays.asList(muted ? "&7Lift " + name + "'s mute" : "&7Mute " + name + " permanently"));
                case "tempmute" -> buildItem(plugin, Material.BOOK, "&#ffaa00Temp Mute", Arrays.asList("&7Choose a mute duration"));
                case "freeze" -> buildItem(plugin, Material.ICE, frozen ? "&#55ffffUnfreeze" : "&#55ffffFreeze",
                        Arrays.asList("&7Now: " + (frozen ? "&#55ffffFROZEN" : "&fnot frozen")));
                case "invsee" -> buildItem(plugin, Material.CHEST, "&#34e8ebInventory", Arrays.asList("&7View and edit " + name + "'s inventory"));
                case "screenshare" -> buildItem(plugin, Material.ENDER_EYE, "&#34e8ebScreenshare", Arrays.asList("&7Start or end a screenshare"));
                case "vanish" -> buildItem(plugin, Material.ENDER_PEARL, "&#34e8ebVanish",
                        Arrays.asList("&7Now: " + (vanished ? "&#55ff55ON" : "&#ff5555OFF")));
                case "inspect" -> buildItem(plugin, Material.SPYGLASS, "&#34e8ebInspect",
                        Arrays.asList("&7Spectate " + name, "&7Click again to return"));
                default -> null;
            };
            if (item != null) inv.setItem(slot, item);
        }
        inv.setItem(BACK_SLOT, backButton(plugin, "&7Return to the player list"));

        // The whole screen is filled, so every slot without a button shows a pane.
        fillEmpty(inv, 0, 54);
        staff.openInventory(inv);
    }

    // ── Reports ─────────────────────────────────────────────────────────────

    public static void openReports(StaffModeration plugin, Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, REPORT_LIST_TITLE);
        List<ReportManager.ReportEntry> reports = plugin.getReportManager().getAllReports();
        // Minute resolution, formatted in the server's default time zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // GUIListener takes the clicked slot as the report index, so report i sits in slot i.
        for (int i = 0; i < Math.min(reports.size(), HEADS_PER_PAGE); i++) {
            ReportManager.ReportEntry r = reports.get(i);
            // Shown numbers start at 1 while slots start at 0, so the report in slot 0 reads #1.
            // Reports beyond the 45th are not shown.
            inv.setItem(i, buildItem(plugin, Material.PAPER, "&#ffaa00#" + (i + 1) + " &7» &f" + r.getTargetName(), Arrays.asList(
                    "&7Reporter: &f" + r.getReporter(),
                    "&7Reason: &f" + r.getReason(),
                    "&7Status: &f" + r.getStatus(),
                    "&7Staff: &f" + r.getStaff(),
                    "&7Date: &f" + date.format(new Date(r.getTimestamp())),
                    "",
                    "&#55ff55Left-click to manage",
                    "&#ff5555Right-click to delete")));
        }
        inv.setItem(BACK_SLOT, backButton(plugin, "&7Return to the player list"));

        fillEmpty(inv, 45, 54);
        player.openInventory(inv);
    }

    public static void openReportManage(StaffModeration plugin, Player player, int index) {
        // The list is fetched again rather than passed in, so the index is checked against the
        // reports as they are now.
        List<ReportManager.ReportEntry> reports = plugin.getReportManager().getAllReports();
        // An index that no longer points at a report, for example after a deletion, reopens the
        // list instead.
        if (index < 0 || index >= reports.size()) {
            openReports(plugin, player);
            return;
        }
        ReportManager.ReportEntry r = reports.get(index);
        // A 27-slot screen whose title carries index + 1. Example: index 0 gives "#1".
        Inventory inv = Bukkit.createInventory(null, 27, REPORT_MANAGE_PREFIX + "#" + (index + 1));

        inv.setItem(4, buildItem(plugin, Material.PAPER, "&#ffaa00Report #" + (index + 1), Arrays.asList(
                "&7Target: &f" + r.getTargetName(),
                "&7Reporter: &f" + r.getReporter(),
                "&7Reason: &f" + r.getReason(),
                "&7Status: &f" + r.getStatus(),
                "&7Staff: &f" + r.getStaff())));
        inv.setItem(11, buildItem(plugin, Material.ENDER_EYE, "&#ffff55Observe",
                Arrays.asList("&7Mark as OBSERVING and teleport to " + r.getTargetName())));
        inv.setItem(13, buildItem(plugin, Material.EMERALD, "&#55ff55Resolve",
                Arrays.asList("&7Mark as solved and remove the report")));
        inv.setItem(15, buildItem(plugin, Material.ENDER_PEARL, "&#34e8ebTeleport",
                Arrays.asList("&7Teleport to " + r.getTargetName())));
        inv.setItem(22, backButton(plugin, "&7Return to the report list"));

        // Every slot without a button is filled, including the bottom row, which holds Back in
        // slot 22.
        fillEmpty(inv, 0, 27);
        player.openInventory(inv);
    }

    // ── Tier testing ────────────────────────────────────────────────────────

    public static void openTierQueue(StaffModeration plugin, Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, TIER_QUEUE_TITLE);
        List<UUID> queue;
        // The queue is a synchronized list that Discord code reads from other threads.
        synchronized (plugin.getTierManager().getQueue()) {
            // Copied while the lock is held, then iterated after it is released, so the rest of
            // the method never holds the lock.
            queue = new ArrayList<>(plugin.getTierManager().getQueue());
        }

        // slot advances only for players who are shown. Example: for a queue of [offline A, online
        // B], B goes in slot 0 at position 1.
        int slot = 0;
        for (UUID uuid : queue) {
            // At most 45 players are listed; any later entries are not shown.
            if (slot >= HEADS_PER_PAGE) break;
            // TierListener drops a player from the queue on quit, so offline entries are rare;
            // they are left out rather than shown without a name.
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;
            inv.setItem(slot, buildHead(plugin, p, "&#34e8eb" + p.getName(), Arrays.asList(
                    "&7Position: &f" + (slot + 1),
                    "&7Tier: &f" + plugin.getTierManager().getTier(uuid),
                    "&#55ff55Click to start testing")));
            slot++;
        }
        inv.setItem(BACK_SLOT, backButton(plugin, "&7Return to the player list"));

        fillEmpty(inv, 45, 54);
        player.openInventory(inv);
    }

    // The player's own "/tiertest queue" (named in TierCommand's usage and the Discord queue reply);
    // GUIListener joins the queue on 11 and cancels on 15.
    public static void openConfirmQueue(StaffModeration plugin, Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, CONFIRM_QUEUE_TITLE);
        List<String> rules = new ArrayList<>();
        // Each configured rule becomes one lore line with a bullet; with no rules, a single
        // default line is shown instead.
        for (String rule : plugin.getTierManager().getTierTestRules()) rules.add("&7• &f" + rule);
        if (rules.isEmpty()) rules.add("&7Wait in the queue until a tester picks you.");
        inv.setItem(11, buildItem(plugin, Material.EMERALD, "&#55ff55Join the Queue",
                Arrays.asList("&7Players waiting: &f" + plugin.getTierManager().getQueue().size())));
        inv.setItem(13, buildItem(plugin, Material.PAPER, "&#34e8ebTier Test Rules", rules));
        inv.setItem(15, buildItem(plugin, Material.BARRIER, "&#ff5555Cancel", Arrays.asList("&7Do not join")));

        fillEmpty(inv, 0, 27);
        player.openInventory(inv);
    }

    public static void openTierResult(StaffModeration plugin, Player tester, Player subject) {
        // A 54-slot screen whose title ends in the subject's name.
        Inventory inv = Bukkit.createInventory(null, 54, TIER_RESULT_PREFIX + subject.getName());

        inv.setItem(4, buildHead(plugin, subject, "&#34e8eb" + subject.getName(),
                Arrays.asList("&7Current tier: &f" + plugin.getTierManager().getTier(subject.getUniqueId()))));
        for (int i = 0; i < TIER_LIST.length; i++) {
            // HT tiers use a diamond and LT tiers an iron ingot.
            Material mat = TIER_LIST[i].startsWith("HT") ? Material.DIAMOND : Material.IRON_INGOT;
            inv.setItem(TIER_RESULT_SLOTS[i], buildItem(plugin, mat, "&#34e8eb" + TIER_LIST[i],
                    Arrays.asList("&7Give " + subject.getName() + " tier &f" + TIER_LIST[i])));
        }
        // The back slot holds Close here, which closes the screen without assigning a tier.
        inv.setItem(BACK_SLOT, buildItem(plugin, Material.BARRIER, "&#ff5555Close",
                Arrays.asList("&7Close without assigning a tier")));

        fillEmpty(inv, 0, 54);
        tester.openInventory(inv);
    }

    // ── Items ───────────────────────────────────────────────────────────────

    public static ItemStack buildItem(StaffModeration plugin, Material material, String name, List<String> lore) {
        // Shared by every button; names and lore are colored in decorate.
        return decorate(plugin, new ItemStack(material), name, lore);
    }

    /**
     * The name is a single space, so hovering a pane shows a blank label rather than the material
     * name. Filler items get no color or lore.
     */
    public static ItemStack buildFiller(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, as it does for air; the item is then returned without a
        // name.
        if (meta != null) {
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }

    // GUIListener finds the player behind a head through its owner, so every head gets one.
    private static ItemStack buildHead(StaffModeration plugin, Player owner, String name, List<String> lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // A PLAYER_HEAD item's meta is a SkullMeta, so the cast holds. The owner is set before
        // decorate adds the name and lore.
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwningPlayer(owner);
        head.setItemMeta(meta);
        return decorate(plugin, head, name, lore);
    }

    private static ItemStack decorate(StaffModeration plugin, ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        // With no meta, the item is returned without a name or lore.
        if (meta == null) return item;
        meta.setDisplayName(plugin.getMessageManager().color(name));
        // A null lore leaves the lore unset; otherwise each line is colored in order.
        if (lore != null) {
            List<String> colored = new ArrayList<>();
            for (String line : lore) colored.add(plugin.getMessageManager().color(line));
            meta.setLore(colored);
        }
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack backButton(StaffModeration plugin, String lore) {
        return buildItem(plugin, Material.ARROW, "&#34e8eb« Back", Arrays.asList(lore));
    }

    // A slot outside the screen (a missing gui.yml key reads as -1) is skipped.
    private static void setButton(Inventory inv, int slot, ItemStack item) {
        // Example: a slot of 54 on a 54-slot screen, or -1, places nothing, and the screen opens
        // without that button.
        if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
    }

    /**
     * Covers from up to, but not including, to: (45, 54) fills only slots 45-53. Slots that
     * already hold an item are left alone.
     */
    private static void fillEmpty(Inventory inv, int from, int to) {
        for (int i = from; i < to; i++) {
            if (inv.getItem(i) == null) inv.setItem(i, buildFiller(FILLER_MAT));
        }
    }

    /**
     * Green "yes" for true, white "no" for false.
     */
    private static String yesNo(boolean value) {
        return value ? "&#55ff55yes" : "&fno";
    }
}
