// Stand-in for the server API: the Paper API cannot be had here.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1L, delayTicks));
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Advances the tick count one tick at a time and runs, in the order they were scheduled, the
     * tasks that come due and were not cancelled.
     */
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (BukkitTask task : new ArrayList<>(tasks)) {
                if (task.dueTick <= currentTick && !task.cancelled) {
                    tasks.remove(task);
                    task.task.run();
                }
            }
        }
    }
}
