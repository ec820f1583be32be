// Stand-in (stubs/) for the server API's BukkitRunnable: a task that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTask(JavaPlugin plugin) {
        return task = Bukkit.getScheduler().schedule(plugin, this, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return task = Bukkit.getScheduler().schedule(plugin, this, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().schedule(plugin, this, delay, Math.max(1, period));
    }

    public void cancel() {
        // Before the task is scheduled this throws NullPointerException, unlike Bukkit's
        // IllegalStateException.
        task.cancel();
    }
}
