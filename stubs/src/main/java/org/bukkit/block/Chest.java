// Stand-in for the Bukkit API's Chest block state (no Minecraft server is served)
package org.bukkit.block;

public interface Chest extends Container {
}
