// Stand-in for a Minecraft (Paper) server, which no registry serves: runs plug-ins as a server does and reads host lines
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import standin.plugins.LuckPermsPlugin;
import standin.plugins.PlaceholderApiPlugin;
import standin.plugins.VaultPlugin;

/**
 * A small stand-in for a Paper server, enough to run plug-ins as a server runs them.
 *
 * <p>In tests: {@code StandInServer s = StandInServer.start(dir)} loads the Vault, LuckPerms and
 * PlaceholderAPI stand-ins and every plug-in whose plugin.yml is on the class path (data under
 * {@code dir/plugins/<name>}) and enables them; the calling thread is the server's main thread.
 * {@code s.line("join Alice")} runs a host line or console command (see {@link #line}), waits for
 * the async tasks it started and the main-thread tasks due now, and returns what was printed;
 * {@code s.ticks(n)} advances the scheduler n ticks (20 a second), nothing runs by itself;
 * {@code s.output()} returns what was printed since it was last taken; {@code s.stop()} disables
 * the plug-ins.
 *
 * <p>From start.sh: {@code main(runDir)} loads {@code runDir/plugins/*.jar}, ticks 20 times a second
 * and reads lines from standard input until EOF or {@code stop}.
 */
public final class StandInServer implements Server {

    private static final String HELP = "host lines: join <player> [ip] | quit <player> | op|deop <player> | perm <player> <node>"
            + " | as <player> <command> | chat <player> <text> | click <player> <raw slot> [right|shift] | close <player>"
            + " | give <player> <material> [amount] | move <player> <x> <y> <z> | die <player> [killer] | fire redstone|piston|hopper|place|break|dispense|explode|itemspawn <player> [times]"
            + " | tab <player|console> <command line> | wait <ticks> | discord … | stop; anything else is a console command";

    private final Path runDir;
    private final File pluginsDir;
    private final Out out;
    private final boolean realTime;
    private final SScheduler scheduler = new SScheduler();
    private final SPluginManager pluginManager = new SPluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Console console = new Console(this);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<SPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final long[] tickStarts = new long[100];
    private final long[] tickNanos = new long[100];
    private long tickCount;
    private volatile Thread mainThread;
    private int nextPort = 50000;
    private final java.util.concurrent.ExecutorService asyncEvents = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async event");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(Path runDir, boolean echo, boolean realTime) {
        this.runDir = runDir.toAbsolutePath();
        this.pluginsDir = this.runDir.resolve("plugins").toFile();
        this.out = new Out(echo);
        this.realTime = realTime;
        worlds.add(new SWorld(this, "world"));
    }

    // ------------------------------------------------------------------ test entry

    /** Starts a server in dir with the plug-ins found on the class path; the caller's thread is its main thread. */
    public static StandInServer start(Path dir) {
        StandInServer server = new StandInServer(dir, Boolean.getBoolean("standin.echo"), false);
        server.boot(false);
        return server;
    }

    /** Runs a host line or console command (as typed into start.sh) and returns what was printed since the last take. */
    public String line(String line) {
        run(line);
        settle();
        return output();
    }

    /** Advances the scheduler by n ticks, running each tick's tasks and waiting for the async ones. */
    public void ticks(long n) {
        for (long i = 0; i < n; i++) tick();
        settle();
    }

    /** What was printed since the last call. */
    public String output() {
        return out.take();
    }

    /** Disables the plug-ins in reverse order of loading and stops the scheduler. */
    public void stop() {
        List<JavaPlugin> reverse = new ArrayList<>(loaded);
        Collections.reverse(reverse);
        for (JavaPlugin p : reverse) pluginManager.disablePlugin(p);
        scheduler.shutdown();
        asyncEvents.shutdownNow();
        saveProfiles();
    }

    // ------------------------------------------------------------------ start.sh entry

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), true, true);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String eof = new String("EOF");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // end of input
            }
            lines.add(eof);
        }, "Console reader");
        reader.setDaemon(true);
        server.boot(true);
        server.out.raw("[host] ready; " + HELP);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == eof || (line != null && line.trim().equals("stop"))) break;
            if (line != null) {
                server.out.raw("> " + line);
                server.run(line);
                server.settle();
            }
            if (System.nanoTime() >= next) {
                server.tick();
                next += 50_000_000L;
                if (next < System.nanoTime()) next = System.nanoTime() + 50_000_000L;
            }
        }
        server.settle();
        server.stop();
        server.out.raw("[host] stopped");
        System.exit(0);
    }

    // ------------------------------------------------------------------ start-up

    private void boot(boolean fromJars) {
        mainThread = Thread.currentThread();
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(out.handler());
        root.setLevel(Level.INFO);
        pluginsDir.mkdirs();
        loadProfiles();
        if (fromJars) startServices();
        try {
            for (String yml : List.of(VaultPlugin.PLUGIN_YML, LuckPermsPlugin.PLUGIN_YML, PlaceholderApiPlugin.PLUGIN_YML)) {
                load(new PluginDescriptionFile(yml), StandInServer.class.getClassLoader());
            }
            if (fromJars) loadJars();
            else loadFromClassPath();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-ins", e);
        }
        for (JavaPlugin p : loaded) pluginManager.enablePlugin(p);
        Logger.getLogger("Server").info("Done: " + loaded.stream().filter(JavaPlugin::isEnabled).count() + " of "
                + loaded.size() + " plug-ins enabled");
        settle();
    }

    private void load(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        Logger.getLogger("Server").info("Loading " + description.getFullName());
        JavaPlugin plugin = PluginLoader.load(this, description, loader, pluginsDir);
        pluginManager.add(plugin);
        loaded.add(plugin);
    }

    private void loadFromClassPath() throws IOException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> ymls = loader.getResources("plugin.yml");
        while (ymls.hasMoreElements()) {
            try (InputStream in = ymls.nextElement().openStream()) {
                load(new PluginDescriptionFile(in), loader);
            }
        }
    }

    private void loadJars() throws IOException, ReflectiveOperationException {
        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                Logger.getLogger("Server").warning(jar.getName() + " holds no plugin.yml");
                continue;
            }
            try (InputStream in = yml.openStream()) {
                load(new PluginDescriptionFile(in), loader);
            }
        }
    }

    /** The outside-service stand-ins, when their class is on the class path. */
    private void startServices() {
        Class<?> services = servicesClass();
        if (services == null) return;
        try {
            services.getMethod("start", Path.class).invoke(null, runDir);
        } catch (ReflectiveOperationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Could not start the service stand-ins", e);
        }
    }

    private static Class<?> servicesClass() {
        try {
            return Class.forName("standin.services.Services");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            commands.putIfAbsent(key, command);
            commands.putIfAbsent(prefix + key, command);
        }
    }

    // ------------------------------------------------------------------ ticking

    private void tick() {
        long start = System.nanoTime();
        scheduler.advance();
        for (SPlayer p : online) p.profile.addStatistic(Statistic.PLAY_ONE_MINUTE, 1);
        scheduler.pump();
        synchronized (tickNanos) {
            int i = (int) (tickCount++ % tickNanos.length);
            tickStarts[i] = start;
            tickNanos[i] = System.nanoTime() - start;
        }
    }

    /** Runs what is due now until nothing is left, waiting for the async tasks started on the way. */
    void settle() {
        for (int guard = 0; guard < 1000; guard++) {
            scheduler.awaitIdle(realTime ? 3000 : 10000);
            if (!scheduler.pump()) return;
        }
    }

    // ------------------------------------------------------------------ host lines

    /** Runs one line: a host action (see HELP) or else a console command. */
    void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        String[] w = trimmed.split("\\s+", 3);
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "join" -> join(arg(w, 1), w.length > 2 ? w[2].trim() : "127.0.0.1");
                case "quit" -> disconnect(online(arg(w, 1)), "\u00A7e" + arg(w, 1) + " left the game");
                case "op", "deop" -> {
                    OfflinePlayer p = getOfflinePlayer(arg(w, 1));
                    remember(p);
                    p.setOp(verb.equals("op"));
                    out.raw("[host] " + p.getName() + (verb.equals("op") ? " is now an operator" : " is no longer an operator"));
                }
                case "perm" -> {
                    OfflinePlayer p = getOfflinePlayer(arg(w, 1));
                    Profile profile = remember(p);
                    synchronized (profile) {
                        profile.granted.add(arg(w, 2));
                    }
                    saveProfiles();
                    out.raw("[host] " + p.getName() + " now has " + arg(w, 2));
                }
                case "as" -> command(online(arg(w, 1)), arg(w, 2));
                case "chat" -> chat(online(arg(w, 1)), arg(w, 2));
                case "click" -> click(online(arg(w, 1)), arg(w, 2));
                case "close" -> online(arg(w, 1)).closeInventory();
                case "give" -> give(online(arg(w, 1)), arg(w, 2));
                case "move" -> move(online(arg(w, 1)), arg(w, 2));
                case "die" -> die(online(arg(w, 1)), w.length > 2 ? online(w[2].trim()) : null);
                case "fire" -> fire(w);
                case "tab" -> {
                    CommandSender sender = arg(w, 1).equalsIgnoreCase("console") ? console : online(arg(w, 1));
                    String typed = line.stripLeading().substring(w[0].length()).stripLeading().substring(w[1].length()).stripLeading();
                    out.raw("[tab " + sender.getName() + "] " + String.join(", ", complete(sender, typed)));
                }
                case "wait" -> waitTicks(Long.parseLong(arg(w, 1)));
                case "discord" -> discord(trimmed);
                case "help", "?" -> out.raw("[host] " + HELP);
                default -> dispatchCommand(console, trimmed);
            }
        } catch (IllegalArgumentException e) {
            out.raw("[host] " + e.getMessage());
        }
    }

    private static String arg(String[] w, int i) {
        if (w.length <= i) throw new IllegalArgumentException("missing argument; " + HELP);
        return w[i].trim();
    }

    private SPlayer online(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return (SPlayer) p;
    }

    private void waitTicks(long n) throws IllegalArgumentException {
        if (!realTime) {
            for (long i = 0; i < n; i++) tick();
            return;
        }
        long next = System.nanoTime();
        for (long i = 0; i < n; i++) {
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick();
            next += 50_000_000L;
        }
    }

    private void discord(String line) {
        Class<?> services = servicesClass();
        if (services == null) {
            out.raw("[host] no Discord stand-in on the class path");
            return;
        }
        try {
            Object taken = services.getMethod("handle", String.class).invoke(null, line);
            if (!Boolean.TRUE.equals(taken)) out.raw("[host] the Discord stand-in did not take: " + line);
        } catch (InvocationTargetException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Discord stand-in failed on: " + line, e.getCause());
        } catch (ReflectiveOperationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Discord stand-in unusable", e);
        }
    }

    /** Fires an event on a thread of its own, as a server does with its async events, and waits for it. */
    private void callAsync(Event event) {
        try {
            asyncEvents.submit(() -> pluginManager.callEvent(event)).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
            Logger.getLogger("Server").log(Level.SEVERE, event.getEventName() + " did not finish", e);
        }
    }

    private void join(String name, String ip) {
        // A second login under the same name is refused here, whereas a real server lets it in and
        // kicks the player already online.
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (IOException e) {
            throw new IllegalArgumentException("not an address: " + ip);
        }
        OfflinePlayer known = getOfflinePlayer(name);
        Profile profile = known instanceof Profile p ? p : ((SPlayer) known).profile;
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(profile.name, address, profile.uuid);
        callAsync(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out.print("[login refused " + name + "]", pre.getKickMessage());
            return;
        }
        SPlayer player = new SPlayer(this, profile, new InetSocketAddress(address, nextPort++), worlds.get(0).getSpawnLocation());
        PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
        if (online.size() >= getMaxPlayers()) login.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full");
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out.print("[login refused " + name + "]", login.getKickMessage());
            return;
        }
        remember(profile);
        profile.online = player;
        online.add(player);
        if (profile.firstPlayed == 0) profile.firstPlayed = System.currentTimeMillis();
        PlayerJoinEvent join = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) out.print("[broadcast]", join.getJoinMessage());
        saveProfiles();
    }

    /** A player leaves (quit or kick): their inventory closes, PlayerQuitEvent fires, and they are gone. */
    void disconnect(SPlayer player, String quitMessage) {
        if (!online.contains(player)) return;
        player.closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, quitMessage);
        pluginManager.callEvent(quit);
        online.remove(player);
        player.profile.online = null;
        player.profile.lastPlayed = System.currentTimeMillis();
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) out.print("[broadcast]", quit.getQuitMessage());
        saveProfiles();
    }

    private void command(SPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        dispatchCommand(event.getPlayer(), event.getMessage().substring(1));
    }

    private void chat(SPlayer player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new java.util.LinkedHashSet<>(online));
        callAsync(event);
        if (event.isCancelled()) return;
        // The recipients set, which a listener may have changed, is not used here: the line is
        // printed once, whereas a server sends it to each recipient.
        out.print("[chat]", String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
    }

    private void click(SPlayer player, String rest) {
        String[] a = rest.split("\\s+");
        int raw = Integer.parseInt(a[0]);
        ClickType type = a.length < 2 ? ClickType.LEFT : switch (a[1].toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("click type is right or shift");
        };
        InventoryView view = player.getOpenInventory();
        if (raw < 0 || raw >= view.getTopInventory().getSize() + 36) throw new IllegalArgumentException("no raw slot " + raw);
        ItemStack item = view.getItem(raw);
        out.raw("[click " + player.getName() + "] slot " + raw + " of \"" + Out.strip(view.getTitle()) + "\": "
                + (item == null ? "empty" : SItemMeta.describe(item)));
        ItemStack[] top = view.getTopInventory().getContents();
        ItemStack[] own = player.getInventory().getContents();
        ItemStack cursor = player.getItemOnCursor() == null ? null : player.getItemOnCursor().clone();
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) moveItems(player, view, event);
        settle();
        if (player.getOpenInventory() == view && !Arrays.equals(top, view.getTopInventory().getContents())) {
            out.raw("[inventory " + player.getName() + "] now \"" + Out.strip(view.getTitle()) + "\"");
            player.printContents(view.getTopInventory());
        }
        if (!Arrays.equals(own, player.getInventory().getContents())) {
            out.raw("[inventory " + player.getName() + "] own inventory now");
            player.printContents(player.getInventory());
        }
        ItemStack now = player.getItemOnCursor();
        if (!java.util.Objects.equals(cursor, now)) {
            out.raw("[cursor " + player.getName() + "] " + (now == null ? "empty" : SItemMeta.describe(now)));
        }
    }

    /**
     * What a click nobody cancelled does to the items: shift moves the stack into the other
     * inventory; left picks up, puts down, stacks onto or swaps with the cursor; right picks up
     * half or puts down one.
     */
    private static void moveItems(SPlayer player, InventoryView view, InventoryClickEvent event) {
        Inventory clicked = event.getClickedInventory();
        int slot = event.getSlot();
        ItemStack inSlot = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        if (event.isShiftClick()) {
            if (inSlot == null) return;
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(inSlot);
            clicked.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else if (cursor == null) {
            if (inSlot == null) return;
            int take = event.isRightClick() ? (inSlot.getAmount() + 1) / 2 : inSlot.getAmount();
            ItemStack picked = inSlot.clone();
            picked.setAmount(take);
            player.setItemOnCursor(picked);
            if (take == inSlot.getAmount()) {
                clicked.setItem(slot, null);
            } else {
                ItemStack rest = inSlot.clone();
                rest.setAmount(inSlot.getAmount() - take);
                clicked.setItem(slot, rest);
            }
        } else if (inSlot == null || inSlot.isSimilar(cursor)) {
            int there = inSlot == null ? 0 : inSlot.getAmount();
            int put = Math.min(event.isRightClick() ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - there);
            if (put <= 0) return;
            ItemStack placed = cursor.clone();
            placed.setAmount(there + put);
            clicked.setItem(slot, placed);
            ItemStack rest = cursor.clone();
            rest.setAmount(cursor.getAmount() - put);
            player.setItemOnCursor(rest.getAmount() > 0 ? rest : null);
        } else {
            clicked.setItem(slot, cursor);
            player.setItemOnCursor(inSlot);
        }
    }

    /** As a server's /give: the items go into the player's inventory. */
    private void give(SPlayer player, String rest) {
        String[] a = rest.split("\\s+");
        Material material = Material.matchMaterial(a[0]);
        if (material == null || material.isAir()) throw new IllegalArgumentException("no material " + a[0]);
        int amount = a.length > 1 ? Integer.parseInt(a[1]) : 1;
        // Whatever does not fit is only reported here, whereas the vanilla /give drops the
        // remainder at the player's feet as item entities.
        Map<Integer, ItemStack> left = player.getInventory().addItem(new ItemStack(material, amount));
        out.raw("[host] gave " + player.getName() + " " + material + " x" + amount
                + (left.isEmpty() ? "" : " (" + left.get(0).getAmount() + " did not fit)"));
    }

    /** The player walks to x y z; a cancelled PlayerMoveEvent keeps them where they were. */
    private void move(SPlayer player, String xyz) {
        String[] c = xyz.split("\\s+");
        if (c.length != 3) throw new IllegalArgumentException("move <player> <x> <y> <z>");
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(c[0]), Double.parseDouble(c[1]),
                Double.parseDouble(c[2]), from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        Location now = event.isCancelled() ? from : event.getTo();
        player.teleport(now);
        out.raw("[move " + player.getName() + "] " + (event.isCancelled() ? "stopped at " : "now at ")
                + now.getWorld().getName() + " " + now.getX() + "," + now.getY() + "," + now.getZ());
    }

    private void die(SPlayer player, SPlayer killer) {
        player.setKiller(killer);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : player.getInventory().getContents()) if (i != null) drops.add(i);
        String message = killer == null ? player.getName() + " died" : player.getName() + " was slain by " + killer.getName();
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, message);
        pluginManager.callEvent(event);
        player.profile.addStatistic(Statistic.DEATHS, 1);
        if (killer != null) killer.profile.addStatistic(Statistic.PLAYER_KILLS, 1);
        // The drops list goes into the event but is never spawned as items in the world. The
        // player is moved straight to spawn without a PlayerRespawnEvent, whereas a real server
        // drops the items and fires that event on respawn.
        if (!event.getKeepInventory()) player.getInventory().clear();
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) out.print("[broadcast]", event.getDeathMessage());
        player.teleport(player.getWorld().getSpawnLocation());
        player.setKiller(null);
    }

    /** World events at the player's feet, for the optimizer's limits. */
    private void fire(String[] w) {
        String kind = arg(w, 1).toLowerCase(Locale.ROOT);
        String[] rest = arg(w, 2).split("\\s+");
        SPlayer player = online(rest[0]);
        int times = rest.length > 1 ? Integer.parseInt(rest[1]) : 1;
        Location at = player.getLocation();
        World world = at.getWorld();
        SBlock block = (SBlock) at.getBlock();
        int stopped = 0;
        for (int i = 0; i < times; i++) {
            Event event = switch (kind) {
                case "redstone" -> new BlockRedstoneEvent(placed(block, Material.REDSTONE_WIRE), 0, 15);
                case "piston" -> new BlockPistonExtendEvent(placed(block, Material.PISTON),
                        List.of(placed(world.getBlockAt(block.getX() + 1, block.getY(), block.getZ()), Material.STONE)));
                case "hopper" -> new InventoryMoveItemEvent(placed(block, Material.HOPPER).inventory(),
                        new ItemStack(Material.COBBLESTONE),
                        placed((SBlock) world.getBlockAt(block.getX(), block.getY() - 1, block.getZ()), Material.CHEST).inventory(), true);
                case "place" -> new BlockPlaceEvent(placed(block, Material.HOPPER), player);
                case "break" -> new BlockBreakEvent(block, player);
                case "dispense" -> new BlockDispenseEvent(placed(block, Material.DISPENSER), new ItemStack(Material.ARROW));
                case "explode" -> new ExplosionPrimeEvent(new SEntity(EntityType.TNT, at), 4f, false);
                case "itemspawn" -> new ItemSpawnEvent(new SEntity.SItem(new ItemStack(Material.COBBLESTONE), at));
                default -> throw new IllegalArgumentException("no world event " + kind);
            };
            pluginManager.callEvent(event);
            boolean blocked = event instanceof Cancellable c ? c.isCancelled()
                    : event instanceof BlockRedstoneEvent r && r.getNewCurrent() == r.getOldCurrent();
            if (blocked) {
                stopped++;
                if (event instanceof BlockPlaceEvent) block.put(Material.AIR);
            } else if (event instanceof BlockBreakEvent) {
                block.put(Material.AIR);
            } else if (event instanceof ItemSpawnEvent s) {
                ((SWorld) world).entities.add(s.getEntity());
            }
        }
        out.raw("[fire] " + kind + " x" + times + " at " + world.getName() + " " + block.getX() + "," + block.getY() + ","
                + block.getZ() + ": " + stopped + (kind.equals("redstone") ? " throttled" : " cancelled"));
    }

    private static SBlock placed(Block block, Material type) {
        if (block.getType() != type) ((SBlock) block).put(type);
        return (SBlock) block;
    }

    /** Tab completion of a command line, as a client asks for it. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ------------------------------------------------------------------ known players

    private Profile remember(OfflinePlayer player) {
        Profile profile = player instanceof SPlayer p ? p.profile : (Profile) player;
        profiles.putIfAbsent(profile.uuid, profile);
        return profiles.get(profile.uuid);
    }

    private File profilesFile() {
        return runDir.resolve("players.yml").toFile();
    }

    private void loadProfiles() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(profilesFile());
        ConfigurationSection all = yml.getConfigurationSection("players");
        if (all == null) return;
        for (String id : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(id);
            Profile p = new Profile(this, s.getString("name"), UUID.fromString(id));
            p.op = s.getBoolean("op");
            p.granted.addAll(s.getStringList("permissions"));
            p.firstPlayed = s.getLong("first-played");
            p.lastPlayed = s.getLong("last-played");
            ConfigurationSection stats = s.getConfigurationSection("statistics");
            if (stats != null) for (String k : stats.getKeys(false)) p.stats.put(Statistic.valueOf(k), stats.getInt(k));
            profiles.put(p.uuid, p);
        }
    }

    synchronized void saveProfiles() {
        YamlConfiguration yml = new YamlConfiguration();
        for (Profile p : profiles.values()) {
            String base = "players." + p.uuid;
            yml.set(base + ".name", p.name);
            yml.set(base + ".op", p.op);
            synchronized (p) {
                yml.set(base + ".permissions", new ArrayList<>(p.granted));
                Map<String, Object> stats = new LinkedHashMap<>();
                p.stats.forEach((k, v) -> stats.put(k.name(), v));
                yml.set(base + ".statistics", stats);
            }
            yml.set(base + ".first-played", p.firstPlayed);
            yml.set(base + ".last-played", p.lastPlayed);
        }
        try {
            yml.save(profilesFile());
        } catch (IOException e) {
            Logger.getLogger("Server").warning("Could not save players.yml: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ Server

    Out out() {
        return out;
    }

    /**
     * A snapshot in this stub, whereas a real server returns a read-only live view, so a
     * collection kept across a join or quit changes there but not here.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (SPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (SPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (SPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The online player, a known player, or (not remembered) a new one with the offline-mode uuid of the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Profile known : profiles.values()) if (name.equalsIgnoreCase(known.name)) return known;
        return new Profile(this, name, Profile.offlineUuid(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        Profile known = profiles.get(id);
        return known != null ? known : new Profile(this, null, id);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return profiles.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public int broadcastMessage(String message) {
        out.print("[broadcast]", message);
        return online.size();
    }

    @Override public SScheduler getScheduler() { return scheduler; }
    @Override public SPluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }

    /** Ticks per second over the last 100 ticks, at most 20. */
    @Override
    public double[] getTPS() {
        double tps = 20;
        synchronized (tickNanos) {
            int n = (int) Math.min(tickCount, tickStarts.length);
            if (n > 1) {
                long newest = tickStarts[(int) ((tickCount - 1) % tickStarts.length)];
                long oldest = tickStarts[(int) ((tickCount - n) % tickStarts.length)];
                if (newest > oldest) tps = Math.min(20, (n - 1) * 1e9 / (newest - oldest));
            }
        }
        // All three entries hold the same value in this stub, whereas Paper gives averages over
        // the last 1, 5 and 15 minutes.
        return new double[] {tps, tps, tps};
    }

    /** Milliseconds a tick took, on average over the last 100. */
    @Override
    public double getAverageTickTime() {
        synchronized (tickNanos) {
            int n = (int) Math.min(tickCount, tickNanos.length);
            if (n == 0) return 0;
            long sum = 0;
            for (int i = 0; i < n; i++) sum += tickNanos[i];
            return sum / (double) n / 1e6;
        }
    }

    /**
     * Only the single world made in the constructor, named world, whereas a real server by default
     * also loads a nether and an end world.
     */
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /**
     * Always 20 in this stub, whereas a real server takes max-players from server.properties.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        if (command == null) {
            if (sender instanceof Player p) p.sendMessage("\u00A7cUnknown command: /" + label);
            else out.raw("[unhandled] " + commandLine);
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            Logger.getLogger("Server").log(Level.SEVERE, "/" + commandLine + " failed", t);
            sender.sendMessage("\u00A7cAn internal error occurred while running that command.");
        }
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // This check lets size 0 and negative multiples of 9 through, whereas Bukkit requires a
        // size from 9 to 54.
        if (size % 9 != 0 || size > 54) throw new IllegalArgumentException("A chest inventory holds 9 to 54 slots in rows of 9: " + size);
        return new SInventory(size, title, owner);
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "standin (MC: 1.21)"; }
    @Override public String getBukkitVersion() { return "1.21-R0.1-SNAPSHOT"; }
}
