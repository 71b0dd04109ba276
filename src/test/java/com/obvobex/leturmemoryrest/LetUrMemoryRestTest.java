/*
 * Runs the LetUrMemoryRest plug-in from target/classes inside the stub server. It checks the
 * plug-in's config handling, commands, timers and listeners by counting lines in the captured log.
 * Each test calls start first, which writes an optional config.yml, builds a fresh Server, loads
 * the plug-in and puts an operator in chunk (9,9) and a non-operator in chunk (0,0). Simulated
 * time moves only through ticks, and events reach the listeners through call. reload rewrites the
 * whole file before the operator runs the reload command.
 */
package com.obvobex.leturmemoryrest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LetUrMemoryRestTest {
	@TempDir
	File plugins;
	Server server;
	JavaPlugin plugin;
	World world;
	Chunk chunk;
	Player operator;
	Player player;
	/**
	 * Every message sent through Bukkit's logger, which in the stubs also carries player messages
	 * and kicks.
	 */
	final List<String> log = new ArrayList<>();

	Path config() {
		return new File(plugins, "LetUrMemoryRest/config.yml").toPath();
	}

	void start(String config) throws Exception {
		if (config != null) {
			Files.createDirectories(config().getParent());
			Files.writeString(config(), config);
		}
		server = new Server(plugins);
		// ArrayList.add returns true, so each message is recorded and kept off the console; a
		// later start replaces the filter, and log keeps growing within one test.
		Bukkit.getLogger().setFilter(record -> !log.add(record.getMessage()));
		plugin = server.loadPlugin(new File("target/classes"));
		world = server.getWorlds().get(0);
		chunk = world.getChunkAt(0, 0);
		// The operator stays out of chunk (0,0), where the player and the chunk-limit entities
		// sit.
		operator = new Player(world.getChunkAt(9, 9), "Op", true);
		player = new Player(chunk, "Steve", false);
	}

	/**
	 * Keys left out of the new file fall back to the plug-in's defaults; the operator runs it
	 * since players without permission are refused.
	 */
	void reload(String config) throws Exception {
		Files.writeString(config(), config);
		server.dispatchCommand(operator, "leturmemoryrest reload");
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++) {
			server.tick();
		}
	}

	long count(String text) {
		return log.stream().filter(line -> line.contains(text)).count();
	}

	<E extends Event> E call(E event) throws Exception {
		server.getPluginManager().callEvent(event);
		return event;
	}

	@Test
	void enablingWritesTheBundledConfigKeepsAnEditedOneAndReloads() throws Exception {
		start(null);
		assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config()));
		start("memory-cleanup-interval: 1000\n");
		assertEquals("memory-cleanup-interval: 1000\n", Files.readString(config()));
		Files.writeString(config(), "memory-cleanup-interval: 2\n");
		server.dispatchCommand(player, "leturmemoryrest reload");
		ticks(3);
		assertEquals(1, count("To Steve: [LetUrMemoryRest] You don't have permission to use this command."));
		assertEquals(1, count("Memory cleanup performed."));
		server.dispatchCommand(operator, "leturmemoryrest reload");
		ticks(3);
		assertEquals(1, count("To Op: [LetUrMemoryRest] Configuration reloaded."));
		// One run at tick 0 under the 1000-tick period, then two in three ticks at period 2 after
		// the reload.
		assertEquals(3, count("Memory cleanup performed."));
	}

	@Test
	void tpsWarningComesAfterASlowStretchOnly() throws Exception {
		start(null);
		ticks(1201);
		assertEquals(0, count("Server TPS is below 10!"));
		Field lastTpsCheck = plugin.getClass().getDeclaredField("lastTpsCheck");
		lastTpsCheck.setAccessible(true);
		// Lowering the private lastTpsCheck by 240_000 is what makes the check after 1200 more
		// ticks report a rate below 10.
		lastTpsCheck.setLong(plugin, lastTpsCheck.getLong(plugin) - 240_000);
		ticks(1200);
		assertEquals(1, count("[LetUrMemoryRest] Server TPS is below 10! Current TPS: 4.9"));
	}

	@Test
	void reloadBringsTheTimersBackAfterACriticalReading() throws Exception {
		start("ram-critical-threshold: 0\n");
		ticks(1);
		assertEquals(1, count("[LetUrMemoryRest] Server RAM usage is critical! Disabling plugin to prevent crashes."));
		// A threshold of 0 makes the first reading critical, and no RAM clearing is logged until
		// the reload.
		assertEquals(0, count("Clearing RAM!"));
		reload("ram-critical-threshold: 100\n");
		ticks(1);
		assertEquals(1, count("[LetUrMemoryRest] Clearing RAM!"));
	}

	@Test
	void ramClearingTimerLogsWarnsAndSkips() throws Exception {
		start("delay-in-ticks: 5\nram-warning-threshold: 0\n");
		ticks(6);
		// The timer runs at ticks 0 and 5, each run logging the clearing line and, with the
		// threshold at 0, the warning.
		assertEquals(2, count("[LetUrMemoryRest] Clearing RAM!"));
		assertEquals(2, count("[LetUrMemoryRest] Server RAM usage is high! Plugin may fail soon."));
		log.clear();
		reload("send-logs: false\n");
		ticks(1);
		// This file drops send-logs: false again, so the silence in the next tick comes from the
		// skip setting.
		reload("skip-when-ram-usage-is-in-percentage: 100\n");
		ticks(1);
		assertEquals(0, count("RAM"));
	}

	@Test
	void entityClearingTimerRemovesTheListedTypesEverywhere() throws Exception {
		start("entity-clear-delay-in-ticks: 5\n");
		new Entity(chunk, EntityType.ZOMBIE);
		ticks(1);
		// The reload works despite nothing, which is no entity type, and restarts the 5-tick timer
		// at tick 1, so it runs again at tick 6.
		reload("entity-clear-delay-in-ticks: 5\nentity-to-clear: [zombie, nothing]\n");
		new Entity(world.getChunkAt(3, 3), EntityType.ZOMBIE);
		Entity creeper = new Entity(chunk, EntityType.CREEPER);
		ticks(1);
		assertEquals(1, count("entities."));
		assertEquals(1, count("[LetUrMemoryRest] Cleared 2 entities."));
		// Both zombies, in chunks (0,0) and (3,3), are gone; the order follows chunk creation.
		assertEquals(List.of(player, creeper, operator), world.getEntities());
		Entity zombie = new Entity(chunk, EntityType.ZOMBIE);
		ticks(4);
		assertTrue(chunk.entities.contains(zombie));
		ticks(1);
		assertFalse(chunk.entities.contains(zombie));
	}

	@Test
	void memoryCleanupTimerRunsOnItsOwnPeriod() throws Exception {
		start("memory-cleanup-interval: 2\n");
		ticks(5);
		assertEquals(3, count("[LetUrMemoryRest] Memory cleanup performed."));
		assertEquals(1, count("Clearing RAM!"));
		reload("memory-cleanup-interval: 2\nsend-logs: false\n");
		ticks(5);
		assertEquals(3, count("Memory cleanup performed."));
	}

	@Test
	void chunkLimitsTrimDownToTheCapsAndSparePlayers() throws Exception {
		start("entity-check-interval: 1\nmax-entities-per-chunk: 3\nmax-items-per-chunk: 2\nmax-tile-entities-per-chunk: 2\n");
		Chunk items = world.getChunkAt(1, 0);
		for (int i = 0; i < 4; i++) {
			new Entity(chunk, EntityType.ZOMBIE);
			new Item(items);
			chunk.blocks.add(new Block(chunk, i % 2 == 0 ? Material.CHEST : Material.COMPARATOR));
		}
		// Three items remain, within the entity cap of 3, so only the item cap of 2 trims that
		// chunk.
		items.entities.remove(0);
		ticks(2);
		// The player and four zombies exceed the cap of 3; zombies go and the player stays.
		assertEquals(3, chunk.entities.size());
		assertTrue(chunk.entities.contains(player));
		assertEquals(2, items.entities.size());
		// Both comparators go and both chests stay, so the trim is not by position; only chest
		// states are inventory holders in the stubs.
		assertEquals(List.of(Material.CHEST, Material.CHEST), chunk.blocks.stream().map(Block::getType).toList());
	}

	@Test
	void resetRestoresTheBundledConfig() throws Exception {
		start("memory-cleanup-interval: 2\n");
		server.dispatchCommand(player, "leturmemoryrest reset");
		assertEquals(1, count("To Steve: [LetUrMemoryRest] You don't have permission to use this command."));
		assertEquals("memory-cleanup-interval: 2\n", Files.readString(config()));
		server.dispatchCommand(operator, "leturmemoryrest reset");
		assertEquals(1, count("To Op: [LetUrMemoryRest] Configuration reset to default."));
		assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config()));
		ticks(3);
		// One run in three ticks, not the two that interval 2 gives, shows the reset also applied
		// the bundled values.
		assertEquals(1, count("Memory cleanup performed."));
	}

	@Test
	void otherArgumentsGetTheUsage() throws Exception {
		start(null);
		server.dispatchCommand(operator, "leturmemoryrest");
		server.dispatchCommand(operator, "leturmemoryrest purge");
		assertEquals(2, count("To Op: Usage: /leturmemoryrest <reload|reset>"));
	}

	/**
	 * Places the block only when no listener cancelled the event, since the stub server does no
	 * placing itself.
	 */
	boolean place(Material type) throws Exception {
		BlockPlaceEvent event = call(new BlockPlaceEvent(new Block(chunk, type), player));
		if (!event.isCancelled()) {
			chunk.blocks.add(event.getBlock());
		}
		return !event.isCancelled();
	}

	@Test
	void redstoneBeyondTheChunkLimitIsRefused() throws Exception {
		start("max-redstone-per-chunk: 2\n");
		assertTrue(place(Material.REDSTONE_WIRE));
		assertTrue(place(Material.REPEATER));
		assertFalse(place(Material.COMPARATOR));
		assertEquals(1, count("To Steve: [LetUrMemoryRest] Redstone limit per chunk reached!"));
		assertTrue(place(Material.CHEST));
		reload("max-redstone-per-chunk: 0\n");
		// A limit of 0 allows placing although the chunk already holds two redstone blocks.
		assertTrue(place(Material.REDSTONE_TORCH));
	}

	boolean explode(EntityType type) throws Exception {
		return call(new EntityExplodeEvent(new Entity(chunk, type), new Location(world))).isCancelled();
	}

	@Test
	void endCrystalExplosionsAreDefused() throws Exception {
		start(null);
		assertTrue(explode(EntityType.ENDER_CRYSTAL));
		// The cancelled crystal explosion is replaced by a power 0.0 one through
		// World.createExplosion.
		assertEquals(1, count("Explosion of power 0.0"));
		assertFalse(explode(EntityType.CREEPER));
		reload("end-crystal-explosion-disabled: false\n");
		assertFalse(explode(EntityType.ENDER_CRYSTAL));
		assertEquals(1, count("Explosion of power"));
	}

	@Test
	void theSixthCommandWithinTwoSecondsKicks() throws Exception {
		start(null);
		for (int i = 0; i < 6; i++) {
			assertEquals(0, count("kicked"));
			call(new PlayerCommandPreprocessEvent(player, "/spawn"));
		}
		assertEquals(1, count("Steve was kicked: [LetUrMemoryRest] Kicked for command spamming."));
		reload("timeout-player-enabled: false\n");
		for (int i = 0; i < 6; i++) {
			call(new PlayerCommandPreprocessEvent(operator, "/spawn"));
		}
		assertEquals(1, count("kicked"));
	}
}
