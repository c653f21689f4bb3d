// Stand-in server's plug-in loader: builds a plug-in's main class from its plugin.yml and registers its commands and permissions
package standin.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginLoader {

    /** What a JavaPlugin reads about itself while it is being constructed. */
    public record Init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
    }

    private static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private PluginLoader() {
    }

    public static Init pending() {
        Init init = PENDING.get();
        if (init == null) throw new IllegalStateException("A plug-in is built only by the server's loader");
        return init;
    }

    static JavaPlugin load(StandInServer server, PluginDescriptionFile description, ClassLoader loader, File pluginsDir)
            throws ReflectiveOperationException {
        PENDING.set(new Init(server, description, new File(pluginsDir, description.getName()), loader));
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
        // Commands, and below them the permissions, are registered here as the plug-in loads,
        // before onLoad runs, whereas Bukkit registers both only when it enables the plug-in.
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> props = e.getValue();
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(a.toString());
            command.setAliases(aliases);
            if (props.get("description") != null) command.setDescription(props.get("description").toString());
            if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
            if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
            if (props.get("permission-message") != null) command.setPermissionMessage(props.get("permission-message").toString());
            server.registerCommand(command);
        }
        server.getPluginManager().addPermissions(description.getPermissions());
        plugin.onLoad();
        return plugin;
    }
}
