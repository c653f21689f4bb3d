// Stand-in for the Bukkit API's LivingEntity (no Minecraft server is served)
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    boolean hasAI();
    void setAI(boolean ai);
    boolean isLeashed();
    Player getKiller();
}
