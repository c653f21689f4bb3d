// Stand-in for the Bukkit API's Chunk (no Minecraft server is served)
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
    boolean isLoaded();
}
