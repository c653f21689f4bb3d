/*
 * Schedules plugin work on either the classic Bukkit scheduler or Folia's region-aware schedulers,
 * choosing once at construction by checking whether a Folia class can be loaded. On Folia, the
 * constructor binds the global-region, async, region and entity scheduler methods by reflection
 * and caches them. Each scheduling method then branches on the folia flag, making either a direct
 * Bukkit call or a reflective invoke. Runnables are adapted to Folia's Consumer callbacks. Every
 * delayed or repeating call returns a SchedulerTask handle that hides which scheduler produced it.
 */
package dev.telrolio.staffmoderation.scheduler;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerAdapter {

    /**
     * Owner passed to every scheduled task on both paths.
     */
    private final Plugin plugin;

    /**
     * Fixed at construction and decides, for every call, whether the Bukkit scheduler or the
     * cached Folia methods are used. When false, the reflection fields below stay null and are
     * only read inside folia branches.
     */
    private final boolean folia;

    // Folia reflection caches
    private Object globalRegionScheduler;
    private Object asyncScheduler;
    private Method grsRun;
    private Method grsRunDelayed;
    private Method grsRunAtFixedRate;
    /**
     * The async variants take a duration plus a TimeUnit rather than ticks, which is why the async
     * scheduling methods convert ticks to milliseconds before invoking them.
     */
    private Method asRunNow;
    private Method asRunDelayed;
    private Method asRunAtFixedRate;

    /**
     * Entity schedulers belong to individual entities, so only the getter and the scheduler
     * interface's methods are cached; the scheduler object itself is fetched again on each call.
     */
    private Method entityGetScheduler;
    private Method entitySchedulerRun;
    private Method entitySchedulerRunDelayed;
    private Method entitySchedulerRunAtFixedRate;

    private Method regionSchedulerRun;
    private Method regionSchedulerRunDelayed;
    private Method regionSchedulerRunAtFixedRate;
    private Object regionScheduler;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
        if (folia) {
            // A binding failure on a detected Folia server aborts construction with
            // IllegalStateException, so no adapter exists whose folia branches would invoke null
            // methods.
            try {
                initFolia();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Detected Folia but failed to bind its scheduler API", e);
            }
        }
    }

    /**
     * Folia is recognised only by whether its regionized server class is loadable; any server
     * without that class takes the Bukkit path.
     */
    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    // ---------------------------------------------------------------------
    // Folia reflection bootstrap
    // ---------------------------------------------------------------------

    private void initFolia() throws ReflectiveOperationException {
        // Bukkit.getGlobalRegionScheduler()
        Method getGlobal = Bukkit.class.getMethod("getGlobalRegionScheduler");
        this.globalRegionScheduler = getGlobal.invoke(null);

        Class<?> grsClass = globalRegionScheduler.getClass();
        // Lookup uses the runtime class of the returned scheduler and exact parameter types, so
        // any signature mismatch throws NoSuchMethodException, which the constructor turns into
        // IllegalStateException.
        this.grsRun = exactMethod(grsClass, "run",
                Plugin.class, Consumer.class);
        this.grsRunDelayed = exactMethod(grsClass, "runDelayed",
                Plugin.class, Consumer.class, long.class);
        this.grsRunAtFixedRate = exactMethod(grsClass, "runAtFixedRate",
                Plugin.class, Consumer.class, long.class, long.class);

        // Bukkit.getAsyncScheduler()
        Method getAsync = Bukkit.class.getMethod("getAsyncScheduler");
        this.asyncScheduler = getAsync.invoke(null);

        Class<?> asClass = asyncScheduler.getClass();
        this.asRunNow = exactMethod(asClass, "runNow",
                Plugin.class, Consumer.class);
        this.asRunDelayed = exactMethod(asClass, "runDelayed",
                Plugin.class, Consumer.class, long.class, TimeUnit.class);
        this.asRunAtFixedRate = exactMethod(asClass, "runAtFixedRate",
                Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);

        // Bukkit.getRegionScheduler()
        Method getRegion = Bukkit.class.getMethod("getRegionScheduler");
        this.regionScheduler = getRegion.invoke(null);

        Class<?> rsClass = regionScheduler.getClass();
        this.regionSchedulerRun = exactMethod(rsClass, "run",
                Plugin.class, Location.class, Consumer.class);
        this.regionSchedulerRunDelayed = exactMethod(rsClass, "runDelayed",
                Plugin.class, Location.class, Consumer.class, long.class);
        this.regionSchedulerRunAtFixedRate = exactMethod(rsClass, "runAtFixedRate",
                Plugin.class, Location.class, Consumer.class, long.class, long.class);

        // Entity#getScheduler()
        this.entityGetScheduler = Entity.class.getMethod("getScheduler");
        // The entity scheduler's methods are looked up on getScheduler's declared return type
        // because no entity instance is available at bootstrap to fetch a scheduler from.
        Class<?> esClass = entityGetScheduler.getReturnType();
        this.entitySchedulerRun = exactMethod(esClass, "run",
                Plugin.class, Consumer.class, Runnable.class);
        this.entitySchedulerRunDelayed = exactMethod(esClass, "runDelayed",
                Plugin.class, Consumer.class, Runnable.class, long.class);
        this.entitySchedulerRunAtFixedRate = exactMethod(esClass, "runAtFixedRate",
                Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
    }

    /**
     * Thin wrapper over Class.getMethod, so only public methods, inherited ones included, can be
     * found.
     */
    private static Method exactMethod(Class<?> clazz, String name, Class<?>... params) throws NoSuchMethodException {
        return clazz.getMethod(name, params);
    }

    // ---------------------------------------------------------------------
    // Global (main) thread
    // ---------------------------------------------------------------------

    public void runGlobal(Runnable runnable) {
        if (!folia) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }
        invokeVoid(grsRun, globalRegionScheduler, plugin, wrap(runnable));
    }

    public SchedulerTask runGlobalLater(Runnable runnable, long delayTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks));
        }
        // On Folia, delays are clamped to at least one tick, so 0 or negative values become 1,
        // whereas the Bukkit branch above passes them through unchanged.
        Object task = invoke(grsRunDelayed, globalRegionScheduler,
                plugin, wrap(runnable), Math.max(1L, delayTicks));
        return new FoliaScheduledTask(task);
    }

    public SchedulerTask runGlobalTimer(Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks));
        }
        Object task = invoke(grsRunAtFixedRate, globalRegionScheduler,
                plugin, wrap(runnable), Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        return new FoliaScheduledTask(task);
    }

    // ---------------------------------------------------------------------
    // Async
    // ---------------------------------------------------------------------

    public <T> void supplyAsync(Supplier<T> supplier, Consumer<T> consumer) {
        // The supplier runs off the main thread, then its result is handed to the consumer through
        // runGlobal; if the supplier throws, the consumer is never called.
        runAsync(() -> {
            T result = supplier.get();
            runGlobal(() -> consumer.accept(result));
        });
    }

    public void runAsync(Runnable runnable) {
        if (!folia) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            return;
        }
        invokeVoid(asRunNow, asyncScheduler, plugin, wrap(runnable));
    }

    public SchedulerTask runAsyncLater(Runnable runnable, long delayTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks));
        }
        // Folia's async scheduler works in wall-clock time, so ticks are converted at 50 ms each:
        // a delay of 20 ticks becomes 1000 ms, and 0 becomes 50 ms because of the clamp in
        // ticksToMillis.
        long delayMs = ticksToMillis(delayTicks);
        Object task = invoke(asRunDelayed, asyncScheduler,
                plugin, wrap(runnable), delayMs, TimeUnit.MILLISECONDS);
        return new FoliaScheduledTask(task);
    }

    public SchedulerTask runAsyncTimer(Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, initialDelayTicks, periodTicks));
        }
        long delayMs = ticksToMillis(initialDelayTicks);
        long periodMs = ticksToMillis(periodTicks);
        Object task = invoke(asRunAtFixedRate, asyncScheduler,
                plugin, wrap(runnable), Math.max(1L, delayMs), Math.max(1L, periodMs), TimeUnit.MILLISECONDS);
        return new FoliaScheduledTask(task);
    }

    // ---------------------------------------------------------------------
    // Region (location-bound work)
    // ---------------------------------------------------------------------

    public void runAtLocation(Location location, Runnable runnable) {
        // Without Folia the location is ignored and the task runs on the main thread like
        // runGlobal.
        if (!folia) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }
        invokeVoid(regionSchedulerRun, regionScheduler, plugin, location, wrap(runnable));
    }

    public SchedulerTask runAtLocationLater(Location location, Runnable runnable, long delayTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks));
        }
        Object task = invoke(regionSchedulerRunDelayed, regionScheduler,
                plugin, location, wrap(runnable), Math.max(1L, delayTicks));
        return new FoliaScheduledTask(task);
    }

    // ---------------------------------------------------------------------
    // Entity (anything tied to a specific entity)
    // ---------------------------------------------------------------------

    public void runAtEntity(Entity entity, Runnable runnable, Runnable retired) {
        // On the Bukkit path both the entity and the retired callback are ignored; retired only
        // reaches Folia's entity scheduler.
        if (!folia) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }
        try {
            // The entity's own scheduler is fetched for this call and run is invoked on it;
            // reflection failures surface as an unchecked RuntimeException.
            Object scheduler = entityGetScheduler.invoke(entity);
            entitySchedulerRun.invoke(scheduler, plugin, wrap(runnable), retired);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience overload: run on entity scheduler without a retired callback.
     */
    public void runAtEntity(Entity entity, Runnable runnable) {
        // Passes null for retired, so on Folia the entity scheduler receives a null retired
        // callback.
        runAtEntity(entity, runnable, null);
    }

    public SchedulerTask runAtEntityLater(Entity entity, Runnable runnable, Runnable retired, long delayTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks));
        }
        try {
            Object scheduler = entityGetScheduler.invoke(entity);
            Object task = entitySchedulerRunDelayed.invoke(
                    scheduler, plugin, wrap(runnable), retired, Math.max(1L, delayTicks));
            return new FoliaScheduledTask(task);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public SchedulerTask runAtEntityTimer(Entity entity, Runnable runnable, Runnable retired,
                                          long initialDelayTicks, long periodTicks) {
        if (!folia) {
            return new BukkitSchedulerTask(
                    Bukkit.getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks));
        }
        try {
            Object scheduler = entityGetScheduler.invoke(entity);
            Object task = entitySchedulerRunAtFixedRate.invoke(
                    scheduler, plugin, wrap(runnable), retired,
                    Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
            return new FoliaScheduledTask(task);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static long ticksToMillis(long ticks) {
        // Clamps to one tick before multiplying by 50 ms per tick, so 3 ticks gives 150 ms and any
        // value below 1 gives 50 ms.
        return Math.max(1L, ticks) * 50L;
    }

    private static Consumer<Object> wrap(Runnable runnable) {
        // Folia hands its task object to the callback; the adapter's Runnables have no use for it,
        // so the argument is dropped.
        return ignored -> runnable.run();
    }

    /**
     * Any ReflectiveOperationException, including InvocationTargetException wrapping an exception
     * thrown by the target method, is rethrown unchecked.
     */
    private static void invokeVoid(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------------
    // Abstracted task handle
    // ---------------------------------------------------------------------

    public interface SchedulerTask {
        /**
         * Common handle returned by the delayed and repeating methods, so callers can cancel
         * without knowing which scheduler is active.
         */
        void cancel();
        boolean isCancelled();
    }

    /**
     * Forwards both calls to the BukkitTask the Bukkit scheduler returned.
     */
    private static final class BukkitSchedulerTask implements SchedulerTask {
        private final BukkitTask delegate;

        BukkitSchedulerTask(BukkitTask delegate) {
            this.delegate = delegate;
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @Override
        public boolean isCancelled() {
            return delegate.isCancelled();
        }
    }

    /**
     * Holds Folia's task object untyped and reaches its cancel and isCancelled methods by
     * reflection on each call; a volatile flag caches a known cancelled state across threads.
     */
    private static final class FoliaScheduledTask implements SchedulerTask {
        private static final String FOLIA_TASK_INTERFACE = "io.papermc.paper.threadedregions.scheduler.ScheduledTask";
        private final Object delegate;
        private volatile boolean cancelled = false;

        FoliaScheduledTask(Object delegate) {
            this.delegate = delegate;
        }

        @Override
        public void cancel() {
            try {
                // Looked up on Folia's public task interface: the handle's own class is not public.
                Method cancel = Class.forName(FOLIA_TASK_INTERFACE).getMethod("cancel");
                cancel.invoke(delegate);
                // The flag is set only after the reflective cancel returns, so after a failed call
                // isCancelled still asks Folia.
                cancelled = true;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isCancelled() {
            // Once the flag is true it stays true and later calls skip reflection; if the
            // reflective query fails, the cached flag is returned instead.
            if (cancelled) return true;
            try {
                Method isCancelled = Class.forName(FOLIA_TASK_INTERFACE).getMethod("isCancelled");
                Boolean res = (Boolean) isCancelled.invoke(delegate);
                if (res) cancelled = true;
                return res;
            } catch (ReflectiveOperationException ignored) {
                return cancelled;
            }
        }
    }
}
