// Stand-in for the Bukkit API's EntityType (no Minecraft server is served): the types the code names
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, TNT, ZOMBIE, SKELETON, SPIDER, CREEPER, BLAZE, CAVE_SPIDER, ENDERMAN, WITCH, PIG, COW
}
