// Stand-in for the LuckPerms plug-in (not served by any registry): the served net.luckperms:api, for the members the code calls
package standin.plugins;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Groups come from standin/luckperms.yml, users too (a user not listed has "default"); each API
 * object is a proxy that answers the members the plug-in calls and refuses the rest.
 * {@code lp user <name> parent set <group>}, {@code lp user <name> meta setsuffix <priority> <suffix>} and
 * {@code lp user <name> meta removesuffix <priority>} change a user and fire UserDataRecalculateEvent;
 * {@code lp user <name> info} shows one.
 */
public final class LuckPermsPlugin extends JavaPlugin implements Listener {

    public static final String PLUGIN_YML = """
            name: LuckPerms
            version: 5.4-standin
            main: standin.plugins.LuckPermsPlugin
            commands:
              lp:
                aliases: [luckperms]
                usage: "/lp user <name> parent set <group> | meta setsuffix <priority> <suffix> | meta removesuffix <priority> | info"
                permission: luckperms.admin
            permissions:
              luckperms.admin:
                default: op
            """;

    private static final Object UNSUPPORTED = new Object();

    /** A LuckPerms user: its parent groups, primary group and suffix. */
    private final class UserData {
        final UUID uuid;
        final String name;
        final Set<String> parents = new LinkedHashSet<>();
        String primary = "default";
        String suffix;
        final User api;

        UserData(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
            parents.add("default");
            this.api = proxy(User.class, "User{" + name + "}", (m, a) -> switch (m) {
                case "getUniqueId" -> uuid;
                case "getUsername", "getFriendlyName" -> name;
                case "getPrimaryGroup" -> primary;
                case "setPrimaryGroup" -> {
                    String g = ((String) a[0]).toLowerCase(Locale.ROOT);
                    if (!parents.contains(g)) yield DataMutateResult.FAIL;
                    if (g.equals(primary)) yield DataMutateResult.FAIL_ALREADY_HAS;
                    primary = g;
                    yield DataMutateResult.SUCCESS;
                }
                case "data" -> nodeMap(this);
                case "getNodes" -> nodes(this);
                default -> UNSUPPORTED;
            });
        }
    }

    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();
    private final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new InputStreamReader(
                LuckPermsPlugin.class.getResourceAsStream("/standin/luckperms.yml"), StandardCharsets.UTF_8));
        ConfigurationSection gs = file.getConfigurationSection("groups");
        for (String name : gs.getKeys(false)) {
            String display = gs.getString(name + ".display-name");
            int weight = gs.getInt(name + ".weight");
            groups.put(name, proxy(Group.class, "Group{" + name + "}", (m, a) -> switch (m) {
                case "getName" -> name;
                case "getDisplayName" -> display;
                case "getFriendlyName" -> display != null ? display : name;
                // Always present here, and a group without a weight in the file gets 0, where
                // LuckPerms returns an empty OptionalInt for a group with no weight.
                case "getWeight" -> OptionalInt.of(weight);
                default -> UNSUPPORTED;
            }));
        }
        ConfigurationSection us = file.getConfigurationSection("users");
        if (us != null) {
            for (String name : us.getKeys(false)) setParent(user(Bukkit.getOfflinePlayer(name)), us.getString(name));
        }
        api = proxy(LuckPerms.class, "LuckPerms", (m, a) -> switch (m) {
            // A fixed value; LuckPerms returns the server name set in its own configuration.
            case "getServerName" -> "global";
            case "getUserManager" -> userManager();
            case "getGroupManager" -> groupManager();
            case "getEventBus" -> eventBus();
            case "getNodeBuilderRegistry" -> builders();
            default -> UNSUPPORTED;
        });
        // Only LuckPermsProvider receives the API; LuckPerms on Bukkit also registers it with the
        // server's services manager, so a services-manager lookup finds nothing here.
        setProvider(api);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        setProvider(null);
    }

    /** LuckPermsProvider takes the instance through a package-private method, which a platform calls reflectively. */
    private static void setProvider(LuckPerms instance) {
        try {
            Method m = instance == null ? LuckPermsProvider.class.getDeclaredMethod("unregister")
                    : LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            m.setAccessible(true);
            if (instance == null) m.invoke(null);
            else m.invoke(null, instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register the LuckPerms API", e);
        }
    }

    /** LuckPerms loads a user as they log in. */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Users are never unloaded: a player who quits stays in the map, unlike LuckPerms, which
        // unloads users after they leave.
        user(Bukkit.getOfflinePlayer(event.getUniqueId()), event.getName());
    }

    private UserData user(OfflinePlayer player) {
        return user(player, player.getName());
    }

    private UserData user(OfflinePlayer player, String name) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new UserData(id, name));
    }

    private void setParent(UserData user, String group) {
        user.parents.clear();
        user.parents.add(group);
        user.primary = group;
    }

    private void recalculated(UserData user) {
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, "UserDataRecalculateEvent", (m, a) -> switch (m) {
            case "getUser" -> user.api;
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> UNSUPPORTED;
        });
        for (Object[] s : subscriptions) {
            if (((Class<?>) s[0]).isInstance(event)) {
                @SuppressWarnings("unchecked")
                Consumer<Object> handler = (Consumer<Object>) s[1];
                try {
                    handler.accept(event);
                } catch (RuntimeException e) {
                    getLogger().warning("A subscriber of UserDataRecalculateEvent threw: " + e);
                }
            }
        }
    }

    // ---- API objects

    private UserManager userManager() {
        return proxy(UserManager.class, "UserManager", (m, a) -> switch (m) {
            case "getUser" -> a[0] instanceof UUID id ? api(users.get(id)) : users.values().stream()
                    .filter(u -> ((String) a[0]).equalsIgnoreCase(u.name)).findFirst().map(u -> u.api).orElse(null);
            // Completes at once without reading any storage; a user not yet known is created with
            // the default group.
            case "loadUser" -> CompletableFuture.completedFuture(
                    user(Bukkit.getOfflinePlayer((UUID) a[0]), a.length > 1 && a[1] != null ? (String) a[1] : null).api);
            // Nothing is stored: saving only fires UserDataRecalculateEvent for a known user,
            // whereas LuckPerms writes the user to its storage.
            case "saveUser" -> {
                UserData u = users.get(((User) a[0]).getUniqueId());
                if (u != null) recalculated(u);
                yield CompletableFuture.completedFuture(null);
            }
            case "isLoaded" -> users.containsKey((UUID) a[0]);
            case "getLoadedUsers" -> {
                Set<User> all = new LinkedHashSet<>();
                users.values().forEach(u -> all.add(u.api));
                yield all;
            }
            default -> UNSUPPORTED;
        });
    }

    private static User api(UserData u) {
        return u == null ? null : u.api;
    }

    private GroupManager groupManager() {
        return proxy(GroupManager.class, "GroupManager", (m, a) -> switch (m) {
            case "getGroup" -> groups.get(((String) a[0]).toLowerCase(Locale.ROOT));
            case "getLoadedGroups" -> new LinkedHashSet<>(groups.values());
            case "isLoaded" -> groups.containsKey(((String) a[0]).toLowerCase(Locale.ROOT));
            default -> UNSUPPORTED;
        });
    }

    private EventBus eventBus() {
        return proxy(EventBus.class, "EventBus", (m, a) -> switch (m) {
            case "subscribe" -> {
                // Only UserDataRecalculateEvent is ever posted, so a handler for an event type it
                // does not implement never runs; LuckPerms posts many other event types.
                Object[] s = {a[a.length - 2], a[a.length - 1]};
                subscriptions.add(s);
                yield proxy(EventSubscription.class, "EventSubscription", (m2, a2) -> switch (m2) {
                    case "getEventClass" -> s[0];
                    case "getHandler" -> s[1];
                    case "isActive" -> subscriptions.contains(s);
                    case "close" -> subscriptions.remove(s) ? null : null;
                    default -> UNSUPPORTED;
                });
            }
            default -> UNSUPPORTED;
        });
    }

    private NodeBuilderRegistry builders() {
        return proxy(NodeBuilderRegistry.class, "NodeBuilderRegistry", (m, a) -> switch (m) {
            case "forInheritance" -> {
                String[] group = {null};
                Object[] self = {null};
                self[0] = proxy(InheritanceNode.Builder.class, "InheritanceNode.Builder", (m2, a2) -> switch (m2) {
                    case "group" -> {
                        group[0] = a2[0] instanceof Group g ? g.getName() : (String) a2[0];
                        yield self[0];
                    }
                    // The argument is ignored, so built nodes always report true from getValue,
                    // unlike LuckPerms, which keeps the value given.
                    case "value" -> self[0];
                    case "build" -> inheritance(group[0]);
                    default -> UNSUPPORTED;
                });
                yield self[0];
            }
            default -> UNSUPPORTED;
        });
    }

    private InheritanceNode inheritance(String group) {
        String g = group.toLowerCase(Locale.ROOT);
        return proxy(InheritanceNode.class, "InheritanceNode{" + g + "}", (m, a) -> switch (m) {
            case "getGroupName" -> g;
            case "getKey" -> "group." + g;
            case "getValue" -> true;
            default -> UNSUPPORTED;
        });
    }

    /**
     * Only inheritance nodes: a suffix from /lp is held in a field and never shows as a node,
     * whereas LuckPerms stores suffixes as suffix nodes.
     */
    private List<Node> nodes(UserData user) {
        List<Node> list = new ArrayList<>();
        for (String p : user.parents) list.add(inheritance(p));
        return list;
    }

    private NodeMap nodeMap(UserData user) {
        return proxy(NodeMap.class, "NodeMap", (m, a) -> switch (m) {
            case "toCollection" -> nodes(user);
            case "add" -> {
                if (!(a[0] instanceof InheritanceNode n)) yield UNSUPPORTED;
                yield user.parents.add(n.getGroupName()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            }
            case "remove" -> {
                if (!(a[0] instanceof InheritanceNode n)) yield UNSUPPORTED;
                yield user.parents.remove(n.getGroupName()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            }
            case "clear" -> {
                if (a.length == 1 && a[0] instanceof Predicate<?> test) {
                    @SuppressWarnings("unchecked")
                    Predicate<Object> p = (Predicate<Object>) test;
                    user.parents.removeIf(name -> p.test(inheritance(name)));
                } else if (a.length == 0) {
                    user.parents.clear();
                } else {
                    yield UNSUPPORTED;
                }
                yield null;
            }
            default -> UNSUPPORTED;
        });
    }

    private static <T> T proxy(Class<T> type, String name, BiFunction<String, Object[], Object> body) {
        return type.cast(Proxy.newProxyInstance(LuckPermsPlugin.class.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            switch (m.getName()) {
                case "equals":
                    if (a.length == 1) return self == a[0];
                    break;
                case "hashCode":
                    if (a.length == 0) return System.identityHashCode(self);
                    break;
                case "toString":
                    if (a.length == 0) return name;
                    break;
                default:
                    break;
            }
            Object result = body.apply(m.getName(), a);
            if (result == UNSUPPORTED) {
                throw new UnsupportedOperationException("The LuckPerms stand-in has no " + type.getSimpleName() + "." + m.getName());
            }
            return result;
        }));
    }

    // ---- /lp

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("user")) return false;
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        UserData user = user(player);
        String action = args[2].toLowerCase(Locale.ROOT);
        if (action.equals("info")) {
            sender.sendMessage("[LP] " + user.name + ": primary " + user.primary + ", parents " + user.parents
                    + (user.suffix == null ? "" : ", suffix " + user.suffix));
            return true;
        }
        if (action.equals("parent") && args.length == 5 && args[3].equalsIgnoreCase("set")) {
            String group = args[4].toLowerCase(Locale.ROOT);
            if (!groups.containsKey(group)) {
                sender.sendMessage("[LP] There is no group " + group + ".");
                return true;
            }
            setParent(user, group);
            sender.sendMessage("[LP] " + user.name + " now inherits " + group + " only.");
            recalculated(user);
            return true;
        }
        if (action.equals("meta") && args.length >= 6 && args[3].equalsIgnoreCase("setsuffix")) {
            String suffix = String.join(" ", List.of(args).subList(5, args.length));
            if (suffix.length() >= 2 && suffix.startsWith("\"") && suffix.endsWith("\"")) suffix = suffix.substring(1, suffix.length() - 1);
            // One suffix per user, and the priority only appears in the reply; LuckPerms keeps
            // suffixes per priority.
            user.suffix = suffix;
            sender.sendMessage("[LP] Suffix of " + user.name + " set to " + suffix + " (priority " + args[4] + ").");
            recalculated(user);
            return true;
        }
        if (action.equals("meta") && args.length >= 5 && args[3].equalsIgnoreCase("removesuffix")) {
            // Removes the suffix whatever priority is given; LuckPerms removes only suffixes at
            // that priority.
            user.suffix = null;
            sender.sendMessage("[LP] Suffix of " + user.name + " removed (priority " + args[4] + ").");
            recalculated(user);
            return true;
        }
        return false;
    }
}
