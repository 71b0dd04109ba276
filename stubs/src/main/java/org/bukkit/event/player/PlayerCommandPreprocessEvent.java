// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerCommandPreprocessEvent extends Event {
	private final Player player;

	public PlayerCommandPreprocessEvent(Player player, String message) {
		// Drops the message, which Bukkit keeps.
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
