// Stand-in for the Bukkit API.
package org.bukkit;

public enum Material {
	AIR, CHEST, REDSTONE_WIRE, REDSTONE_TORCH, REDSTONE_BLOCK, REDSTONE_LAMP, REPEATER, COMPARATOR
}
