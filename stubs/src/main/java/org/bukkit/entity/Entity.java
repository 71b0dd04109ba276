// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Chunk;

public class Entity {
	private final Chunk chunk;
	private final EntityType type;

	public Entity(Chunk chunk, EntityType type) {
		this.chunk = chunk;
		this.type = type;
		// In this stub, constructing an entity adds it to its chunk, unlike Bukkit, where Entity
		// is an interface and entities are spawned through World.
		chunk.entities.add(this);
	}

	public EntityType getType() {
		return type;
	}

	public void remove() {
		chunk.entities.remove(this);
	}
}
