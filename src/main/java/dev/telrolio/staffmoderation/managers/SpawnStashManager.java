/*
 * Stores named block positions in spawnstash.yml under "locations.<name>" and builds a fixed
 * cluster of blocks around an anchor. The constructor first moves data/spawnstash.yml to the
 * plugin root when only that older path exists. It then loads the file into memory. Every read is
 * answered from that in-memory config, and every change serializes it and writes the text on an
 * async task. placeStash does not touch the stored locations; it only edits blocks in the anchor's
 * world.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SpawnStashManager {

    private final StaffModeration plugin;
    private final File dataFile;
    private FileConfiguration data;
    /** The newest snapshot saveAsync took; a write of any older one is dropped. */
    private volatile String latestYaml;

    public SpawnStashManager(StaffModeration plugin) {
        this.plugin = plugin;

        // Migrate legacy location from data/ subfolder to plugin root
        File legacy = new File(plugin.getDataFolder(), "data/spawnstash.yml");
        File current = new File(plugin.getDataFolder(), "spawnstash.yml");
        // The move runs only when no root file exists yet, so a root file is never overwritten. If
        // the move fails, the root path is still used and load starts from a fresh file there.
        if (legacy.exists() && !current.exists()) {
            try { Files.move(legacy.toPath(), current.toPath()); } catch (IOException e) {
                plugin.getLogger().warning("[SpawnStash] Could not migrate spawnstash.yml to plugin root: " + e.getMessage());
            }
        }

        this.dataFile = current;
        load();
    }

    private void load() {
        // A failed createNewFile is only logged. Loading still goes ahead, and the in-memory
        // config may then start out empty.
        if (!dataFile.getParentFile().exists()) dataFile.getParentFile().mkdirs();
        if (!dataFile.exists()) {
            try { dataFile.createNewFile(); } catch (IOException e) {
                plugin.getLogger().warning("[SpawnStash] Could not create spawnstash.yml");
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Only the world name and the floored block coordinates are kept, so fractional position, yaw
     * and pitch are lost. Saving an existing name overwrites it, and loc must have a world.
     */
    public void saveLocation(String name, Location loc) {
        String base = "locations." + name;
        data.set(base + ".world", loc.getWorld().getName());
        data.set(base + ".x",     loc.getBlockX());
        data.set(base + ".y",     loc.getBlockY());
        data.set(base + ".z",     loc.getBlockZ());
        saveAsync();
    }

    public Location getLocation(String name) {
        String base = "locations." + name;
        // Returns null when the label was never saved or removed, and also when its world is not
        // currently loaded.
        if (!data.contains(base)) return null;
        World world = Bukkit.getWorld(data.getString(base + ".world"));
        if (world == null) return null;
        // The coordinates come back as whole blocks. For example, a location saved at x 10.7, z
        // -3.2 is rebuilt at x 10, z -4, because getBlockX and getBlockZ floor.
        return new Location(world, data.getInt(base + ".x"), data.getInt(base + ".y"), data.getInt(base + ".z"));
    }

    public boolean hasLocation(String name) {
        return data.contains("locations." + name);
    }

    public Set<String> getLabels() {
        if (!data.contains("locations")) return new HashSet<>();
        // Only the direct child keys of "locations" are returned, one per saved label.
        return data.getConfigurationSection("locations").getKeys(false);
    }

    public void removeLocation(String name) {
        // Setting the path to null deletes the whole label section. Removing a missing name still
        // triggers a save.
        data.set("locations." + name, null);
        saveAsync();
    }

    private void saveAsync() {
        // Serialized on the thread that changed it. Writes run one at a time, and one that a newer
        // save has overtaken is dropped, so an older snapshot never replaces a newer file.
        String yaml = data.saveToString();
        // latestYaml is set before the task is scheduled, so any task already queued can see that
        // a newer snapshot exists.
        latestYaml = yaml;
        plugin.getScheduler().runAsync(() -> {
            synchronized (dataFile) {
                // For example, saves A and then B queue two tasks. If B's task runs first it
                // writes B, and A's task then finds latestYaml equal to B and returns without
                // writing.
                if (!yaml.equals(latestYaml)) return;
                try { Files.writeString(dataFile.toPath(), yaml, StandardCharsets.UTF_8); } catch (IOException e) {
                    plugin.getLogger().warning("[SpawnStash] Could not save spawnstash.yml: " + e.getMessage());
                }
            }
        });
    }

    // =========================================================================
    //   BUILD
    // =========================================================================

    /**
     * @param anchor  The block where the spawner is placed.
     * @param spawnerType The spawn egg material that selects the spawner's entity type.
     * @return SUCCESS, or INVALID_WORLD if the world is missing or the height is out of bounds.
     */
    public SpawnResult placeStash(Location anchor, Material spawnerType) {
        World world = anchor.getWorld();
        // Also rejects anchors whose world reference is null.
        if (world == null) return SpawnResult.INVALID_WORLD;

        int bx = anchor.getBlockX();
        int by = anchor.getBlockY(); // center block
        int bz = anchor.getBlockZ();

        // Spawner and the block above it must fit within the world's build height
        if (by < world.getMinHeight() || by + 1 >= world.getMaxHeight()) return SpawnResult.INVALID_WORLD;

        // --- MOB SPAWNER at center (bx, by, bz) ---
        Block spawnerBlock = world.getBlockAt(bx, by, bz);
        // The false argument skips physics updates, so neighbours do not react while the cluster
        // is still half built.
        spawnerBlock.setType(Material.SPAWNER, false);
        // The state is read only after setType so that it is a CreatureSpawner. update(true,
        // false) forces the change through without physics.
        CreatureSpawner spawner = (CreatureSpawner) spawnerBlock.getState();
        spawner.setSpawnedType(resolveEntityType(spawnerType));
        spawner.update(true, false);

        // --- REGULAR CHESTS at (bx+1, by, bz) and (bx+1, by, bz+1) ---
        Block chestLeft  = world.getBlockAt(bx + 1, by,     bz);
        Block chestRight = world.getBlockAt(bx + 1, by,     bz + 1);
        chestLeft.setType(Material.CHEST, false);
        chestRight.setType(Material.CHEST, false);
        // Filling must come after setType, because the helpers skip any block whose state is not
        // yet the right container.
        fillChestWithJunk(chestLeft);
        fillChestWithJunk(chestRight);

        // --- SHULKER BOX at (bx, by, bz+1) ---
        Block shulker = world.getBlockAt(bx, by, bz + 1);
        shulker.setType(Material.CYAN_SHULKER_BOX, false);
        fillShulkerWithJunk(shulker);

        // --- ENDER CHEST on top of spawner (bx, by+1, bz) ---
        world.getBlockAt(bx, by + 1, bz).setType(Material.ENDER_CHEST, false);

        // --- TORCH at (bx+1, by+1, bz+1) ---
        world.getBlockAt(bx + 1, by + 1, bz + 1).setType(Material.TORCH, false);

        return SpawnResult.SUCCESS;
    }

    public enum SpawnResult { SUCCESS, INVALID_WORLD }

    // =========================================================================
    //  HELPERS
    // =========================================================================

    @SuppressWarnings("deprecation")
    private EntityType resolveEntityType(Material mat) {
        // A null or unlisted material falls back to ZOMBIE rather than failing.
        if (mat == null) return EntityType.ZOMBIE;
        return switch (mat) {
            case ZOMBIE_SPAWN_EGG      -> EntityType.ZOMBIE;
            case SKELETON_SPAWN_EGG    -> EntityType.SKELETON;
            case SPIDER_SPAWN_EGG      -> EntityType.SPIDER;
            case CREEPER_SPAWN_EGG     -> EntityType.CREEPER;
            case BLAZE_SPAWN_EGG       -> EntityType.BLAZE;
            case CAVE_SPIDER_SPAWN_EGG -> EntityType.CAVE_SPIDER;
            case ENDERMAN_SPAWN_EGG    -> EntityType.ENDERMAN;
            case WITCH_SPAWN_EGG       -> EntityType.WITCH;
            case PIG_SPAWN_EGG         -> EntityType.PIG;
            case COW_SPAWN_EGG         -> EntityType.COW;
            default -> EntityType.ZOMBIE;
        };
    }

    private void fillChestWithJunk(Block block) {
        // Returns without doing anything if the block is not a chest.
        if (!(block.getState() instanceof Chest chest)) return;
        Inventory inv = chest.getInventory();
        // Every slot index used, up to 26, fits the 27 slots of a single chest.
        inv.setItem(0,  new ItemStack(Material.IRON_SWORD));
        inv.setItem(1,  new ItemStack(Material.IRON_PICKAXE));
        inv.setItem(4,  new ItemStack(Material.COOKED_BEEF, 32));
        inv.setItem(8,  new ItemStack(Material.GOLD_NUGGET, 16));
        inv.setItem(13, new ItemStack(Material.OAK_LOG, 64));
        inv.setItem(17, new ItemStack(Material.COBBLESTONE, 64));
        inv.setItem(20, new ItemStack(Material.IRON_INGOT, 12));
        inv.setItem(26, new ItemStack(Material.TORCH, 32));
    }

    private void fillShulkerWithJunk(Block block) {
        // Only the first 14 of the shulker box's 27 slots are used.
        if (!(block.getState() instanceof ShulkerBox shulker)) return;
        Inventory inv = shulker.getInventory();
        inv.setItem(0,  new ItemStack(Material.DIAMOND, 3));
        inv.setItem(1,  new ItemStack(Material.EMERALD, 7));
        inv.setItem(4,  new ItemStack(Material.GOLDEN_APPLE, 2));
        inv.setItem(8,  new ItemStack(Material.ENDER_PEARL, 4));
        inv.setItem(13, new ItemStack(Material.OBSIDIAN, 8));
    }
}
