// Stand-in for the Bukkit API's FixedMetadataValue (no Minecraft server is served): a value that never changes
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {

    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override public Object value() { return value; }
    @Override public int asInt() { return value instanceof Number n ? n.intValue() : parse(); }
    @Override public long asLong() { return value instanceof Number n ? n.longValue() : parse(); }
    @Override public double asDouble() { return value instanceof Number n ? n.doubleValue() : parse(); }
    @Override public boolean asBoolean() { return value instanceof Boolean b ? b : Boolean.parseBoolean(asString()); }
    @Override public String asString() { return value == null ? "" : value.toString(); }
    @Override public Plugin getOwningPlugin() { return owningPlugin; }
    @Override public void invalidate() { }

    /**
     * Every non-number value is read as an int here, so "1.5" gives 0.0 from asDouble, unlike
     * Bukkit, which parses longs and doubles for those.
     */
    private int parse() {
        try {
            return Integer.parseInt(asString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
