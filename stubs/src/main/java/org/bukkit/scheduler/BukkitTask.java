// Stand-in for the server API: the Paper API cannot be had here.
package org.bukkit.scheduler;

public final class BukkitTask {

    final Runnable task;
    final long dueTick;
    boolean cancelled;

    BukkitTask(Runnable task, long dueTick) {
        this.task = task;
        this.dueTick = dueTick;
    }

    public void cancel() {
        cancelled = true;
    }
}
