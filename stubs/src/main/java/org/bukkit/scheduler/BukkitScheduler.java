/* Stand-in (stubs/) for Bukkit's scheduler: 20 ticks a second; its tasks run on the server's main thread, its async ones each on a thread of their own. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int lastId;
    private long tick;

    /** As in Bukkit, a disabled plug-in may not schedule; the server's own tasks pass no plug-in. */
    public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        tasks.put(++lastId, new Task(runnable, tick + delay, period));
        return lastId;
    }

    public int runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return scheduleSyncRepeatingTask(plugin, runnable, delay, 0);
    }

    public int runTask(Plugin plugin, Runnable runnable) {
        return runTaskLater(plugin, runnable, 0);
    }

    /** As in Bukkit, each run is off the main thread; delay and period are in ticks. */
    public int runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period) {
        return scheduleSyncRepeatingTask(plugin, () -> new Thread(runnable).start(), delay, period);
    }

    public synchronized void cancelTask(int id) {
        tasks.remove(id);
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> method) {
        FutureTask<T> future = new FutureTask<T>(method) {
            @Override
            protected void setException(Throwable t) {
                t.printStackTrace();
                super.setException(t);
            }
        };
        runTaskLater(plugin, future, 0);
        return future;
    }

    /** Runs the tasks that are due; what a task throws is printed and the server goes on. */
    public void tick() {
        List<Integer> due = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Integer, Task> task : tasks.entrySet()) {
                if (task.getValue().next <= tick) {
                    due.add(task.getKey());
                }
            }
            tick++;
        }
        for (Integer id : due) {
            Task task;
            synchronized (this) {
                task = tasks.get(id);
                if (task == null) {
                    continue;
                } else if (task.period > 0) {
                    task.next = tick - 1 + task.period;
                } else {
                    tasks.remove(id);
                }
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
