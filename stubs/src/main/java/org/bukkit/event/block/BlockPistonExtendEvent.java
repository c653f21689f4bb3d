// Stand-in for the Bukkit API's BlockPistonExtendEvent (no Minecraft server is served)
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    public BlockPistonExtendEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}
