/*
 * Handles the /spawnstash command, which lets a player with the permission save named locations
 * and place a spawner stash at one of them or at their own position. onCommand checks the
 * permission and that the sender is a player, then dispatches on the first argument to a handler;
 * a missing or unknown sub-command shows the help. Saved labels are read and written through the
 * plugin's spawn stash manager. Placement is handed to the plugin scheduler bound to the target
 * location, so the result message is sent from that callback. Both placing paths parse the egg
 * argument with parseMaterial, and tab completion offers sub-commands, saved labels and short egg
 * names.
 */
package dev.telrolio.staffmoderation.commands;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /spawnstash command for placing a spawner stash at a saved location or at your feet.
 *
 * Sub-commands:
 *   /spawnstash set <label>          — save your current location under a label
 *   /spawnstash place <label> [egg]  — place at a saved location (egg default: zombie)
 *   /spawnstash here [egg]           — place at your current feet
 *   /spawnstash list                 — list saved locations
 *   /spawnstash remove <label>       — remove a saved location
 *
 * EGG can be any spawn egg material name, e.g:
 *   zombie_spawn_egg, skeleton_spawn_egg, spider_spawn_egg, etc.
 * Short names also work: zombie, skeleton, spider, creeper, blaze, enderman, etc.
 */
public class SpawnStashCommand implements CommandExecutor, TabCompleter {

    /**
     * Supplies the message manager, scheduler and spawn stash manager that every handler goes
     * through.
     */
    private final StaffModeration plugin;

    /* Common spawn eggs */
    private static final List<Material> SPAWNER_EGGS = Arrays.asList(
        Material.ZOMBIE_SPAWN_EGG,
        Material.SKELETON_SPAWN_EGG,
        Material.SPIDER_SPAWN_EGG,
        Material.CREEPER_SPAWN_EGG,
        Material.BLAZE_SPAWN_EGG,
        Material.CAVE_SPIDER_SPAWN_EGG,
        Material.ENDERMAN_SPAWN_EGG,
        Material.WITCH_SPAWN_EGG,
        Material.PIG_SPAWN_EGG,
        Material.COW_SPAWN_EGG
    );

    /**
     * Prepended to handler replies before color() translates its & and &# codes; the help and list
     * screens use their own headers instead.
     */
    private static final String PREFIX = "&#ff5555&l[SpawnStash] &r";
    /**
     * Checked in both onCommand and onTabComplete, so a sender without it gets neither the command
     * nor any completions.
     */
    private static final String PERM   = "staffmod.spawnstash";

    public SpawnStashCommand(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before the player check, so a console sender without it gets
        // the no-permission message rather than the player-only one.
        if (!sender.hasPermission(PERM)) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&#ff5555&lSpawnStash &7is player-only."));
            return true;
        }

        if (args.length == 0) { sendHelp(player); return true; }

        // Only the sub-command is matched case-insensitively; labels are passed on as typed, and
        // parseMaterial upper-cases egg names itself.
        switch (args[0].toLowerCase()) {
            case "set"    -> handleSet(player, args);
            case "place"  -> handlePlace(player, args);
            case "list"   -> handleList(player);
            case "remove" -> handleRemove(player, args);
            case "here"   -> handleHere(player, args);
            default       -> sendHelp(player);
        }
        // Always true, so Bukkit never prints its own usage line; the help screen covers bad input
        // instead.
        return true;
    }

    /* ── /spawnstash set <label> ─────────────────────────────────────────── */
    private void handleSet(Player player, String[] args) {
        // The label is only args[1] and any further words are ignored, so a label cannot contain
        // spaces.
        if (args.length < 2) {
            player.sendMessage(color(PREFIX + "&cUsage: &f/spawnstash set <label>"));
            return;
        }
        String label = args[1];
        Location loc = player.getLocation();
        plugin.getSpawnStashManager().saveLocation(label, loc);
        player.sendMessage(color(PREFIX + "&7Stash location &b" + label
            + " &7saved at &f" + formatLoc(loc) + "&7."));
    }

    /* ── /spawnstash place <label> [egg] ────────────────────────────────── */
    private void handlePlace(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(color(PREFIX + "&cUsage: &f/spawnstash place <label> [spawner_egg]"));
            return;
        }
        String label = args[1];
        // hasLocation only shows that the label exists; getLocation below can still return null,
        // which the message puts down to a missing world, so both checks are needed.
        if (!plugin.getSpawnStashManager().hasLocation(label)) {
            player.sendMessage(color(PREFIX + "&cNo location saved with label &f"
                + label + "&c. Use &f/spawnstash set <label> &cfirst."));
            return;
        }

        // Zombie is used when no egg argument is given.
        Material egg = Material.ZOMBIE_SPAWN_EGG;
        if (args.length >= 3) {
            Material resolved = parseMaterial(args[2]);
            // A null result means the name, with _SPAWN_EGG added, matched no Material; for
            // example "dragonx" becomes DRAGONX_SPAWN_EGG and is rejected here with the text as
            // typed.
            if (resolved == null || !resolved.name().endsWith("_SPAWN_EGG")) {
                player.sendMessage(color(PREFIX + "&cInvalid spawn egg: &f" + args[2]));
                return;
            }
            egg = resolved;
        }

        Location loc = plugin.getSpawnStashManager().getLocation(label);
        if (loc == null) {
            player.sendMessage(color(PREFIX + "&cCould not load location &f"
                + label + "&c (world missing?)."));
            return;
        }

        // The lambda needs an effectively final copy because egg may be reassigned above.
        final Material finalEgg = egg;
        /* Place the stash through the location-bound scheduler */
        plugin.getScheduler().runAtLocation(loc, () -> {
            // Runs inside the scheduled task, so the reply is sent only once placement has run;
            // results other than SUCCESS and INVALID_WORLD produce no message at all.
            var result = plugin.getSpawnStashManager().placeStash(loc, finalEgg);
            switch (result) {
                // The egg is shown as a short mob name, e.g. CAVE_SPIDER_SPAWN_EGG becomes
                // cave_spider.
                case SUCCESS     -> player.sendMessage(color(PREFIX + "&aStash &b" + label
                    + " &aplaced at &f" + formatLoc(loc) + "&a. Spawner: &f"
                    + finalEgg.name().replace("_SPAWN_EGG","").toLowerCase() + "&a."));
                case INVALID_WORLD -> player.sendMessage(color(PREFIX
                    + "&cWorld not found for location &f" + label + "&c."));
                default -> {}
            }
        });
    }

    /* ── /spawnstash here [egg] ──────────────────────────────────────────── */
    private void handleHere(Player player, String[] args) {
        Material egg = Material.ZOMBIE_SPAWN_EGG;
        if (args.length >= 2) {
            Material resolved = parseMaterial(args[1]);
            if (resolved == null || !resolved.name().endsWith("_SPAWN_EGG")) {
                player.sendMessage(color(PREFIX + "&cInvalid spawn egg: &f" + args[1]));
                return;
            }
            egg = resolved;
        }

        // The stash goes at the position returned here, passed to the same location-bound
        // scheduler and placeStash call that handlePlace uses for a saved location.
        Location loc = player.getLocation();
        final Material finalEgg = egg;
        plugin.getScheduler().runAtLocation(loc, () -> {
            var result = plugin.getSpawnStashManager().placeStash(loc, finalEgg);
            switch (result) {
                case SUCCESS -> player.sendMessage(color(PREFIX + "&aStash placed at your feet."
                    + " Spawner: &f" + finalEgg.name().replace("_SPAWN_EGG","").toLowerCase() + "&a."));
                case INVALID_WORLD -> player.sendMessage(color(PREFIX + "&cInvalid world."));
                default -> {}
            }
        });
    }

    /* ── /spawnstash list ────────────────────────────────────────────────── */
    private void handleList(Player player) {
        // Each label is looked up again for display; a null location is listed as unknown world
        // instead of ending the list.
        Set<String> labels = plugin.getSpawnStashManager().getLabels();
        if (labels.isEmpty()) {
            player.sendMessage(color(PREFIX + "&7No stash locations saved yet."
                + " Use &f/spawnstash set <label>&7."));
            return;
        }
        // The struck-through row forms the divider that opens and closes the list, as in the help
        // screen.
        player.sendMessage(color("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(color("   &#ff5555&lSpawnStash &8\u00bb &7Saved Locations"));
        for (String label : labels) {
            Location loc = plugin.getSpawnStashManager().getLocation(label);
            player.sendMessage(color("  &8\u00bb &b" + label + " &8\u2014 &7"
                + (loc != null ? formatLoc(loc) : "&cunknown world")));
        }
        player.sendMessage(color("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /* ── /spawnstash remove <label> ──────────────────────────────────────── */
    private void handleRemove(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(color(PREFIX + "&cUsage: &f/spawnstash remove <label>"));
            return;
        }
        String label = args[1];
        // An unknown label is answered with a message and removeLocation is not called.
        if (!plugin.getSpawnStashManager().hasLocation(label)) {
            player.sendMessage(color(PREFIX + "&cNo location with label &f"
                + label + "&c found."));
            return;
        }
        plugin.getSpawnStashManager().removeLocation(label);
        player.sendMessage(color(PREFIX + "&7Location &b" + label + " &7removed."));
    }

    /* ── Help ────────────────────────────────────────────────────────────── */
    private void sendHelp(Player player) {
        player.sendMessage(color("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(color("   &#ff5555&lSpawnStash &8\u00bb &7Commands"));
        player.sendMessage(color("  &8\u00bb &b/spawnstash set <label>         &8\u2014 &7Save current location"));
        player.sendMessage(color("  &8\u00bb &b/spawnstash place <label> [egg] &8\u2014 &7Place stash at saved location"));
        player.sendMessage(color("  &8\u00bb &b/spawnstash here [egg]          &8\u2014 &7Place stash at feet"));
        player.sendMessage(color("  &8\u00bb &b/spawnstash list                &8\u2014 &7List saved locations"));
        player.sendMessage(color("  &8\u00bb &b/spawnstash remove <label>      &8\u2014 &7Remove saved location"));
        // These egg names match the list in eggCompletions, so both need changing together.
        player.sendMessage(color("  &8\u00bb &7Egg options: zombie(default), skeleton, spider, creeper, blaze,"));
        player.sendMessage(color("  &8          &7cave_spider, enderman, witch, pig, cow"));
        player.sendMessage(color("&8&m\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /* ── Helpers ─────────────────────────────────────────────────────────── */
    private String formatLoc(Location loc) {
        // Coordinates are block-floored, so x = 10.7 shows as 10 and x = -0.5 as -1; the location
        // needs a non-null world for getWorld().getName().
        return loc.getWorld().getName() + " "
            + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /**
     * Accepts short and full names in any case: "zombie" becomes ZOMBIE_SPAWN_EGG, "cave_spider"
     * becomes CAVE_SPIDER_SPAWN_EGG, and "zombie_spawn_egg" is only upper-cased.
     */
    private Material parseMaterial(String input) {
        /* Accept both "ZOMBIE_SPAWN_EGG" and short "zombie" */
        String upper = input.toUpperCase();
        if (!upper.endsWith("_SPAWN_EGG")) upper += "_SPAWN_EGG";
        // valueOf throws for names that are not a Material; the exception becomes a null return,
        // which callers report as an invalid egg.
        try { return Material.valueOf(upper); } catch (IllegalArgumentException ignored) {}
        return null;
    }

    /**
     * Colour translation goes through the message manager, so the &# form used in PREFIX depends
     * on it.
     */
    private String color(String msg) {
        return plugin.getMessageManager().color(msg);
    }

    /* ── Tab Complete ────────────────────────────────────────────────────── */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String label, String[] args) {
        if (!sender.hasPermission(PERM)) return Collections.emptyList();

        // For the first argument, sub-command names are filtered by the lowercase text typed so
        // far; an empty prefix returns all five.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return Arrays.asList("set", "place", "here", "list", "remove")
                .stream().filter(s -> s.startsWith(partial)).collect(Collectors.toList());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("place") || sub.equals("remove")) {
                String partial = args[1].toLowerCase();
                // A copy is filtered so removeIf leaves the manager's set untouched; both sides
                // are lowercased, so "Base" matches a typed "ba".
                List<String> labels = new ArrayList<>(plugin.getSpawnStashManager().getLabels());
                labels.removeIf(l -> !l.toLowerCase().startsWith(partial));
                return labels;
            }
            if (sub.equals("here")) {
                return eggCompletions(args[1]);
            }
        }
        // The third argument is completed only for place, where it is the egg.
        if (args.length == 3 && args[0].equalsIgnoreCase("place")) {
            return eggCompletions(args[2]);
        }
        return Collections.emptyList();
    }

    /**
     * Offers short names only; parseMaterial adds the _SPAWN_EGG suffix when one is chosen.
     */
    private List<String> eggCompletions(String partial) {
        String p = partial.toLowerCase();
        return Arrays.asList("zombie", "skeleton", "spider", "creeper",
                "blaze", "cave_spider", "enderman", "witch", "pig", "cow")
            .stream().filter(s -> s.startsWith(p)).collect(Collectors.toList());
    }
}
