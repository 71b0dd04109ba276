// Stand-in for the Bukkit API: a player; operators hold every permission, others none.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;

public class Player extends Entity implements CommandSender {
	private final String name;
	private final boolean operator;

	public Player(Chunk chunk, String name, boolean operator) {
		super(chunk, EntityType.PLAYER);
		this.name = name;
		this.operator = operator;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(name.getBytes());
	}

	@Override
	public boolean hasPermission(String permission) {
		// The op flag alone decides, ignoring Bukkit's permission defaults and grants.
		return operator;
	}

	@Override
	public void sendMessage(String message) {
		Bukkit.getLogger().info("To " + name + ": " + message);
	}

	public void kickPlayer(String message) {
		Bukkit.getLogger().info(name + " was kicked: " + message);
		remove();
	}
}
