// Stand-in for the Bukkit API: timers in ticks; asynchronous ones run on the tick too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private record Task(JavaPlugin plugin, Runnable runnable, long start, long period) {
	}

	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	public void runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		// Any period below 1 repeats every tick, while Bukkit runs a negative period once.
		tasks.add(new Task(plugin, runnable, currentTick + delay, Math.max(1, period)));
	}

	public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable runnable, long delay, long period) {
		runTaskTimer(plugin, runnable, delay, period);
	}

	public void cancelTasks(JavaPlugin plugin) {
		tasks.removeIf(task -> task.plugin == plugin);
	}

	public void tick() {
		for (Task task : List.copyOf(tasks)) {
			if (currentTick >= task.start && (currentTick - task.start) % task.period == 0) {
				task.runnable.run();
			}
		}
		currentTick++;
	}
}
