// Stand-in for the Bukkit API (the Minecraft server can't be had here): who types a command.
package org.bukkit.command;

public interface CommandSender {
	String getName();

	void sendMessage(String message);
}
