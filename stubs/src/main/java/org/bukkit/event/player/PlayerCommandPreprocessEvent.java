// Stand-in for the Bukkit API's PlayerCommandPreprocessEvent (no Minecraft server is served)
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private String message;
    private boolean cancel;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole line typed, starting with '/'. */
    public String getMessage() { return message; }
    public void setMessage(String command) { this.message = command; }
    public void setPlayer(Player player) { this.player = player; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
