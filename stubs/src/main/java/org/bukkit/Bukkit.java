// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.List;
import java.util.logging.Logger;

public class Bukkit {
	/**
	 * Each new Server replaces it, where Bukkit refuses to set a second server.
	 */
	static Server server;

	public static Logger getLogger() {
		return server.getLogger();
	}

	public static List<World> getWorlds() {
		return server.getWorlds();
	}
}
