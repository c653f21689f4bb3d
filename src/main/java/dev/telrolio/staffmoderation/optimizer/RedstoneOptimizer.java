/*
 * Throttles server load from redstone, pistons, hoppers, dispensers, explosions and item spawns.
 * It counts events per chunk (and per block for redstone) in sliding time windows, then cancels or
 * damps an event once a count passes a limit read from optimizer/redstone.yml. Window lengths and
 * limits shrink when the sampled TPS drops below a threshold. Timer tasks evict idle windows,
 * sample TPS, switch mob AI off by distance to players, cull entities over per-type chunk caps,
 * and clear dropped items after a broadcast countdown. Config must be loaded before tasks are
 * scheduled, and reloading or disabling gives AI back to the mobs this class froze.
 */
package dev.telrolio.staffmoderation.optimizer;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.scheduler.SchedulerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

public class RedstoneOptimizer implements Listener {

    private final StaffModeration plugin;
    /**
     * Replaced wholesale by loadConfig, and handlers and tasks read values from it on each call,
     * except the mob AI task and the timer intervals, which are captured when scheduled.
     */
    private FileConfiguration cfg;
    /**
     * Master switch; isEnabled requires it as well as the module's own flag, so turning it off
     * silences the listeners and tasks that go through isEnabled without touching the file.
     */
    private boolean globalEnabled = true;

    /**
     * Sliding-window counters keyed by "world:chunkX:chunkZ" strings, except redstoneBlock, which
     * is keyed per block position; entries are created on first event and dropped by the eviction
     * task once idle.
     */
    private final Map<String, RateWindow> redstoneChunk = new ConcurrentHashMap<>();
    private final Map<String, RateWindow> redstoneBlock = new ConcurrentHashMap<>();
    private final Map<String, RateWindow> pistonChunk = new ConcurrentHashMap<>();
    private final Map<String, RateWindow> hopperTransfer = new ConcurrentHashMap<>();
    private final Map<String, RateWindow> dispenserFire = new ConcurrentHashMap<>();
    private final Map<String, RateWindow> explosionChunk = new ConcurrentHashMap<>();
    private final Map<String, RateWindow> itemSpawnChunk = new ConcurrentHashMap<>();
    /**
     * Hoppers placed per chunk since startup or the last reload; placement raises it and breaking
     * lowers it, floored at zero, and a break never creates an entry.
     */
    private final Map<String, Integer> hopperPlaced = new ConcurrentHashMap<>();

    /**
     * Running totals since this optimizer was created; reload does not reset them.
     */
    private final AtomicLong totalRedstoneThrottled = new AtomicLong();
    private final AtomicLong totalPistonCancelled = new AtomicLong();
    private final AtomicLong totalItemsCleared = new AtomicLong();
    private final AtomicLong totalEntityCulled = new AtomicLong();
    private final AtomicLong totalExplosionCancelled = new AtomicLong();
    /**
     * Highest windowed redstone count seen per chunk, wiped every 600 ticks, so stats show peaks
     * from roughly the last half minute.
     */
    private final Map<String, Long> redstoneHotspots = new ConcurrentHashMap<>();

    private final List<SchedulerAdapter.SchedulerTask> tasks = new ArrayList<>();
    /**
     * Seconds left in the drop-clear countdown; -1 means no countdown is running, and cancelTasks
     * resets it to that.
     */
    private final AtomicInteger clearCountdown = new AtomicInteger(-1);
    private SchedulerAdapter.SchedulerTask countdownTask;
    /**
     * Written by an async sampler every 80 ticks and read by event handlers on other threads,
     * hence volatile; starts at 20 so nothing tightens before the first sample.
     */
    private volatile double lastTps = 20.0;
    // Only mobs the reducer switched off are recorded, so it gives AI back to just those mobs and
    // leaves AI that something else turned off untouched.
    private final Set<UUID> disabledByUs = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public RedstoneOptimizer(StaffModeration plugin) {
        this.plugin = plugin;
        // The config must load first because the registered handlers and the scheduled tasks read
        // cfg straight away.
        loadConfig(false);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        scheduleTasks();
        printModuleStatus();
    }

    private void printModuleStatus() {
        String ver = plugin.getDescription().getVersion();
        plugin.getLogger().info("§b[Optimizer] §7RedstoneOptimizer §fv" + ver + " §7loaded.");
        // Each tag goes through isEnabled, so with the global switch off every module prints red
        // whatever the file says.
        plugin.getLogger().info("§7[Optimizer] Modules: "
                + statusTag("Redstone", isEnabled("redstone-limiter"))
                + statusTag("Piston", isEnabled("piston-limiter"))
                + statusTag("Hopper", isEnabled("hopper-limiter"))
                + statusTag("Dispenser", isEnabled("dispenser-limiter"))
                + statusTag("TNT", isEnabled("explosion-limiter"))
                + statusTag("MobAI", isEnabled("mob-ai-reducer"))
                + statusTag("DropClear", isEnabled("auto-drop-clear"))
                + statusTag("EntityCap", isEnabled("entity-limiter")));
    }

    private String statusTag(String name, boolean on) {
        return (on ? "§a" : "§c") + name + "§7 ";
    }

    /**
     * Creates the file from the bundled copy, or empty if the jar holds none, when it is missing;
     * an existing file is copied to redstone.yml.bak only when createBackup is set, which reload
     * does. The bundled file is then attached as the config's defaults.
     */
    public void loadConfig(boolean createBackup) {
        File dir = new File(plugin.getDataFolder(), "optimizer");
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, "redstone.yml");
        if (!f.exists()) {
            try (InputStream in = plugin.getResource("optimizer/redstone.yml")) {
                if (in != null) java.nio.file.Files.copy(in, f.toPath());
                else f.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("[Optimizer] Could not create redstone.yml: " + e.getMessage());
            }
        } else if (createBackup) {
            try {
                File bak = new File(dir, "redstone.yml.bak");
                java.nio.file.Files.copy(f.toPath(), bak.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("[Optimizer] Backed up redstone.yml → redstone.yml.bak");
            } catch (IOException ignored) {}
        }
        cfg = YamlConfiguration.loadConfiguration(f);
        try (InputStream defs = plugin.getResource("optimizer/redstone.yml")) {
            if (defs != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defs, StandardCharsets.UTF_8));
                cfg.setDefaults(defaults);
                cfg.options().copyDefaults(true);
            }
        } catch (IOException ignored) {}
        plugin.getLogger().info("[Optimizer] Config loaded — optimizer/redstone.yml");
    }

    public void loadConfig() { loadConfig(false); }

    public void reload() {
        // Old timers must stop before new ones start, otherwise the eviction, TPS and reducer
        // tasks would each run twice.
        cancelTasks();
        // The mobs the old reducer task froze get their AI back; a new task freezes them again.
        for (World w : Bukkit.getWorlds())
            for (Entity e : w.getEntities())
                if (e instanceof Mob m && disabledByUs.remove(m.getUniqueId())) m.setAI(true);
        // Clearing the counters means every rate limit, hopper count and hotspot restarts from
        // zero under the new settings.
        redstoneChunk.clear(); redstoneBlock.clear(); pistonChunk.clear();
        hopperTransfer.clear(); dispenserFire.clear(); explosionChunk.clear();
        itemSpawnChunk.clear(); hopperPlaced.clear(); redstoneHotspots.clear();
        loadConfig(true); scheduleTasks(); printModuleStatus();
    }

    public void setGlobalEnabled(boolean enabled) {
        this.globalEnabled = enabled;
        // Every mob the reducer froze gets its AI back so none stay frozen while it no longer runs.
        if (!enabled) {
            for (World w : Bukkit.getWorlds())
                for (Entity e : w.getEntities())
                    if (e instanceof Mob m && disabledByUs.remove(m.getUniqueId())) m.setAI(true);
        }
        plugin.getLogger().info("[Optimizer] " + (enabled ? "§aEnabled" : "§cDisabled") + " globally.");
    }

    public boolean isGlobalEnabled() { return globalEnabled; }
    /**
     * A missing module flag counts as off.
     */
    private boolean isEnabled(String path) { return globalEnabled && cfg.getBoolean(path + ".enabled", false); }

    private void scheduleTasks() {
        // Derives the eviction period from the redstone window: window-ms is clamped to at least
        // 50 ms and divided by the 50 ms tick length, e.g. 1000 ms gives 20 ticks, and 30 ms is
        // raised to 50 ms, giving 1 tick.
        long ticksPerWindow = Math.max(1L, Math.max(50L, cfg.getLong("redstone-limiter.window-ms", 1000L)) / 50L);

        // Evict RateWindows idle for more than two windows, once per window — prevents unbounded map growth
        tasks.add(plugin.getScheduler().runAsyncTimer(() -> {
            long now = System.currentTimeMillis();
            // Every limiter counts over a window no longer than window-ms, so a window idle for
            // twice that holds no timestamp that could still be counted; e.g. with 1000 ms,
            // entries untouched for over 2000 ms are dropped.
            long maxIdle = Math.max(50L, cfg.getLong("redstone-limiter.window-ms", 1000L)) * 2L;
            redstoneChunk.values().removeIf(w -> w.isExpired(now, maxIdle));
            redstoneBlock.values().removeIf(w -> w.isExpired(now, maxIdle));
            pistonChunk.values().removeIf(w -> w.isExpired(now, maxIdle));
            hopperTransfer.values().removeIf(w -> w.isExpired(now, maxIdle));
            dispenserFire.values().removeIf(w -> w.isExpired(now, maxIdle));
            explosionChunk.values().removeIf(w -> w.isExpired(now, maxIdle));
            itemSpawnChunk.values().removeIf(w -> w.isExpired(now, maxIdle));
        }, ticksPerWindow, ticksPerWindow));

        tasks.add(plugin.getScheduler().runAsyncTimer(() -> {
            double[] ts = Bukkit.getServer().getTPS();
            // Takes the first entry of the server's TPS array, falling back to 20 if the array is
            // empty.
            lastTps = ts.length > 0 ? ts[0] : 20.0;
        }, 80L, 80L));

        tasks.add(plugin.getScheduler().runAsyncTimer(redstoneHotspots::clear, 600L, 600L));

        // These checks read the module flags directly, not isEnabled, so tasks are scheduled even
        // while the global switch is off; each task calls isEnabled again on every run.
        if (cfg.getBoolean("mob-ai-reducer.enabled", false)) scheduleMobAiTask();
        if (cfg.getBoolean("entity-limiter.enabled", false)) {
            // Seconds become ticks at 20 per second with a floor of one second, e.g. 15 gives 300
            // ticks.
            int intervalTicks = Math.max(1, cfg.getInt("entity-limiter.scan-interval-seconds", 15)) * 20;
            tasks.add(plugin.getScheduler().runGlobalTimer(this::runEntityCull, intervalTicks, intervalTicks));
        }
        if (cfg.getBoolean("auto-drop-clear.enabled", false)) {
            int intervalTicks = Math.max(1, cfg.getInt("auto-drop-clear.interval-seconds", 300)) * 20;
            tasks.add(plugin.getScheduler().runGlobalTimer(this::startClearCycle, intervalTicks, intervalTicks));
        }
        if (cfg.getBoolean("leaf-decay-optimizer.enabled", false)) scheduleLeafDecay();
    }

    private void scheduleMobAiTask() {
        // Two ranges: beyond either the no-AI distance or the hard-disable distance, mob AI is switched off
        int noAiDist = cfg.getInt("mob-ai-reducer.no-ai-distance", 48);
        int hardDist = cfg.getInt("mob-ai-reducer.hard-disable-distance", 96);
        double noAiSq = (double) noAiDist * noAiDist;
        double hardSq = (double) hardDist * hardDist;
        List<String> excluded = cfg.getStringList("mob-ai-reducer.excluded-types");
        String bypass = cfg.getString("mob-ai-reducer.bypass-permission", "staffmod.optimizer.bypass");
        tasks.add(plugin.getScheduler().runGlobalTimer(() -> {
            // When the module is off at run time, the task only gives AI back to the mobs it
            // froze, then returns; with nothing recorded it returns at once.
            if (!isEnabled("mob-ai-reducer")) {
                if (disabledByUs.isEmpty()) return;
                for (World w : Bukkit.getWorlds())
                    for (Entity e : w.getEntities())
                        if (e instanceof Mob m && disabledByUs.remove(m.getUniqueId())) m.setAI(true);
                return;
            }
            for (World w : Bukkit.getWorlds()) {
                List<Player> players = w.getPlayers();
                for (Entity e : w.getEntities()) {
                    // Excluded types are matched against the EntityType constant name, so list
                    // entries must use that spelling, e.g. ZOMBIE.
                    if (!(e instanceof Mob m) || excluded.contains(m.getType().name())) continue;
                    // Stays at Double.MAX_VALUE when no non-bypass player is in the world, which
                    // puts the mob past both ranges so it loses AI.
                    double minDistSq = Double.MAX_VALUE;
                    for (Player p : players) {
                        if (p.hasPermission(bypass)) continue;
                        if (p.getWorld() != m.getWorld()) continue;
                        double d = p.getLocation().distanceSquared(m.getLocation());
                        if (d < minDistSq) minDistSq = d;
                    }
                    // A hard distance of zero or less turns this branch off, leaving only the
                    // no-AI range. Mobs whose AI was already off are not recorded, so the reducer
                    // never turns them back on.
                    if (hardDist > 0 && minDistSq > hardSq) {
                        if (m.hasAI()) { m.setAI(false); disabledByUs.add(m.getUniqueId()); }
                    } else if (minDistSq > noAiSq) {
                        if (m.hasAI()) { m.setAI(false); disabledByUs.add(m.getUniqueId()); }
                    } else {
                        // Inside the no-AI range, AI returns only to mobs this task froze.
                        if (disabledByUs.remove(m.getUniqueId())) m.setAI(true);
                    }
                }
            }
        }, 40L, 40L));
    }

    private void scheduleLeafDecay() {
        tasks.add(plugin.getScheduler().runGlobalTimer(() -> {
            if (!isEnabled("leaf-decay-optimizer")) return;
        }, 200L, 200L));
    }

    private void cancelTasks() {
        // Cancels only the tasks still live, then forgets them all.
        tasks.forEach(t -> { if (t != null && !t.isCancelled()) t.cancel(); });
        tasks.clear();
        // Also stops a drop-clear countdown in progress and marks it idle, so a reload does not
        // fire a pending clear.
        if (countdownTask != null && !countdownTask.isCancelled()) countdownTask.cancel();
        countdownTask = null; clearCountdown.set(-1);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        if (!isEnabled("redstone-limiter")) return;
        var block = event.getBlock();
        String ck = chunkKey(block);
        String bk = blockKey(block);
        long now = System.currentTimeMillis();
        // Adaptive window: tighten automatically when TPS is low
        long windowMs = adaptiveWindow();
        // Both limits scale with TPS like the window does, e.g. 2000 per chunk becomes 1200 at 12
        // TPS under the default 16 TPS threshold.
        int maxChunk = adaptiveInt("redstone-limiter.max-events-per-chunk", 2000);
        int maxBlock = adaptiveInt("redstone-limiter.max-events-per-block", 150);
        RateWindow rc = redstoneChunk.computeIfAbsent(ck, k -> new RateWindow());
        RateWindow rb = redstoneBlock.computeIfAbsent(bk, k -> new RateWindow());
        // The event is recorded before counting, so a limit of N lets N events through in a window
        // and throttles the one after.
        rc.increment(now); rb.increment(now);
        long chunkPerSec = rc.count(now, windowMs);
        long blockPerSec = rb.count(now, windowMs);
        // Keeps the peak windowed count per chunk for the stats.
        redstoneHotspots.merge(ck, chunkPerSec, Math::max);
        if (chunkPerSec > maxChunk || blockPerSec > maxBlock) {
            // Keep the old current so the signal change does not propagate
            String action = cfg.getString("redstone-limiter.action-on-limit", "CANCEL");
            if ("CANCEL".equalsIgnoreCase(action)) {
                event.setNewCurrent(event.getOldCurrent());
                totalRedstoneThrottled.incrementAndGet();
            }
            // notifyNearby debounces per chunk, so a clock hitting the limit every tick still
            // sends at most one message per chunk each 100 ticks.
            if (cfg.getBoolean("redstone-limiter.notify-players", true))
                notifyNearby(block.getLocation(),
                        cfg.getInt("redstone-limiter.notify-radius", 48),
                        cfg.getString("redstone-limiter.notify-message",
                                "&8[&bOptimizer&8] &7A redstone contraption was throttled."),
                        cfg.getString("redstone-limiter.bypass-permission", "staffmod.optimizer.bypass"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!isEnabled("piston-limiter")) return;
        // A max-push of zero or less turns off the size check; an oversized push is cancelled
        // before the rate is counted, so rejected pushes do not use up the chunk budget.
        int maxPush = cfg.getInt("piston-limiter.max-push", 12);
        if (maxPush > 0 && event.getBlocks().size() > maxPush) {
            event.setCancelled(true); totalPistonCancelled.incrementAndGet(); return;
        }
        List<String> blocked = cfg.getStringList("piston-limiter.blocked-push-materials");
        if (!blocked.isEmpty()) {
            for (var block : event.getBlocks()) {
                // Material names are compared in enum spelling, e.g. OBSIDIAN; one listed block
                // anywhere in the push cancels the whole extension.
                if (blocked.contains(block.getType().name())) {
                    event.setCancelled(true); totalPistonCancelled.incrementAndGet(); return;
                }
            }
        }
        // Counted against the piston's own chunk, not the chunks of the pushed blocks.
        String ck = chunkKey(event.getBlock());
        long now = System.currentTimeMillis();
        long wms = adaptiveWindow();
        RateWindow rw = pistonChunk.computeIfAbsent(ck, k -> new RateWindow());
        rw.increment(now);
        if (rw.count(now, wms) > adaptiveInt("piston-limiter.max-extends-per-chunk", 120)) {
            event.setCancelled(true); totalPistonCancelled.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!isEnabled("piston-limiter")) return;
        String ck = chunkKey(event.getBlock());
        long now = System.currentTimeMillis();
        long wms = adaptiveWindow();
        // Retractions share the per-chunk piston window and the max-extends-per-chunk limit with
        // extensions, so both directions together draw from one budget.
        RateWindow rw = pistonChunk.computeIfAbsent(ck, k -> new RateWindow());
        rw.increment(now);
        if (rw.count(now, wms) > adaptiveInt("piston-limiter.max-extends-per-chunk", 120)) {
            event.setCancelled(true); totalPistonCancelled.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent event) {
        if (!isEnabled("hopper-limiter")) return;
        // Keyed by the inventory that started the move; if it has no location, the move is not
        // limited.
        Location loc = event.getInitiator().getLocation();
        if (loc == null) return;
        // The location's world may be null
        String ck = worldChunkKey(loc);
        long now = System.currentTimeMillis();
        long wms = adaptiveWindow();
        RateWindow rw = hopperTransfer.computeIfAbsent(ck, k -> new RateWindow());
        rw.increment(now);
        if (rw.count(now, wms) > adaptiveInt("hopper-limiter.max-transfers-per-chunk", 200))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHopperPlace(BlockPlaceEvent event) {
        if (!isEnabled("hopper-limiter")) return;
        if (event.getBlock().getType() != Material.HOPPER) return;
        // A cap of zero or less turns the hopper cap off, and such placements are not counted.
        int maxHopper = cfg.getInt("hopper-limiter.max-hoppers-per-chunk", 64);
        if (maxHopper <= 0) return;
        String ck = chunkKey(event.getBlock());
        // Example with the default cap of 64: the 65th hopper makes the count 65, so the placement
        // is cancelled and the count goes back to 64.
        int count = hopperPlaced.merge(ck, 1, Integer::sum);
        if (count > maxHopper) {
            event.setCancelled(true);
            // The rejected hopper was never placed, so it must not stay counted
            hopperPlaced.merge(ck, -1, Integer::sum);
            event.getPlayer().sendMessage(plugin.getMessageManager().color(
                    "&8[&bOptimizer&8] &cThis chunk has reached the hopper cap (&f"
                    + maxHopper + "&c)."));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHopperBreak(BlockBreakEvent event) {
        if (event.getBlock().getType() != Material.HOPPER) return;
        // Runs whatever the module flags say, and only lowers a chunk already tracked, never below
        // zero, so hoppers placed before tracking cannot drive the count negative.
        hopperPlaced.computeIfPresent(chunkKey(event.getBlock()), (k, n) -> Math.max(0, n - 1));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (!isEnabled("dispenser-limiter")) return;
        String ck = chunkKey(event.getBlock());
        long now = System.currentTimeMillis();
        long wms = adaptiveWindow();
        RateWindow rw = dispenserFire.computeIfAbsent(ck, k -> new RateWindow());
        rw.increment(now);
        if (rw.count(now, wms) > adaptiveInt("dispenser-limiter.max-fires-per-chunk", 60))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        if (!isEnabled("explosion-limiter")) return;
        // Keyed by the chunk of the primed entity's block position.
        String ck = chunkKey(event.getEntity().getLocation().getBlock());
        long now = System.currentTimeMillis();
        long wms = adaptiveWindow();
        RateWindow rw = explosionChunk.computeIfAbsent(ck, k -> new RateWindow());
        rw.increment(now);
        // The default allows 8 primes per chunk per window; the ninth within it is cancelled.
        if (rw.count(now, wms) > adaptiveInt("explosion-limiter.max-per-chunk", 8)) {
            event.setCancelled(true); totalExplosionCancelled.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!isEnabled("item-flood-limiter")) return;
        String ck = chunkKey(event.getEntity().getLocation().getBlock());
        long now = System.currentTimeMillis();
        long wms = adaptiveWindow();
        RateWindow rw = itemSpawnChunk.computeIfAbsent(ck, k -> new RateWindow());
        rw.increment(now);
        // Cancelled spawns are not added to any stats counter.
        if (rw.count(now, wms) > adaptiveInt("item-flood-limiter.max-items-per-chunk", 100))
            event.setCancelled(true);
    }

    private void runEntityCull() {
        if (!isEnabled("entity-limiter")) return;
        // Limits come from a section mapping type names to counts; keys are upper-cased before
        // lookup, and names that are not EntityType constants are skipped.
        ConfigurationSection perChunkSec = cfg.getConfigurationSection("entity-limiter.per-chunk-limits");
        if (perChunkSec == null) return;
        Map<EntityType, Integer> limits = new EnumMap<>(EntityType.class);
        for (String key : perChunkSec.getKeys(false)) {
            try { limits.put(EntityType.valueOf(key.toUpperCase()), perChunkSec.getInt(key)); }
            catch (IllegalArgumentException ignored) {}
        }
        // With no valid limit, no chunk scan is scheduled.
        if (limits.isEmpty()) return;
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                // Run each chunk scan on the scheduler thread owning that location
                Location anchor = new Location(w, c.getX() << 4, 64, c.getZ() << 4);
                plugin.getScheduler().runAtLocation(anchor, () -> cullChunk(c, limits));
            }
        }
    }

    private void cullChunk(Chunk chunk, Map<EntityType, Integer> limits) {
        // The chunk may unload between scheduling and running, in which case it is skipped.
        if (!chunk.isLoaded()) return;
        Map<EntityType, List<Entity>> byType = new EnumMap<>(EntityType.class);
        for (Entity e : chunk.getEntities()) {
            // Players, named living entities and leashed mobs are neither culled nor counted
            // toward the limit.
            if (e instanceof Player) continue;
            if (e instanceof LivingEntity le) {
                if (le.getCustomName() != null) continue;
                if (le instanceof Mob m && m.isLeashed()) continue;
            }
            byType.computeIfAbsent(e.getType(), k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<EntityType, Integer> limit : limits.entrySet()) {
            List<Entity> group = byType.get(limit.getKey());
            // A type at or under its limit, or absent from the chunk, is left alone.
            if (group == null || group.size() <= limit.getValue()) continue;
            // Cull newest (most recently spawned) entities first — preserve long-lived ones
            group.sort(Comparator.comparingLong(Entity::getTicksLived).reversed());
            // Sorting by ticks lived from highest to lowest puts the youngest at the end, and
            // removal takes the tail, e.g. limit 5 with 8 zombies gives excess 3 and removes
            // indices 5 to 7.
            int excess = group.size() - limit.getValue();
            for (int i = group.size() - excess; i < group.size(); i++) {
                group.get(i).remove();
                totalEntityCulled.incrementAndGet();
            }
        }
    }

    /**
     * Manual entry point; it still obeys the module flag and does nothing if a countdown is
     * already running.
     */
    public void triggerDropClear() { startClearCycle(); }

    private void startClearCycle() {
        if (!isEnabled("auto-drop-clear")) return;
        // Only one countdown runs at a time; a second trigger during it does nothing.
        if (countdownTask != null && !countdownTask.isCancelled()) return;
        List<Integer> countdown = cfg.getIntegerList("auto-drop-clear.countdown-seconds");
        // An empty countdown list clears at once, with no warnings.
        if (countdown.isEmpty()) { executeClear(); return; }
        // The highest listed second starts the countdown, e.g. [60, 30, 10, 5] starts at 60.
        int maxTime = countdown.stream().max(Integer::compareTo).orElse(10);
        clearCountdown.set(maxTime);
        countdownTask = plugin.getScheduler().runGlobalTimer(() -> {
            // Runs every 20 ticks from zero delay, so the first run reads the start value; with a
            // start of 10, the values 10 down to 0 are announced if listed, and the run that reads
            // -1, eleven seconds after the start, clears.
            int remaining = clearCountdown.getAndDecrement();
            if (remaining < 0) {
                // The task cancels itself through the field and clears it first, so
                // startClearCycle sees no running countdown afterwards.
                SchedulerAdapter.SchedulerTask self = countdownTask;
                countdownTask = null;
                if (self != null && !self.isCancelled()) self.cancel();
                executeClear(); return;
            }
            // Broadcasts only at seconds present in the list, with %time% replaced by the seconds
            // left.
            if (countdown.contains(remaining)) {
                String raw = cfg.getString("auto-drop-clear.countdown-message",
                        "&fClearing drops in &#00A4FC%time%&f seconds");
                Bukkit.broadcastMessage(plugin.getMessageManager().color(
                        raw.replace("%time%", String.valueOf(remaining))));
            }
        }, 0L, 20L);
    }

    private void executeClear() {
        // Checked again because the module may be switched off during the countdown.
        if (!isEnabled("auto-drop-clear")) return;
        List<String> excluded = cfg.getStringList("auto-drop-clear.excluded-materials");
        // Converts the minimum age from seconds to ticks, e.g. 30 seconds gives 600; negatives
        // become zero.
        int minAgeTicks = Math.max(0, cfg.getInt("auto-drop-clear.min-age-seconds", 30)) * 20;
        List<String> worlds = cfg.getStringList("auto-drop-clear.worlds");
        int cleared = 0;
        for (World w : Bukkit.getWorlds()) {
            // An empty world list means every world is swept.
            if (!worlds.isEmpty() && !worlds.contains(w.getName())) continue;
            for (Entity e : w.getEntities()) {
                if (!(e instanceof Item item)) continue;
                if (item.getTicksLived() < minAgeTicks) continue;
                if (excluded.contains(item.getItemStack().getType().name())) continue;
                // Items with a pickup delay of Short.MAX_VALUE or more are only cleared once 1200 ticks old
                if (item.getPickupDelay() >= Short.MAX_VALUE && item.getTicksLived() < 1200) continue;
                item.remove(); cleared++;
            }
        }
        // cleared counts only this call's removals; it is added to the total and broadcast even
        // when zero.
        totalItemsCleared.addAndGet(cleared);
        String raw = cfg.getString("auto-drop-clear.clear-message",
                "&8[&bOptimizer&8] &7Cleared &f%count% &7dropped items.");
        Bukkit.broadcastMessage(plugin.getMessageManager().color(
                raw.replace("%count%", String.valueOf(cleared))));
    }

    public OptimizerStats getStats() {
        Map<String, Integer> entByWorld = new LinkedHashMap<>();
        Map<String, Long> redByWorld = new LinkedHashMap<>();
        // Entity counts are read live per world at call time, and both maps are new for each call,
        // so the snapshot does not change later.
        for (World w : Bukkit.getWorlds()) entByWorld.put(w.getName(), w.getEntities().size());
        for (Map.Entry<String, Long> e : redstoneHotspots.entrySet())
            redByWorld.merge(e.getKey().split(":")[0], e.getValue(), Long::sum);
        // The hotspot is the entry with the largest peak, or "None" when the map is empty, e.g.
        // right after the 600-tick wipe.
        String topHotspot = redstoneHotspots.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> e.getKey() + " (" + e.getValue() + " events)")
                .orElse("None");
        return new OptimizerStats(
                totalRedstoneThrottled.get(), totalPistonCancelled.get(),
                totalItemsCleared.get(), totalEntityCulled.get(), totalExplosionCancelled.get(),
                entByWorld, redByWorld, topHotspot, lastTps);
    }

    /**
     * Snapshot of one stats read handed to callers; its fields are final and set once in the
     * constructor.
     */
    public static final class OptimizerStats {
        public final long redstoneThrottled, pistonCancelled, itemsCleared, entitiesCulled, explosionsCancelled;
        public final Map<String, Integer> entitiesByWorld;
        public final Map<String, Long> redstoneByWorld;
        public final String topHotspot;
        public final double currentTps;
        OptimizerStats(long redstoneThrottled, long pistonCancelled, long itemsCleared, long entitiesCulled,
                long explosionsCancelled, Map<String, Integer> entitiesByWorld, Map<String, Long> redstoneByWorld,
                String topHotspot, double currentTps) {
            this.redstoneThrottled = redstoneThrottled; this.pistonCancelled = pistonCancelled;
            this.itemsCleared = itemsCleared; this.entitiesCulled = entitiesCulled;
            this.explosionsCancelled = explosionsCancelled; this.entitiesByWorld = entitiesByWorld;
            this.redstoneByWorld = redstoneByWorld; this.topHotspot = topHotspot; this.currentTps = currentTps;
        }
    }

    // ── TPS-adaptive helpers ──────────────────────────────────────────────────

    /**
     * Returns the active redstone window, tightened proportionally when TPS is
     * below the configured threshold.
     * At 20 TPS: full configured window.
     * At 10 TPS: half the configured window (window counts half as many events, so
     * all limits effectively halve). Below 10 TPS: clamped to a 50 % floor to avoid
     * zero-length windows.
     */
    private long adaptiveWindow() {
        long base = Math.max(50L, cfg.getLong("redstone-limiter.window-ms", 1000L));
        // With tps-adaptive turned off, the base window is returned whatever the TPS.
        if (!cfg.getBoolean("tps-adaptive.enabled", true)) return base;
        double threshold = cfg.getDouble("tps-adaptive.tighten-below-tps", 16.0);
        if (lastTps < threshold) {
            // Example with the defaults: 12 TPS is below 16, so the ratio is 0.6 and a 1000 ms
            // window becomes 600 ms; at 8 TPS the ratio is floored at 0.5, giving 500 ms. Every
            // limiter uses this redstone window length.
            double ratio = Math.max(0.5, lastTps / 20.0);
            return (long)(base * ratio);
        }
        return base;
    }

    /**
     * Returns the TPS-adjusted limit for integer config values.
     * Scales the raw limit proportionally when TPS is below the threshold.
     * All limits become more aggressive on a struggling server while having
     * no effect (factor 1.0) when TPS is healthy.
     */
    private int adaptiveInt(String path, int rawDefault) {
        int raw = cfg.getInt(path, rawDefault);
        if (!cfg.getBoolean("tps-adaptive.enabled", true)) return raw;
        double threshold = cfg.getDouble("tps-adaptive.tighten-below-tps", 16.0);
        if (lastTps < threshold) {
            double ratio = Math.max(0.5, lastTps / 20.0);
            // Truncates toward zero but never below 1, e.g. 150 at 12 TPS becomes 90, and a limit
            // of 1 at a 0.5 ratio stays 1.
            return (int) Math.max(1, raw * ratio);
        }
        return raw;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String chunkKey(org.bukkit.block.Block b) {
        // Shifting by four floor-divides by 16 for negatives too, e.g. block x -17 falls in chunk
        // -2 and x -1 in chunk -1.
        return b.getWorld().getName() + ":" + (b.getX() >> 4) + ":" + (b.getZ() >> 4);
    }
    private static String chunkKey(Location l) {
        // Same key format as the block version, so keys built from locations and from blocks match
        // for the same chunk.
        return l.getWorld().getName() + ":" + (l.getBlockX() >> 4) + ":" + (l.getBlockZ() >> 4);
    }
    private static String worldChunkKey(Location l) {
        // Null guard for the location and its world
        if (l == null || l.getWorld() == null) return "unknown:0:0";
        return l.getWorld().getName() + ":" + (l.getBlockX() >> 4) + ":" + (l.getBlockZ() >> 4);
    }
    private static String blockKey(org.bukkit.block.Block b) {
        // Full block position, so each redstone component has its own window apart from its
        // chunk's.
        return b.getWorld().getName() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
    }

    // Debounce: one notification per chunk per 5 seconds — prevents message spam from redstone clocks
    private final Set<String> recentlyNotified = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private void notifyNearby(Location loc, int radius, String rawMsg, String bypassPerm) {
        String chunkKey = chunkKey(loc);
        // add returns false while the chunk key is still present, which makes this the debounce
        // check.
        if (!recentlyNotified.add(chunkKey)) return;   // already notified this chunk recently
        plugin.getScheduler().runAsyncLater(() -> recentlyNotified.remove(chunkKey), 100L); // 5 s

        String msg = plugin.getMessageManager().color(rawMsg);
        // The radius is squared to match distanceSquared, e.g. 48 gives 2304.
        double radSq = (double) radius * radius;
        for (Player p : loc.getWorld().getPlayers()) {
            if (p.hasPermission(bypassPerm)) continue;
            if (p.getWorld() != loc.getWorld()) continue;
            if (p.getLocation().distanceSquared(loc) <= radSq) p.sendMessage(msg);
        }
    }

    /**
     * Holds one timestamp per recorded event; count drops timestamps older than the window from
     * the front before reporting the size, and every handler calls count right after increment, so
     * the queue is trimmed on each event. Synchronized methods let the async eviction task and
     * event threads share an instance.
     */
    private static final class RateWindow {
        private final java.util.ArrayDeque<Long> ts = new java.util.ArrayDeque<>();
        /**
         * Time of the latest increment, used only by isExpired; zero until the first increment.
         */
        private long last;
        synchronized void increment(long now) { ts.addLast(now); last = now; }
        synchronized long count(long now, long windowMs) {
            long cutoff = now - windowMs;
            while (!ts.isEmpty() && ts.peekFirst() < cutoff) ts.pollFirst();
            return ts.size();
        }
        synchronized boolean isExpired(long now, long maxIdleMs) { return (now - last) > maxIdleMs; }
    }

    /**
     * Returns the live object; reload replaces it, so a caller holding the old one will not see
     * new values.
     */
    public FileConfiguration getConfig() { return cfg; }
}
