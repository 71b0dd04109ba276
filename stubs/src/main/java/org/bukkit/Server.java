// Stand-in for the Minecraft server: loads a plug-in from its plugin.yml, ticks its scheduler and runs console commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File pluginsFolder;
	private final Logger logger = Logger.getLogger("Minecraft");
	private final List<World> worlds = List.of(new World("world"));
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, JavaPlugin> commands = new HashMap<>();

	public Server(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		Bukkit.server = this;
	}

	public Logger getLogger() {
		return logger;
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	@SuppressWarnings("unchecked")
	public JavaPlugin loadPlugin(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, new File(pluginsFolder, name));
		// Only command names are registered; plugin.yml aliases, which Bukkit also registers, are
		// ignored.
		for (String label : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
			commands.put(label.toLowerCase(), plugin);
		}
		logger.info("[" + name + "] Enabling " + name + " v" + description.get("version"));
		plugin.onEnable();
		return plugin;
	}

	public void tick() {
		scheduler.tick();
	}

	/**
	 * Never checks the permission a command declares in plugin.yml, which Bukkit tests before
	 * onCommand.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		String label = words[0].toLowerCase();
		JavaPlugin plugin = commands.get(label);
		if (plugin == null) {
			sender.sendMessage("Unknown command.");
			return false;
		}
		// A false result is returned as is; Bukkit would also send the command's usage text, if
		// one is set.
		return plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server(new File("plugins"));
		server.loadPlugin(new File(args[0]));
		CommandSender console = new CommandSender() {
			@Override
			public boolean hasPermission(String permission) {
				return true;
			}

			@Override
			public void sendMessage(String message) {
				System.out.println(message);
			}
		};
		ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
		ticker.scheduleAtFixedRate(server::tick, 0, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			String command = line;
			ticker.execute(() -> server.dispatchCommand(console, command));
		}
		ticker.shutdownNow();
	}
}
