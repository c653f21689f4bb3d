// Stand-in for the Bukkit API's Listener (no Minecraft server is served)
package org.bukkit.event;

public interface Listener {
}
