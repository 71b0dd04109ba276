// Stand-in for the Bukkit API.
package org.bukkit.entity;

public enum EntityType {
	PLAYER, DROPPED_ITEM, ENDER_CRYSTAL, ZOMBIE, CREEPER;

	/**
	 * Matches constant names, not Bukkit's entity save names.
	 */
	public static EntityType fromName(String name) {
		for (EntityType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
