// Stand-in for the Bukkit API (the Minecraft server can't be had here): a plug-in, as a bare type.
package org.bukkit.plugin;

public interface Plugin {
}
