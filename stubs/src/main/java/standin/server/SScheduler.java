// Stand-in server's scheduler: main-thread tasks run when the server pumps a tick, async ones on a thread pool
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class SScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final List<Task> queue = new ArrayList<>();
    private final Object idle = new Object();
    private int inflight;
    private volatile long tick;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Task #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            // A delay of 0 makes the task due in the current tick, so the next pump runs it
            // without a tick advancing. That pump can be the one settle makes before line returns.
            // A delay of 1 waits for advance. In Bukkit both run on the next tick.
            this.due = tick + Math.max(0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                Logger.getLogger(owner.getName()).log(Level.WARNING,
                        "Task #" + id + " of " + owner.getName() + " threw an exception", t);
            }
        }
    }

    long currentTick() {
        return tick;
    }

    void advance() {
        tick++;
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task must not be null");
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and may not schedule tasks");
        Task task = new Task(plugin, body, sync, delay, period);
        if (!sync && delay <= 0 && period <= 0) {
            submit(task);
        } else {
            synchronized (queue) {
                queue.add(task);
            }
        }
        return task;
    }

    private void submit(Task task) {
        synchronized (idle) {
            inflight++;
        }
        pool.execute(() -> {
            try {
                if (!task.cancelled) task.run();
            } finally {
                synchronized (idle) {
                    inflight--;
                    idle.notifyAll();
                }
            }
        });
    }

    /** Runs the main-thread tasks that are due and hands due async tasks to the pool; true if any was due. */
    boolean pump() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            for (Task t : queue) if (t.due <= tick && !t.cancelled) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period > 0) t.due = tick + t.period;
                else queue.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run();
            else submit(t);
        }
        return !due.isEmpty();
    }

    /** Waits until no async task is running, for at most the given time; false if some still run. */
    boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (idle) {
            while (inflight > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    idle.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    void shutdown() {
        synchronized (queue) {
            queue.clear();
        }
        pool.shutdownNow();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }
    /**
     * A zero or negative period becomes 1 here, so the task repeats every tick; CraftBukkit also
     * turns 0 into 1, but it runs a task with a negative period only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public void cancelTask(int taskId) {
        synchronized (queue) {
            for (Task t : new ArrayList<>(queue)) if (t.id == taskId) t.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            for (Task t : new ArrayList<>(queue)) if (t.owner == plugin) t.cancel();
        }
    }
}
