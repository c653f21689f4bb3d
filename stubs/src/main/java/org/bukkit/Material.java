// Stand-in for the Bukkit API's Material (no Minecraft server is served): the materials the code names
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, CHEST, CLOCK, COBBLESTONE, COMPASS, COOKED_BEEF, CYAN_SHULKER_BOX, DIAMOND,
    EMERALD, ENDER_CHEST, ENDER_PEARL, GOLDEN_APPLE, GOLD_NUGGET, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, HOPPER, IRON_INGOT, IRON_PICKAXE, IRON_SWORD, NETHER_STAR, OAK_LOG, OBSIDIAN,
    PAPER, PLAYER_HEAD, SPAWNER, STONE, TORCH, REDSTONE_WIRE, PISTON, DISPENSER, TNT, FEATHER, ICE, ENDER_EYE, SPYGLASS,
    ZOMBIE_SPAWN_EGG, SKELETON_SPAWN_EGG, SPIDER_SPAWN_EGG, CREEPER_SPAWN_EGG, BLAZE_SPAWN_EGG,
    CAVE_SPIDER_SPAWN_EGG, ENDERMAN_SPAWN_EGG, WITCH_SPAWN_EGG, PIG_SPAWN_EGG, COW_SPAWN_EGG;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        // Null gives null here, whereas Bukkit's matchMaterial throws IllegalArgumentException.
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replaceAll("[ -]", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
