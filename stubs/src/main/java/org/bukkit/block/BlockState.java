// Stand-in for the Bukkit API.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
	private final Block block;

	public BlockState(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}

	public Material getType() {
		// Reads the live block, unlike Bukkit's snapshot state.
		return block.getType();
	}
}
