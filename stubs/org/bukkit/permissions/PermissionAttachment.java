// Stand-in for the Bukkit API (the Minecraft server can't be had here): a bare type for remoteConnect's signatures.
package org.bukkit.permissions;

public class PermissionAttachment {
}
