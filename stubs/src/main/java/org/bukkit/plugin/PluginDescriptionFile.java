// Stand-in for the Bukkit API's PluginDescriptionFile (no Minecraft server is served): a plugin.yml read with SnakeYAML
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) {
        this(new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(String yaml) {
        this(new StringReader(yaml));
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // Checks only that these keys exist, unlike Bukkit, which also rejects a name with
        // characters other than letters, digits, spaces, dots, dashes or underscores.
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        // Keeps spaces in the name, unlike Bukkit, which turns them into underscores.
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        description = map.get("description") == null ? null : map.get("description").toString();
        List<String> a = strings(map.get("authors"));
        if (map.get("author") != null) a.add(0, map.get("author").toString());
        authors = a;
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) m.forEach((k, v) -> props.put(k.toString(), v));
                commands.put(e.getKey().toString(), props);
            }
        }
        // An unknown default-permission raises no error here: getByName gives null, that null
        // reaches Permission, and Permission turns it into OP, unlike Bukkit, which throws.
        PermissionDefault fallback = map.get("default-permission") == null ? PermissionDefault.OP
                : PermissionDefault.getByName(map.get("default-permission").toString());
        if (map.get("permissions") instanceof Map<?, ?> perms) readPermissions(perms, fallback);
    }

    private void readPermissions(Map<?, ?> perms, PermissionDefault fallback) {
        for (Map.Entry<?, ?> e : perms.entrySet()) {
            Map<?, ?> props = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
            PermissionDefault def = props.get("default") == null ? fallback
                    : PermissionDefault.getByName(props.get("default").toString());
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object kids = props.get("children");
            if (kids instanceof Map<?, ?> km) {
                for (Map.Entry<?, ?> k : km.entrySet()) {
                    if (k.getValue() instanceof Map<?, ?> nested) {
                        readPermissions(Map.of(k.getKey(), nested), fallback);
                        children.put(k.getKey().toString(), true);
                    } else {
                        children.put(k.getKey().toString(), !Boolean.FALSE.equals(k.getValue()));
                    }
                }
            } else {
                for (String k : strings(kids)) children.put(k, true);
            }
            Object desc = props.get("description");
            permissions.add(new Permission(e.getKey().toString(), desc == null ? null : desc.toString(),
                    def == null ? fallback : def, children));
        }
    }

    /**
     * A single value becomes a one-item list, unlike Bukkit, which rejects a non-list value for
     * authors, depend or softdepend.
     */
    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(o.toString());
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public List<String> getAuthors() { return Collections.unmodifiableList(authors); }
    public List<String> getDepend() { return Collections.unmodifiableList(depend); }
    public List<String> getSoftDepend() { return Collections.unmodifiableList(softDepend); }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
