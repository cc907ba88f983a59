// Stand-in for the MCStats statistics client that the plug-in bundles: its server can't be had here,
// so start() sends nothing.
package pro.lannetix.minecraft.payGate;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

	public Metrics(Plugin plugin) throws IOException {
	}

	public void start() {
	}
}
