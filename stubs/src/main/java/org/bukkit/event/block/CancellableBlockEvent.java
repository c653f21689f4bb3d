// Stand-in helper for the Bukkit API's cancellable block events (no Minecraft server is served)
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

abstract class CancellableBlockEvent extends BlockEvent implements Cancellable {

    private boolean cancel;

    CancellableBlockEvent(Block block) {
        super(block);
    }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
