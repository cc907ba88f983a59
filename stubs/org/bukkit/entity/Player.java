// Stand-in for the Bukkit API (the Minecraft server can't be had here): a player on the server.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	boolean isOp();
}
