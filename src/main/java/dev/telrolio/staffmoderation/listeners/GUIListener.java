/*
 * Turns clicks in the plugin's staff menus into moderation actions by matching the open view's
 * title against known titles and prefixes. onInventoryClick sends inventory-inspection views to
 * their own handler, cancels clicks on every other recognised menu, and passes each menu to its
 * own handler, which reads the slot number and often opens another menu through StaffGUI. A target
 * is carried between menus only as the name written into the title or as the owner of a clicked
 * head, and it is looked up again through Bukkit on each click. The temporary ban and mute menus
 * are built here, and their clicks come back through the same dispatcher to onDurationClick. The
 * only state kept is each staff member's location from before an Inspect click put them into
 * spectator mode.
 */
package dev.telrolio.staffmoderation.listeners;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.commands.TierCommand;
import dev.telrolio.staffmoderation.gui.InvSeeGUI;
import dev.telrolio.staffmoderation.gui.StaffGUI;
import dev.telrolio.staffmoderation.managers.GuiManager;
import dev.telrolio.staffmoderation.managers.ReportManager;
import dev.telrolio.staffmoderation.utils.TimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class GUIListener implements Listener {

    /**
     * Gives access to every manager used here: bans, mutes, tiers, reports, inventory inspection,
     * the scheduler, messages and the GUI layout.
     */
    private final StaffModeration plugin;
    /**
     * Keyed by the staff member's UUID. An entry is written when Inspect starts spectating and
     * removed when the next Inspect click returns the player, so a missing entry means the next
     * click starts spectating. It is held only in memory in this listener.
     */
    private final Map<UUID, Location> spectatorLastLocations = new HashMap<>();

    /**
     * Pulls the page number from a paged list title: the digits before optional whitespace, the
     * colour code and the closing bracket. For example, a title ending in "3 §8)" yields 3.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(\\d+)\\s*§8\\)");
    /**
     * Runs parallel to TIER_RESULT_SLOTS: the tier at index i is applied when slot
     * TIER_RESULT_SLOTS[i] is clicked, so both arrays must keep the same length and order.
     */
    private static final String[] TIER_LIST = {"LT1", "LT2", "LT3", "LT4", "LT5", "HT1", "HT2", "HT3", "HT4", "HT5"};
    /**
     * For example, slot 22 is index 5 and applies HT1; a slot missing from this list does nothing
     * in handleTierResultClick.
     */
    private static final int[] TIER_RESULT_SLOTS = {10, 12, 14, 16, 20, 22, 24, 28, 30, 32};


    public GUIListener(StaffModeration plugin) {
        this.plugin = plugin;
    }

    /**
     * The order of checks matters here. A null clicked inventory is rejected first. The inspection
     * view is handled before the bottom-inventory filter, so it sees clicks in both halves. Only
     * recognised titles are cancelled, so unrelated inventories keep normal behaviour.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored; the pattern binding supplies the clicking
        // player to every handler.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();

        // If the click is outside the bounds of either the top or bottom inventory (-999)
        if (event.getClickedInventory() == null) return;

        // The inspection handler decides per slot whether to cancel, so this branch must stay
        // above the blanket cancel below.
        if (title.startsWith("§8ɪɴᴠsᴇᴇ » ")) {
            handleInvSeeClick(event, player);
            return;
        }

        // Bottom inventory (Player's own inventory)
        if (event.getClickedInventory().equals(event.getView().getBottomInventory())) return;
        // The paged-list title is matched by a literal prefix rather than a StaffGUI constant. It
        // has to agree with the titles StaffGUI gives its pages, or those clicks fall through as
        // not ours.
        boolean isOurs = title.equals(StaffGUI.PLAYER_LIST_TITLE)
                || title.startsWith("§8sᴛᴀғғ ɢᴜɪ (ᴘᴀɢᴇ ")
                || title.startsWith(StaffGUI.MANAGE_TITLE_PREFIX)
                || title.equals(StaffGUI.REPORT_LIST_TITLE)
                || title.startsWith(StaffGUI.REPORT_MANAGE_PREFIX)
                || title.equals(StaffGUI.TIER_QUEUE_TITLE)
                || title.equals(StaffGUI.CONFIRM_QUEUE_TITLE)
                || title.startsWith(StaffGUI.TIER_RESULT_PREFIX)
                || title.startsWith(StaffGUI.TEMP_BAN_TITLE_PREFIX)
                || title.startsWith(StaffGUI.TEMP_MUTE_TITLE_PREFIX);

        if (!isOurs) return;
        // Cancelling keeps menu icons from being taken or moved; all handlers below run with the
        // event already cancelled.
        event.setCancelled(true);

        //route click
        if (title.equals(StaffGUI.PLAYER_LIST_TITLE)) {
            // The fixed list title has no page number, so it is treated as page 1.
            handlePagedList(player, event.getCurrentItem(), event.getSlot(), 1);
        } else if (title.startsWith("§8sᴛᴀғғ ɢᴜɪ (ᴘᴀɢᴇ ")) {
            Matcher m = PAGE_PATTERN.matcher(title);
            // Falls back to page 1 when no digits match PAGE_PATTERN.
            int page = m.find() ? Integer.parseInt(m.group(1)) : 1;
            handlePagedList(player, event.getCurrentItem(), event.getSlot(), page);
        } else if (title.startsWith(StaffGUI.MANAGE_TITLE_PREFIX)) {
            // The text after the manage prefix is the target's name, trimmed of the spacing around
            // it.
            handleManage(player, title.substring(StaffGUI.MANAGE_TITLE_PREFIX.length()).trim(), event.getSlot());
        } else if (title.equals(StaffGUI.REPORT_LIST_TITLE)) {
            handleReportList(player, event.getClick(), event.getSlot());
        } else if (title.startsWith(StaffGUI.REPORT_MANAGE_PREFIX)) {
            handleReportManageClick(player, title, event.getSlot());
        } else if (title.equals(StaffGUI.TIER_QUEUE_TITLE)) {
            handleTierQueueClick(player, event.getCurrentItem(), event.getSlot());
        } else if (title.equals(StaffGUI.CONFIRM_QUEUE_TITLE)) {
            handleConfirmQueueClick(player, event.getSlot());
        } else if (title.startsWith(StaffGUI.TIER_RESULT_PREFIX)) {
            // The target name comes from the title rather than a Player, so a tier can be applied
            // after the player has left.
            handleTierResultClick(player, title.substring(StaffGUI.TIER_RESULT_PREFIX.length()).trim(), event.getSlot());
        } else if (title.startsWith(StaffGUI.TEMP_BAN_TITLE_PREFIX) || title.startsWith(StaffGUI.TEMP_MUTE_TITLE_PREFIX)) {
            // Receives the whole event because it works out the title and target again and cancels
            // on its own.
            onDurationClick(event);
        }
    }

    /**
     * Configured control slots from GuiManager are compared before the item is inspected as a
     * head, so a head sitting on a control slot acts as that control. Empty and air slots are
     * ignored outright.
     */
    private void handlePagedList(Player player, ItemStack item, int slot, int currentPage) {
        if (item == null || item.getType() == Material.AIR) return;
        GuiManager gm = plugin.getGuiManager();

        if (slot == gm.getSlot("prev-page")) {
            StaffGUI.openPage(plugin, player, currentPage - 1);
            return;
        }
        if (slot == gm.getSlot("next-page")) {
            StaffGUI.openPage(plugin, player, currentPage + 1);
            return;
        }
        // The start and stop testing buttons both open the tier queue, and only holders of
        // staffmod.tier may use them.
        if (slot == gm.getSlot("start-testing") || slot == gm.getSlot("stop-testing")) {
            if (!player.hasPermission("staffmod.tier")) {
                noPerms(player);
                return;
            }
            StaffGUI.openTierQueue(plugin, player);
            return;
        }
        if (slot == gm.getSlot("reports")) {
            StaffGUI.openReports(plugin, player);
            return;
        }
        if (slot == gm.getSlot("staff-mode")) {
            player.performCommand("staffmode toggle");
            // The page is reopened one tick later on the player's own scheduler, so it is rebuilt
            // after the toggle command has run and stays on the same page number.
            plugin.getScheduler().runAtEntityLater(player, () -> StaffGUI.openPage(plugin, player, currentPage), null, 1L);
            return;
        }

        // Any other non-empty item only matters if it is a head. Its owning player's UUID picks
        // the target, which must be online to open the manage menu.
        if (item.getType() == Material.PLAYER_HEAD) {
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta == null || meta.getOwningPlayer() == null) return;
            Player target = Bukkit.getPlayer(meta.getOwningPlayer().getUniqueId());

            if (target == null) {
                offline(player);
                return;
            }
            StaffGUI.openManage(plugin, player, target);
        }
    }

    /**
     * Runs the action that GuiManager maps to the clicked slot, for the player named in the title.
     * target may be null: ban and mute work by name and so also reach offline players, while every
     * other action needs the target online.
     */
    private void handleManage(Player player, String name, int slot) {
        Player target = Bukkit.getPlayer(name);
        GuiManager gm = plugin.getGuiManager();
        // Slot 49 is a fixed back button and is checked before the configured action map.
        if (slot == 49) {
            StaffGUI.open(plugin, player);
            return;
        } // back button

        String action = gm.getManageActionAt(slot);
        // Slots with no mapped action, such as fillers, do nothing.
        if (action == null) return;

        switch (action) {
            case "ban" -> {
                if (!player.hasPermission("staffmod.ban")) {
                    noPerms(player);
                    return;
                }
                player.closeInventory();
                // A -1 expiry is passed for a permanent ban, where the temporary menu passes an
                // absolute end time.
                plugin.getBanManager().ban(name, "Banned by staff via GUI", player.getName(), -1);
            }
            case "tempban" -> {
                if (!player.hasPermission("staffmod.tempban")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                // Only opens the duration picker; the ban itself is issued in onDurationClick.
                openTempBanDuration(plugin, player, target);
            }
            case "ipban" -> {
                if (!player.hasPermission("staffmod.banip")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                player.closeInventory();
                // getAddress can return null, in which case no IP ban is made and the offline
                // message is sent instead.
                if (target.getAddress() == null) {
                    offline(player);
                    return;
                }
                // Takes the host address string of the player's socket address, for example a
                // dotted IPv4 address.
                String ip = target.getAddress().getAddress().getHostAddress();
                plugin.getBanManager().banIp(ip, "IP banned via GUI", player.getName());
            }
            case "mute" -> {
                // Mute works as a toggle. Either permission lets the staff member in, but the
                // muting branch checks staffmod.mute again, so someone holding only
                // staffmod.unmute can lift mutes but not add them.
                if (!player.hasPermission("staffmod.mute") && !player.hasPermission("staffmod.unmute")) {
                    noPerms(player);
                    return;
                }
                if (plugin.getMuteManager().isMuted(name)) {
                    plugin.getMuteManager().unmute(name, player.getName());
                    player.sendMessage(plugin.getMessageManager().color("&#55ff55✔ &7Player " + name + " has been unmuted."));
                } else {
                    if (!player.hasPermission("staffmod.mute")) {
                        noPerms(player);
                        return;
                    }
                    // Permanent mute, again using -1 as the expiry.
                    plugin.getMuteManager().mute(name, "Muted via GUI", player.getName(), -1);
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555🔇 &7Player " + name + " has been muted."));
                }
                // The menu is refreshed only for an online target, because openManage takes a
                // Player; otherwise the current view stays open.
                if (target != null) StaffGUI.openManage(plugin, player, target);
            }
            case "tempmute" -> {
                if (!player.hasPermission("staffmod.tempmute")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                openTempMuteDuration(plugin, player, target);
            }
            case "kick" -> {
                if (!player.hasPermission("staffmod.kick")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                player.closeInventory();
                // The kick text is coloured and uses newlines to put the reason and the staff name
                // on separate lines.
                target.kickPlayer(plugin.getMessageManager().color("&#ff5555KICKED\n&7Reason: &fKicked via Staff GUI\n&7By: &b" + player.getName()));
            }
            case "freeze" -> {
                if (!player.hasPermission("staffmod.freeze")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                plugin.getFreezeManager().toggle(target);
                // The status is read back after toggle rather than assumed, so the message reports
                // what the freeze manager now holds.
                String status = plugin.getFreezeManager().isFrozen(target) ? "frozen" : "unfrozen";
                player.sendMessage(plugin.getMessageManager().color("&#55ffff❄ &7" + name + " has been " + status + "."));
                StaffGUI.openManage(plugin, player, target);
            }
            case "invsee" -> {
                if (!player.hasPermission("staffmod.invsee")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                // Inspection is registered before the view opens, so getTarget in
                // handleInvSeeClick and the close handler can find the target.
                plugin.getInvSeeManager().startInspecting(player, target);
                InvSeeGUI.open(plugin, player, target);
            }
            case "screenshare" -> {
                if (!player.hasPermission("staffmod.ss")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                player.closeInventory();
                plugin.getSSManager().toggleSS(target, player);
            }
            case "vanish" -> {
                if (!player.hasPermission("staffmod.vanish")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                // As with freeze, the vanish state is queried after toggling, and the manage menu
                // for the same target is reopened.
                plugin.getVanishManager().toggle(target);
                boolean nowVan = plugin.getVanishManager().isVanished(target);
                player.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7" + name + " vanish is now " + (nowVan ? "&#55ff55ON" : "&#ff5555OFF") + "&7."));
                StaffGUI.openManage(plugin, player, target);
            }
            case "inspect" -> {
                if (!player.hasPermission("staffmod.admin")) {
                    noPerms(player);
                    return;
                }
                if (target == null) {
                    offline(player);
                    return;
                }
                player.closeInventory();
                UUID uuid = player.getUniqueId();
                // Spectating ends only when the player is in spectator mode and a saved location
                // exists. A staff member already in spectator mode without a saved entry starts a
                // new spectate instead.
                if (player.getGameMode() == GameMode.SPECTATOR && spectatorLastLocations.containsKey(uuid)) {
                    // Always returns to survival, whatever game mode was held before spectating.
                    player.setGameMode(GameMode.SURVIVAL);
                    player.teleport(spectatorLastLocations.remove(uuid));
                    player.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Stopped spectating. Returned to your last location."));
                } else {
                    // A clone is saved, so the stored Location is a separate object from the one
                    // getLocation returned.
                    spectatorLastLocations.put(uuid, player.getLocation().clone());
                    player.setGameMode(GameMode.SPECTATOR);
                    player.teleport(target.getLocation());
                    // The spectator camera is locked onto the target after the teleport has placed
                    // the staff member at the target's location.
                    player.setSpectatorTarget(target);
                    player.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Spectating &b" + name + "&7. Click Inspect again to return."));
                }
            }
        }
    }

    /**
     * Starts a tier test between the clicking tester and the queued player whose head was clicked;
     * slot 49 goes back to the main menu.
     */
    private void handleTierQueueClick(Player player, ItemStack item, int slot) {
        if (item == null || item.getType() == Material.AIR) return;
        if (slot == 49) {
            StaffGUI.open(plugin, player);
            return;
        }
        if (item.getType() == Material.PLAYER_HEAD) {
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta == null || meta.getOwningPlayer() == null) return;
            UUID uuid = meta.getOwningPlayer().getUniqueId();
            Player target = Bukkit.getPlayer(uuid);
            // A queued player who has left is removed from the queue, and the queue menu is
            // reopened for the tester.
            if (target == null || !target.isOnline()) {
                plugin.getTierManager().removeFromQueue(uuid);
                player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cThat player is no longer online."));
                StaffGUI.openTierQueue(plugin, player);
                return;
            }
            // The check is on the tester, not the target: a tester already in a session cannot
            // start another.
            if (plugin.getTierManager().isTesting(player)) {
                player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cYou are already in a testing session. Use /tier stop first."));
                return;
            }
            plugin.getTierManager().startSession(player, target);
            // Both players are teleported only when a test location is set; the session starts
            // either way.
            if (plugin.getTierManager().getLocation() != null) {
                player.teleport(plugin.getTierManager().getLocation());
                target.teleport(plugin.getTierManager().getLocation());
            }
            player.closeInventory();
            // Title timings are in ticks: 10 to fade in, 60 to stay and 20 to fade out.
            player.sendTitle(plugin.getMessageManager().color("&#34e8ebTier Testing"), plugin.getMessageManager().color("&7Now testing &f" + target.getName()), 10, 60, 20);
            target.sendTitle(plugin.getMessageManager().color("&#34e8ebTier Test Started"), plugin.getMessageManager().color("&7Tester: &f" + player.getName() + " &8| &7Mode: SwordPvP"), 10, 60, 20);
            player.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Started testing &f" + target.getName() + "&7. Teleported to arena."));
            target.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Your tier test has started! Tester: &f" + player.getName() + "&7. Fight!"));
        }
    }

    /**
     * Slot 11 confirms and slot 15 cancels; other slots do nothing. The link manager may be
     * absent, in which case the player is queued without a linked id. When an id exists, it is
     * stored before addToQueue is called.
     */
    private void handleConfirmQueueClick(Player player, int slot) {
        if (slot == 11) {
            if (plugin.getLinkManager() != null) {
                String discordId = plugin.getLinkManager().getDiscordId(player.getUniqueId());
                if (discordId != null) plugin.getTierManager().setQueueDiscordId(player.getUniqueId(), discordId);
            }
            plugin.getTierManager().addToQueue(player);
            player.closeInventory();
            player.sendMessage(plugin.getMessageManager().color("&#55ff55✔ &7You have been added to the testing queue. Wait for a tester."));
        } else if (slot == 15) {
            player.closeInventory();
            player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &7Queue request cancelled."));
        }
    }

    /**
     * Maps the clicked slot to a tier and records it for the player named in the title, whether
     * online or not. Slot 49 closes without any change.
     */
    private void handleTierResultClick(Player player, String targetName, int slot) {
        if (slot == 49) {
            player.closeInventory();
            return;
        }

        for (int i = 0; i < TIER_RESULT_SLOTS.length; i++) {
            if (slot == TIER_RESULT_SLOTS[i]) {
                String appliedTier = TIER_LIST[i];
                Player target = Bukkit.getPlayer(targetName);
                UUID uuid = target != null ? target.getUniqueId() : null;

                // For an offline player, the name is compared case-insensitively against every
                // known offline player, and the first match is used.
                if (uuid == null) {
                    for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                        if (op.getName() != null && op.getName().equalsIgnoreCase(targetName)) {
                            uuid = op.getUniqueId();
                            break;
                        }
                    }
                }

                // With no online or offline match there is no UUID to store against, so the menu
                // closes with an error.
                if (uuid == null) {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cCould not find player data."));
                    player.closeInventory();
                    return;
                }

                // The previous tier is read before setTier, so the webhook can report the change
                // from the old tier to the new one.
                String oldTier = plugin.getTierManager().getTier(uuid);
                plugin.getTierManager().setTier(uuid, appliedTier);
                plugin.getTierManager().sendTierWebhook(player.getName(), targetName, oldTier, appliedTier);

                // Only an online target gets the suffix and a message; an offline one just has the
                // stored tier changed.
                if (target != null && target.isOnline()) {
                    TierCommand.applyTierSuffix(target, appliedTier);
                    target.sendMessage(plugin.getMessageManager().color("&#34e8eb❖ &7Your tier has been set to &#34e8eb" + appliedTier + " &7by &f" + player.getName() + "&7."));
                }

                player.closeInventory();
                player.sendMessage(plugin.getMessageManager().color("&#55ff55✔ &7Assigned tier &#34e8eb" + appliedTier + " &7to &f" + targetName + "&7."));
                // Stops at the first matching slot.
                return;
            }
        }
    }

    /**
     * Treats the clicked slot as the report position: slot n means report n while n is below the
     * report count. For example, with 3 reports slots 0 to 2 act and slot 3 upward does nothing. A
     * left click opens the report, and a right click deletes it and reopens the list.
     */
    private void handleReportList(Player player, ClickType click, int slot) {
        int reportCount = plugin.getReportManager().getReportCount();
        // The back button is checked before the report range, so slot 49 always returns.
        if (slot == 49) {
            StaffGUI.open(plugin, player);
            return;
        }

        if (slot < reportCount) {
            if (click.isLeftClick()) {
                StaffGUI.openReportManage(plugin, player, slot);
            } else if (click.isRightClick()) {
                plugin.getReportManager().removeReport(slot);
                player.sendMessage(plugin.getMessageManager().color("&#ff5555✔ &7Report deleted successfully."));
                StaffGUI.openReports(plugin, player);
            }
        }
    }

    /**
     * Recovers the report index from the title text after the "#", which is one-based: "#4" gives
     * index 3. Any exception, such as a title without "#" or with a non-number after it, lands in
     * the catch and closes the menu.
     */
    private void handleReportManageClick(Player player, String title, int slot) {
        try {
            String plain = ChatColor.stripColor(title);
            int index = Integer.parseInt(plain.split("#")[1]) - 1;
            List<ReportManager.ReportEntry> reports = plugin.getReportManager().getAllReports();

            // An index outside the current report list is ignored, since the list can change while
            // the menu is open.
            if (index < 0 || index >= reports.size()) return;
            ReportManager.ReportEntry entry = reports.get(index);

            if (slot == 11) {
                // The status is updated before the target is looked up, so it changes even when
                // the target is offline.
                plugin.getReportManager().updateReportStatus(index, "OBSERVING", player.getName());
                Player target = Bukkit.getPlayer(entry.getTargetName());
                if (target != null) {
                    player.teleport(target.getLocation());
                    player.sendMessage(plugin.getMessageManager().color("&#ffff55! &7Status updated to &eOBSERVING&7. Teleporting..."));
                } else {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cTarget is offline, but status updated."));
                }
                player.closeInventory();
            } else if (slot == 13) {
                // The status is set to RESOLVED and the entry at the same index is then removed.
                plugin.getReportManager().updateReportStatus(index, "RESOLVED", player.getName());
                plugin.getReportManager().removeReport(index);
                player.sendMessage(plugin.getMessageManager().color("&#55ff55✔ &7Report marked as &aSOLVED &7and has been removed."));
                StaffGUI.openReports(plugin, player);
            } else if (slot == 15) {
                Player target = Bukkit.getPlayer(entry.getTargetName());
                if (target != null) {
                    player.teleport(target.getLocation());
                    player.sendMessage(plugin.getMessageManager().color("&#34e8eb! &7Teleported to &f" + target.getName()));
                } else {
                    player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cTarget is offline."));
                }
            } else if (slot == 22) {
                StaffGUI.openReports(plugin, player);
            }
        } catch (Exception e) {
            player.closeInventory();
        }
    }

    /**
     * Reached for clicks in both the top view and the staff member's own inventory, because this
     * branch runs before the bottom-inventory filter.
     */
    private void handleInvSeeClick(InventoryClickEvent event, Player player) {
        int rawSlot = event.getRawSlot();

        // locked slots: 0, 5, 6, 8 and the bottom row 45-53 (49 goes back to the manage menu)
        if (rawSlot == 0 || rawSlot == 5 || rawSlot == 6 || rawSlot == 8 || (rawSlot >= 45 && rawSlot <= 53)) {
            event.setCancelled(true);
            if (rawSlot == 49) {
                Player t = plugin.getInvSeeManager().getTarget(player);
                if (t != null) StaffGUI.openManage(plugin, player, t);
                else player.closeInventory();
            }
            return;
        }

        // the rest of the slots can be modified, sync the changes to the target via the scheduler
        plugin.getScheduler().runAtEntity(player, () -> plugin.getInvSeeManager().syncToTarget(player, event.getView().getTopInventory()));
    }

    /**
     * When an inspection view closes, its final contents are pushed to the target and then
     * inspection stops. Opening the manage menu from slot 49 also closes the view, so this runs in
     * that case too.
     */
    @EventHandler
    public void onInvSeeClose(InventoryCloseEvent event) {
        String title = event.getView().getTitle();
        if (title.startsWith("§8ɪɴᴠsᴇᴇ » ")) {
            // Closing menus here are opened only for players, so the cast assumes the viewer is a
            // Player.
            Player player = (Player) event.getPlayer();
            plugin.getInvSeeManager().syncToTarget(player, event.getInventory());
            plugin.getInvSeeManager().stopInspecting(player);
        }
    }

    /**
     * Builds a 27-slot menu whose title ends with the target's name, which onDurationClick later
     * reads back. Slots 10 to 15 must stay in step with the ban switch there, and slot 16 is the
     * back button.
     */
    private static void openTempBanDuration(StaffModeration plugin, Player staff, Player target) {
        Inventory inv = Bukkit.createInventory(null, 27, StaffGUI.TEMP_BAN_TITLE_PREFIX + target.getName());
        inv.setItem(10, StaffGUI.buildItem(plugin, Material.CLOCK, "&8ᴏɴᴇ ᴅᴀʏ", Arrays.asList("&fClick Here To TempBan")));
        inv.setItem(11, StaffGUI.buildItem(plugin, Material.CLOCK, "&8ᴛʜʀᴇᴇ ᴅᴀʏs", Arrays.asList("&fClick Here To TempBan")));
        inv.setItem(12, StaffGUI.buildItem(plugin, Material.CLOCK, "&8sᴇᴠᴇɴ ᴅᴀʏs", Arrays.asList("&fClick Here To TempBan")));
        inv.setItem(13, StaffGUI.buildItem(plugin, Material.CLOCK, "&8ғᴏᴜʀᴛᴇᴇɴ ᴅᴀʏs", Arrays.asList("&fClick Here To TempBan")));
        inv.setItem(14, StaffGUI.buildItem(plugin, Material.CLOCK, "&8ᴛʜɪʀᴛʏ ᴅᴀʏs", Arrays.asList("&fClick Here To TempBan")));
        inv.setItem(15, StaffGUI.buildItem(plugin, Material.NETHER_STAR, "&8ɴɪɴᴇᴛʏ ᴅᴀʏs", Arrays.asList("&fClick Here To TempBan")));
        inv.setItem(16, StaffGUI.buildItem(plugin, Material.ARROW, "&8ʙᴀᴄᴋ", Arrays.asList("&fClick Here To Return To The Management Menu")));

        // build fillers
        for (int i = 0; i < 27; i++)
            if (inv.getItem(i) == null) inv.setItem(i, StaffGUI.buildFiller(StaffGUI.FILLER_MAT));
        staff.openInventory(inv);
    }

    /**
     * Uses the same layout as the ban menu with mute durations; slot order must match the mute
     * switch in onDurationClick.
     */
    private static void openTempMuteDuration(StaffModeration plugin, Player staff, Player target) {
        Inventory inv = Bukkit.createInventory(null, 27, StaffGUI.TEMP_MUTE_TITLE_PREFIX + target.getName());
        inv.setItem(10, StaffGUI.buildItem(plugin, Material.PAPER, "&8ᴛʜɪʀᴛʏ ᴍɪɴᴜᴛᴇs", Arrays.asList("&fClick Here To TempMute")));
        inv.setItem(11, StaffGUI.buildItem(plugin, Material.PAPER, "&8ᴏɴᴇ ʜᴏᴜʀ", Arrays.asList("&fClick Here To TempMute")));
        inv.setItem(12, StaffGUI.buildItem(plugin, Material.PAPER, "&8sɪx ʜᴏᴜʀs", Arrays.asList("&fClick Here To TempMute")));
        inv.setItem(13, StaffGUI.buildItem(plugin, Material.PAPER, "&8ᴏɴᴇ ᴅᴀʏ", Arrays.asList("&fClick Here To TempMute")));
        inv.setItem(14, StaffGUI.buildItem(plugin, Material.PAPER, "&8sᴇᴠᴇɴ ᴅᴀʏs", Arrays.asList("&fClick Here To TempMute")));
        inv.setItem(15, StaffGUI.buildItem(plugin, Material.PAPER, "&8ᴛʜɪʀᴛʏ ᴅᴀʏs", Arrays.asList("&fClick Here To TempMute")));
        inv.setItem(16, StaffGUI.buildItem(plugin, Material.ARROW, "&8ʙᴀᴄᴋ", Arrays.asList("&fClick Here To Return To The Management Menu")));
        for (int i = 0; i < 27; i++)
            if (inv.getItem(i) == null) inv.setItem(i, StaffGUI.buildFiller(StaffGUI.FILLER_MAT));
        staff.openInventory(inv);
    }

    /**
     * Called from onInventoryClick. The target name is the text after the last "»" in the
     * colour-stripped title, so the title prefixes must contain that separator before the name.
     */
    public void onDurationClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        String clean = ChatColor.stripColor(title);

        if (title.startsWith(StaffGUI.TEMP_BAN_TITLE_PREFIX)) {
            event.setCancelled(true);
            String target = clean.substring(clean.lastIndexOf("»") + 1).trim();
            int s = event.getSlot();

            // Slot 16 returns to the manage menu if the target is still online; otherwise the menu
            // just closes.
            if (s == 16) {
                Player p = Bukkit.getPlayer(target);
                if (p != null) StaffGUI.openManage(plugin, player, p);
                else player.closeInventory();
                return;
            }

            // Maps each slot to a duration string for TimeUtil.parseDuration; for example, slot 12
            // gives "7d".
            String dur = switch (s) {
                case 10 -> "1d";
                case 11 -> "3d";
                case 12 -> "7d";
                case 13 -> "14d";
                case 14 -> "30d";
                case 15 -> "90d";
                default -> null;
            };
            // Filler slots give no duration and do nothing.
            if (dur == null) return;

            // The expiry is absolute: the parsed length is added to System.currentTimeMillis.
            plugin.getBanManager().ban(target, "Temp Banned (" + dur + ")", player.getName(), System.currentTimeMillis() + TimeUtil.parseDuration(dur));
            player.closeInventory();
        }

        if (title.startsWith(StaffGUI.TEMP_MUTE_TITLE_PREFIX)) {
            event.setCancelled(true);
            String target = clean.substring(clean.lastIndexOf("»") + 1).trim();
            int s = event.getSlot();

            // The back button works the same way as in the ban branch.
            if (s == 16) {
                Player p = Bukkit.getPlayer(target);
                if (p != null) StaffGUI.openManage(plugin, player, p);
                else player.closeInventory();
                return;
            }

            // Slots map to mute lengths from thirty minutes (slot 10) to thirty days (slot 15).
            String dur = switch (s) {
                case 10 -> "30m";
                case 11 -> "1h";
                case 12 -> "6h";
                case 13 -> "1d";
                case 14 -> "7d";
                case 15 -> "30d";
                default -> null;
            };
            if (dur == null) return;

            // The mute is stored by name with an absolute expiry, so it applies whether or not the
            // target is online.
            plugin.getMuteManager().mute(target, "Temp Muted (" + dur + ")", player.getName(), System.currentTimeMillis() + TimeUtil.parseDuration(dur));
            player.closeInventory();
        }
    }

    //helpers
    private void noPerms(Player player) {
        // Only sends the message; the menu stays open.
        player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cYou do not have permission to perform this action."));
    }

    private void offline(Player player) {
        // Also closes the menu, because the action it was built for can no longer reach the
        // target.
        player.sendMessage(plugin.getMessageManager().color("&#ff5555✖ &cThat player is no longer online."));
        player.closeInventory();
    }
}
