/*
 * Keeps a Bukkit server's memory and load in check through timers and event listeners. onEnable
 * writes the bundled config.yml if it is absent, copies its values into fields via loadConfig,
 * then setupTasks starts timers for forced garbage collection, removal of configured entity types,
 * a TPS warning, memory cleanup and per-chunk limits on entities, items and tile entities. The
 * listeners read the same fields to cap redstone placement per chunk, replace end crystal blasts
 * and kick players who send commands too fast. The reload and reset commands re-run loadConfig and
 * then setupTasks in that order, since the timers take their periods from the loaded fields.
 */
package com.obvobex.leturmemoryrest;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin and its own listener, which is why registerEvents in onEnable passes
 * this instance twice.
 */
public class LetUrMemoryRest extends JavaPlugin implements Listener {

	private FileConfiguration config;
	private int delayInTicks;
	private int entityClearDelayInTicks;
	private boolean sendLogs;
	/**
	 * Cleared only by a critical RAM reading in asyncForceGarbageCollection and set back to true
	 * by each loadConfig; the GC, entity clear and memory cleanup tasks return early while it is
	 * false.
	 */
	private boolean isPluginEnabled = true;
	private double skipWhenRamUsageIsInPercentage;
	private Set<EntityType> entitiesToClear;
	private MemoryMXBean memoryMXBean;
	private int maxRedstonePerChunk;
	private boolean slowerRedstone;
	private boolean endCrystalExplosionDisabled;
	private boolean timeoutPlayerEnabled;
	/**
	 * Per player UUID, the millisecond times of recent commands; loadConfig replaces it with an
	 * empty map, so a reload forgets all spam history.
	 */
	private Map<UUID, List<Long>> playerCommandTimestamps;
	private BukkitRunnable garbageCollectionTask;
	private BukkitRunnable entityClearTask;
	/**
	 * Wall-clock milliseconds of the previous TPS sample; 0 marks that no sample has been taken
	 * since setupTasks.
	 */
	private long lastTpsCheck;

	// Config variables
	private int maxEntitiesPerChunk;
	private int maxItemsPerChunk;
	private int entityCheckInterval;
	private int maxTileEntitiesPerChunk;
	private int memoryCleanupInterval;
	private double ramWarningThreshold;
	private double ramCriticalThreshold;

	@Override
	public void onEnable() {
		saveDefaultConfig();
		// loadConfig must run before setupTasks because the timer periods and thresholds come from
		// the fields it fills.
		loadConfig();

		// Initialize memory MXBean
		memoryMXBean = ManagementFactory.getMemoryMXBean();

		// The GC timer starts with zero delay on another thread, so memoryMXBean is assigned
		// before setupTasks schedules it.
		setupTasks();

		getServer().getPluginManager().registerEvents(this, this);
	}

	private void loadConfig() {
		// Reads the file from disk rather than through getConfig; any missing key falls back to
		// the default passed to its getter.
		config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
		isPluginEnabled = true;

		// Load configuration values
		delayInTicks = config.getInt("delay-in-ticks", 600);
		entityClearDelayInTicks = config.getInt("entity-clear-delay-in-ticks", 1200);
		sendLogs = config.getBoolean("send-logs", true);
		// With the default of 0, the GC pass is skipped only when heap use reads 0% or less.
		skipWhenRamUsageIsInPercentage = config.getDouble("skip-when-ram-usage-is-in-percentage", 0);
		maxRedstonePerChunk = config.getInt("max-redstone-per-chunk", 100);
		slowerRedstone = config.getBoolean("slower-redstone", true);
		endCrystalExplosionDisabled = config.getBoolean("end-crystal-explosion-disabled", true);
		timeoutPlayerEnabled = config.getBoolean("timeout-player-enabled", true);
		maxEntitiesPerChunk = config.getInt("max-entities-per-chunk", 50);
		maxItemsPerChunk = config.getInt("max-items-per-chunk", 100);
		entityCheckInterval = config.getInt("entity-check-interval", 600);// 30 seconds
		maxTileEntitiesPerChunk = config.getInt("max-tile-entities-per-chunk", 50);
		memoryCleanupInterval = config.getInt("memory-cleanup-interval", 1200);// 60 seconds
		ramWarningThreshold = config.getDouble("ram-warning-threshold", 75);
		ramCriticalThreshold = config.getDouble("ram-critical-threshold", 90);

		// Names that EntityType.fromName cannot resolve come back null and are dropped silently;
		// an empty set turns clearEntities into a no-op.
		List<String> entities = config.getStringList("entity-to-clear");
		entitiesToClear = new HashSet<>();
		for (String entityName : entities) {
			EntityType type = EntityType.fromName(entityName);
			if (type != null) {
				entitiesToClear.add(type);
			}
		}

		// Initialize player command timestamps
		playerCommandTimestamps = new ConcurrentHashMap<>();
	}

	private void setupTasks() {
		// Drop tasks from a previous setup so reloads don't stack timers
		getServer().getScheduler().cancelTasks(this);
		// Reset so the first TPS sample after a reload is not measured against a time taken before
		// the old tasks were cancelled.
		lastTpsCheck = 0;

		garbageCollectionTask = new BukkitRunnable() {
			@Override
			public void run() {
				asyncForceGarbageCollection();
			}
		};
		// The first run is immediate, then every delayInTicks; for example, 600 ticks is 30
		// seconds at 20 TPS.
		garbageCollectionTask.runTaskTimerAsynchronously(this, 0, delayInTicks);

		entityClearTask = new BukkitRunnable() {
			@Override
			public void run() {
				clearEntities();
			}
		};
		// Scheduled on the main thread, unlike the GC timer, since it removes world entities.
		entityClearTask.runTaskTimer(this, 0, entityClearDelayInTicks);
		// The 1200-tick period here must match the 1200 in getServerTPS, which assumes exactly
		// that many ticks between calls.
		getServer().getScheduler().runTaskTimer(this, () -> {
			// Check server TPS
			double tps = getServerTPS();
			if (tps < 10) {
				Bukkit.getLogger().warning("[LetUrMemoryRest] Server TPS is below 10! Current TPS: " + tps);
			}
		}, 0L, 1200L);
		getServer().getScheduler().runTaskTimerAsynchronously(this, this::performMemoryCleanup, 0, memoryCleanupInterval);
		getServer().getScheduler().runTaskTimer(this, this::checkEntities, 0, entityCheckInterval);

	}

	// Called every 1200 ticks: 1200 ticks over the seconds since the last call, at most 20; the
	// first call after setup has nothing to measure and counts as 20.
	private double getServerTPS() {
		long now = System.currentTimeMillis();
		// Example: if 75 seconds passed, 1200 * 1000 / 75000 gives 16 TPS; a lag-free 60 seconds
		// gives 20, and the cap hides any faster reading.
		double tps = lastTpsCheck == 0 ? 20.0 : Math.min(20.0, 1200 * 1000.0 / (now - lastTpsCheck));
		lastTpsCheck = now;
		return tps;
	}

	// Runs on an asynchronous timer
	private void asyncForceGarbageCollection() {
		if (!isPluginEnabled) {
			return;
		}

		// The critical check runs before the skip threshold, so a critical reading disables the
		// plugin even when this pass would otherwise be skipped.
		double ramUsagePercentage = getRamUsagePercentage();
		// After one critical reading the GC, entity clear and memory cleanup timers stay idle until
		// loadConfig enables the plugin again on reload or reset.
		if (ramUsagePercentage > ramCriticalThreshold) {
			Bukkit.getLogger()
					.severe("[LetUrMemoryRest] Server RAM usage is critical! Disabling plugin to prevent crashes.");
			isPluginEnabled = false;
			return;
		} else if (ramUsagePercentage > ramWarningThreshold) {
			Bukkit.getLogger().warning("[LetUrMemoryRest] Server RAM usage is high! Plugin may fail soon.");
		}

		// Example: with this threshold set to 60, a reading of 55% returns here without
		// collecting.
		if (ramUsagePercentage <= skipWhenRamUsageIsInPercentage) {
			return;
		}

		if (sendLogs) {
			Bukkit.getLogger().info("[LetUrMemoryRest] Clearing RAM!");
		}

		System.gc(); // Suggest garbage collection
		System.runFinalization(); // Run pending finalizers
		Runtime.getRuntime().gc();

		if (sendLogs) {
			Bukkit.getLogger().info("[LetUrMemoryRest] Cleared RAM!");
		}
	}

	// Runs on a main thread timer
	private void clearEntities() {
		if (!isPluginEnabled || entitiesToClear.isEmpty()) {
			return;
		}

		int clearedEntitiesCount = 0;
		// The full entity list is gathered before any removal, so entity.remove() does not alter
		// the collection being iterated.
		List<Entity> entities = getServer().getWorlds().stream()
				.flatMap(world -> world.getEntities().stream())
				.toList();

		for (Entity entity : entities) {
			if (entitiesToClear.contains(entity.getType())) {
				entity.remove();
				clearedEntitiesCount++;
			}
		}

		if (sendLogs) {
			Bukkit.getLogger().info("[LetUrMemoryRest] Cleared " + clearedEntitiesCount + " entities.");
		}
	}

	private double getRamUsagePercentage() {
		MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
		long usedMemory = memoryUsage.getUsed();
		long maxMemory = memoryUsage.getMax();
		// Example: 3 GiB used of a 4 GiB max gives 75, which does not exceed the default warning
		// threshold of 75 because the comparisons are strict.
		return (double) usedMemory / maxMemory * 100;
	}

	private void performMemoryCleanup() {
		if (!isPluginEnabled) {
			return;
		}

		double ramUsagePercentage = getRamUsagePercentage();
		// This check only logs; unlike asyncForceGarbageCollection, this path does not disable the
		// plugin and still goes on to the cleanup.
		if (ramUsagePercentage > ramCriticalThreshold) {
			Bukkit.getLogger().severe("[LetUrMemoryRest] Server RAM usage is critical! Initiating immediate cleanup.");
		}

		System.gc();
		System.runFinalization();

		if (sendLogs) {
			Bukkit.getLogger().info("[LetUrMemoryRest] Memory cleanup performed.");
		}
	}

	private void checkEntities() {
		// Runs on the main thread every entityCheckInterval ticks and visits each loaded chunk of
		// every world.
		List<Chunk> loadedChunks = Bukkit.getWorlds().stream()
				.flatMap(world -> Arrays.stream(world.getLoadedChunks()))
				.toList();

		for (Chunk chunk : loadedChunks) {
			checkChunkEntities(chunk);
		}
	}
	private void checkChunkEntities(Chunk chunk) {
		// Both counts are taken once up front, then decremented as removals happen instead of
		// being recounted.
		long entityCount = Arrays.stream(chunk.getEntities()).count();
		long tileEntityCount = Arrays.stream(chunk.getTileEntities()).count();

		if (entityCount > maxEntitiesPerChunk) {
			// Removes non-player entities in the chunk's own order until the count reaches the
			// limit; for example, 53 entities against a limit of 50 remove the first three
			// non-players met. Players are never removed, so a chunk full of players can stay
			// above the limit.
			for (Entity entity : chunk.getEntities()) {
				if (entityCount <= maxEntitiesPerChunk) break;
				if (!(entity instanceof Player)) {
					entity.remove();
					entityCount--;
				}
			}
			if (sendLogs) {
				Bukkit.getLogger().info("[LetUrMemoryRest] Reduced entities in chunk to " + maxEntitiesPerChunk);
			}
		}

		// Counted afresh after the entity pass, so items already removed there are not counted
		// again.
		long itemCount = Arrays.stream(chunk.getEntities()).filter(e -> e instanceof Item).count();
		if (itemCount > maxItemsPerChunk) {
			for (Entity entity : chunk.getEntities()) {
				if (itemCount <= maxItemsPerChunk) break;
				if (entity instanceof Item) {
					entity.remove();
					itemCount--;
				}
			}
			if (sendLogs) {
				Bukkit.getLogger().info("[LetUrMemoryRest] Reduced items in chunk to " + maxItemsPerChunk);
			}
		}

		// tileEntityCount still holds the value taken before the entity passes; each block turned
		// to air lowers it by one.
		if (tileEntityCount > maxTileEntitiesPerChunk) {
			for (org.bukkit.block.BlockState tileEntity : chunk.getTileEntities()) {
				if (tileEntityCount <= maxTileEntitiesPerChunk) break;
				// Setting the block to air destroys the block itself along with its state, not
				// just the tile entity, so blocks that hold an inventory are counted but kept.
				if (tileEntity instanceof InventoryHolder) continue;
				tileEntity.getBlock().setType(Material.AIR);
				tileEntityCount--;
			}
			if (sendLogs) {
				Bukkit.getLogger().info("[LetUrMemoryRest] Reduced tile entities in chunk to " + maxTileEntitiesPerChunk);
			}
		}
	}



	@Override
	public void saveDefaultConfig() {
		if (!getDataFolder().exists()) {
			getDataFolder().mkdirs();
		}
		File configFile = new File(getDataFolder(), "config.yml");
		if (!configFile.exists()) {
			// Passing false keeps any existing file; the exists check above already limits this
			// call to a missing config.
			saveResource("config.yml", false);
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Returns true for every form of this command, including wrong arguments that get the
		// usage message, so Bukkit never prints its own usage text.
		if (command.getName().equalsIgnoreCase("leturmemoryrest")) {
			if (args.length == 1) {
				if (args[0].equalsIgnoreCase("reload")) {
					if (sender.hasPermission("leturmemoryrest.reload")) {
						// reloadConfig refreshes Bukkit's own config copy; loadConfig then
						// re-reads the file into the fields, and setupTasks restarts the timers
						// with the new periods.
						reloadConfig();
						loadConfig();
						setupTasks();
						sender.sendMessage("[LetUrMemoryRest] Configuration reloaded.");
					} else {
						sender.sendMessage("[LetUrMemoryRest] You don't have permission to use this command.");
					}
					return true;
				}
				// reset to default config
				if (args[0].equalsIgnoreCase("reset")) {
					if (sender.hasPermission("leturmemoryrest.reset")) {
						// delete the config file and load the default config
						File configFile = new File(getDataFolder(), "config.yml");
						if (configFile.exists()) {
							// With the file gone, saveDefaultConfig copies the bundled config.yml
							// back before loadConfig reads it.
							configFile.delete();
						}
						this.saveDefaultConfig();
						loadConfig();
						setupTasks();
						sender.sendMessage("[LetUrMemoryRest] Configuration reset to default.");
					} else {
						sender.sendMessage("[LetUrMemoryRest] You don't have permission to use this command.");
					}
					return true;
				}
			}
			sender.sendMessage("Usage: /leturmemoryrest <reload|reset>");
			return true;
		}
		return false;
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent event) {
		// A limit of 0 or less turns this check off.
		if (maxRedstonePerChunk > 0 && isRedstoneComponent(event.getBlock().getType())) {
			Chunk chunk = event.getBlock().getChunk();
			// Counts the chunk's tile entities whose material is one of the six redstone types;
			// placement is refused once the count reaches the limit, so with a limit of 100 and
			// 100 counted the block is cancelled.
			long redstoneCount = Arrays.stream(chunk.getTileEntities())
									.filter(tileEntity -> isRedstoneComponent(tileEntity.getType()))
									.count();

			if (redstoneCount >= maxRedstonePerChunk) {
				event.setCancelled(true);
				event.getPlayer().sendMessage("[LetUrMemoryRest] Redstone limit per chunk reached!");
			}
		}
	}

	@EventHandler
	public void onEntityExplode(EntityExplodeEvent event) {
		// Matched by the entity type's enum name as a string rather than by constant.
		if (endCrystalExplosionDisabled && event.getEntity().getType().name().equals("ENDER_CRYSTAL")) {
			event.setCancelled(true);
			// The cancelled blast is replaced by a zero-power explosion at the same location,
			// without fire.
			event.getLocation().getWorld().createExplosion(event.getLocation(), 0, false, true);
		}
	}

	@EventHandler
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		if (timeoutPlayerEnabled) {
			Player player = event.getPlayer();
			// getOrDefault hands back a fresh list for a player's first command, which the put
			// below then stores.
			List<Long> timestamps = playerCommandTimestamps.getOrDefault(player.getUniqueId(), new ArrayList<>());
			long now = System.currentTimeMillis();

			timestamps.add(now);
			// toSeconds truncates, so a timestamp is dropped only once it is 2000 ms or older; one
			// at 1999 ms reads as 1 second and stays.
			timestamps.removeIf(timestamp -> TimeUnit.MILLISECONDS.toSeconds(now - timestamp) > 1);
			playerCommandTimestamps.put(player.getUniqueId(), timestamps);

			// The current command is already in the list, so the sixth command inside that window
			// triggers the kick.
			if (timestamps.size() > 5) {
				player.kickPlayer("[LetUrMemoryRest] Kicked for command spamming.");
			}
		}
	}

	private boolean isRedstoneComponent(Material material) {
		// Only these six materials count as redstone; any other material returns false.
		return switch (material) {
			case REDSTONE_WIRE, REDSTONE_TORCH, REDSTONE_BLOCK, REDSTONE_LAMP,
			     REPEATER, COMPARATOR -> true;
			default -> false;
		};
	}
}
