// Stand-in for the Bukkit API's Mob (no Minecraft server is served)
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
