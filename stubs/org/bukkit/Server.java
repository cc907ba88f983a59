// Stand-in for the Bukkit API (the Minecraft server can't be had here): the server as the plug-in sees it.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface Server {
	String getIp();

	int getPort();

	void shutdown();

	boolean dispatchCommand(CommandSender sender, String commandLine);

	Player getPlayer(String name);
}
