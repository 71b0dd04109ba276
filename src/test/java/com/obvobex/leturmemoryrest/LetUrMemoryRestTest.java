package com.obvobex.leturmemoryrest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LetUrMemoryRestTest {
	@TempDir
	File plugins;
	Server server;
	JavaPlugin plugin;
	Chunk chunk;
	Player operator;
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
		Bukkit.getLogger().setFilter(record -> !log.add(record.getMessage()));
		plugin = server.loadPlugin(new File("target/classes"));
		chunk = server.getWorlds().get(0).getChunkAt(0, 0);
		operator = new Player(server.getWorlds().get(0).getChunkAt(9, 9), "Op", true);
	}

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

	@Test
	void enablingWritesTheBundledConfigKeepsAnEditedOneAndReloads() throws Exception {
		start(null);
		assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config()));
		start("send-logs: false\n");
		assertEquals("send-logs: false\n", Files.readString(config()));
		server.dispatchCommand(operator, "leturmemoryrest reload");
		assertEquals(1, count("To Op: [LetUrMemoryRest] Configuration reloaded."));
	}

	@Test
	void tpsWarningComesAfterASlowStretchOnly() throws Exception {
		start(null);
		ticks(1201);
		assertEquals(0, count("Server TPS is below 10!"));
		Field lastTpsCheck = plugin.getClass().getDeclaredField("lastTpsCheck");
		lastTpsCheck.setAccessible(true);
		lastTpsCheck.setLong(plugin, lastTpsCheck.getLong(plugin) - 240_000);
		ticks(1200);
		assertEquals(1, count("[LetUrMemoryRest] Server TPS is below 10! Current TPS: 4.9"));
	}

	@Test
	void reloadBringsTheTimersBackAfterACriticalReading() throws Exception {
		start("ram-critical-threshold: 0\n");
		ticks(1);
		assertEquals(1, count("[LetUrMemoryRest] Server RAM usage is critical! Disabling plugin to prevent crashes."));
		assertEquals(0, count("Clearing RAM!"));
		reload("ram-critical-threshold: 100\n");
		ticks(1);
		assertEquals(1, count("[LetUrMemoryRest] Clearing RAM!"));
	}
}
