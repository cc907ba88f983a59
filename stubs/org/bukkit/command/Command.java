// Stand-in for the Bukkit API (the Minecraft server can't be had here): a command declared in plugin.yml.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
