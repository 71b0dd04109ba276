// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;

public class World {
	private final String name;
	private final Map<String, Chunk> chunks = new LinkedHashMap<>();

	public World(String name) {
		this.name = name;
	}

	public Chunk getChunkAt(int x, int z) {
		return chunks.computeIfAbsent(x + "," + z, key -> new Chunk());
	}

	public Chunk[] getLoadedChunks() {
		return chunks.values().toArray(new Chunk[0]);
	}

	public List<Entity> getEntities() {
		return chunks.values().stream().flatMap(chunk -> Arrays.stream(chunk.getEntities())).toList();
	}

	/**
	 * Only logs; Bukkit creates a real explosion, with fire and block damage as asked.
	 */
	public void createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
		Bukkit.getLogger().info("Explosion of power " + power + " in " + name);
	}
}
