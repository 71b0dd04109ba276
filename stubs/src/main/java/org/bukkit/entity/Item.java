// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Chunk;

public class Item extends Entity {
	public Item(Chunk chunk) {
		super(chunk, EntityType.DROPPED_ITEM);
	}
}
