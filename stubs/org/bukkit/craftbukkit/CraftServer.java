// Stand-in for the Minecraft server (CraftBukkit), a host program that is not rebuilt here. It does the
// host's part and no more: it loads the plug-in that plugin.yml on its classpath names, hands it the
// commands that plugin.yml declares, and logs the other commands (money, eco) that an economy
// plug-in would run. A console line "NAME: COMMAND ARGS" is typed by player NAME; "stop" ends it.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer implements Server {
	private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+):\\s*(.*)");
	private final Logger logger = Logger.getLogger("Minecraft");
	private final String ip;
	private final int port;
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final CommandSender console = new Sender("CONSOLE");
	private JavaPlugin plugin;
	private volatile boolean running = true;

	public CraftServer(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		Properties properties = new Properties();
		File file = new File("server.properties");
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				properties.load(reader);
			}
		}
		CraftServer server = new CraftServer(properties.getProperty("server-ip", ""),
				Integer.parseInt(properties.getProperty("server-port", "25565")));
		server.load(new File("plugins"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (server.running && (line = in.readLine()) != null) {
			Matcher matcher = PLAYER_LINE.matcher(line);
			if (line.trim().equals("stop")) server.shutdown();
			else if (matcher.matches()) server.dispatchCommand(server.getPlayer(matcher.group(1)), matcher.group(2));
			else server.dispatchCommand(server.console, line);
		}
		System.exit(0);
	}

	public JavaPlugin load(File pluginsFolder) throws Exception {
		// The plug-in comes from plugin.yml on the classpath, not from jars in pluginsFolder as on
		// a real server.
		PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.initialize(this, description, new File(pluginsFolder, description.getName()));
		pluginsFolder.mkdirs();
		plugin.setEnabled(true);
		return plugin;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public void shutdown() {
		plugin.setEnabled(false);
		running = false;
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		if (words[0].isEmpty()) return false;
		if (plugin.getDescription().getCommands().containsKey(words[0]))
			return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
		// Undeclared commands are only logged and count as handled here, where CraftBukkit would
		// run them or report them unknown.
		logger.info(sender.getName() + " ran command: " + commandLine.trim());
		return true;
	}

	public Player getPlayer(String name) {
		// Any name yields a player, made on first use, whereas Bukkit's getPlayer returns null for
		// one not online.
		return players.computeIfAbsent(name, OnlinePlayer::new);
	}

	private class Sender implements CommandSender {
		private final String name;

		Sender(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			logger.info("[to " + name + "] " + message);
		}
	}

	private class OnlinePlayer extends Sender implements Player {
		OnlinePlayer(String name) {
			super(name);
		}

		public boolean isOp() {
			return false;
		}
	}
}
