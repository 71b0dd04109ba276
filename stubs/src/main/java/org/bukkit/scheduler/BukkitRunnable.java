// Stand-in for the Bukkit API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
	/**
	 * Returns no task and allows rescheduling, unlike Bukkit's.
	 */
	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
	}

	public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
		plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
	}
}
