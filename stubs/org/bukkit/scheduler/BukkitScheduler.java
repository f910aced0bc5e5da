// Stand-in for Bukkit's scheduler: tasks run on the server's ticks, in the order they are due;
// async tasks each run on a thread of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(long due, Runnable runnable) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1L);
    }

    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1L, delay), task));
    }

    public synchronized void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getName() + " async task");
        asyncThreads.add(thread);
        thread.start();
    }

    /** Waits for every async task started so far to end. */
    public void awaitAsyncTasks() throws InterruptedException {
        List<Thread> started;
        synchronized (this) {
            started = new ArrayList<>(asyncThreads);
        }
        for (Thread thread : started) {
            thread.join();
        }
    }

    public void tick() {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.due() <= currentTick) {
                    due.add(task.runnable());
                    it.remove();
                }
            }
        }
        due.forEach(Runnable::run);
    }
}
