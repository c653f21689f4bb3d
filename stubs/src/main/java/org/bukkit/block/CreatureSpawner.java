// Stand-in for the Bukkit API's CreatureSpawner block state (no Minecraft server is served)
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();
    void setSpawnedType(EntityType type);
}
