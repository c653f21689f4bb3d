// Stand-in for the Bukkit API's Cancellable (no Minecraft server is served)
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
