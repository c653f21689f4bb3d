// Stand-in for the Bukkit API's HandlerList (no Minecraft server is served): only its static unregistering is called
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.server.SPluginManager;

public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        ((SPluginManager) Bukkit.getPluginManager()).unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ((SPluginManager) Bukkit.getPluginManager()).unregister(plugin);
    }
}
