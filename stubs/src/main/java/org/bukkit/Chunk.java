// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public class Chunk {
	public final List<Entity> entities = new ArrayList<>();
	public final List<Block> blocks = new ArrayList<>();

	public Entity[] getEntities() {
		return entities.toArray(new Entity[0]);
	}

	public BlockState[] getTileEntities() {
		// Every listed block counts, not only tile entities as in Bukkit.
		return blocks.stream().map(Block::getState).toArray(BlockState[]::new);
	}
}
