// Stand-in for the Bukkit API's ShulkerBox block state (no Minecraft server is served)
package org.bukkit.block;

public interface ShulkerBox extends Container {
}
