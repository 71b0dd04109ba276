// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

public class FileConfiguration {
	/**
	 * Flat top-level keys only; Bukkit also resolves dotted paths into nested sections.
	 */
	protected Map<String, Object> values = Map.of();

	public int getInt(String path, int def) {
		return values.get(path) instanceof Number number ? number.intValue() : def;
	}

	public double getDouble(String path, double def) {
		return values.get(path) instanceof Number number ? number.doubleValue() : def;
	}

	public boolean getBoolean(String path, boolean def) {
		return values.get(path) instanceof Boolean value ? value : def;
	}

	public List<String> getStringList(String path) {
		return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
	}
}
