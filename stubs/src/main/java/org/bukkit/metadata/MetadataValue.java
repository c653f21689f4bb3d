// Stand-in for the Bukkit API's MetadataValue (no Minecraft server is served)
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    long asLong();
    double asDouble();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
    void invalidate();
}
