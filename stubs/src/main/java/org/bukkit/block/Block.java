// Stand-in for the Bukkit API: a block in a chunk; it counts as placed once it is in the chunk's blocks.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;

public class Block {
	private final Chunk chunk;
	private Material type;

	public Block(Chunk chunk, Material type) {
		this.chunk = chunk;
		this.type = type;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
		if (type == Material.AIR) {
			chunk.blocks.remove(this);
		}
	}

	public Chunk getChunk() {
		return chunk;
	}

	public BlockState getState() {
		return type == Material.CHEST ? new Chest(this) : new BlockState(this);
	}
}

// A chest's state, which holds an inventory
class Chest extends BlockState implements InventoryHolder {
	Chest(Block block) {
		super(block);
	}
}
