package pro.lannetix.minecraft.payGate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gateway.Gateway;

// PayGate as the stand-in server runs it, talking to the gateway stand-in; the working directory is target/server
public class PayGateTest {
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder(new File("."));
	private final List<String> log = new CopyOnWriteArrayList<String>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};
	private String ip;
	private int port;
	private Gateway gateway;
	private CraftServer server;
	private PayGate plugin;

	@Before
	public void setUp() throws Exception {
		Logger.getLogger("").addHandler(handler);
		ip = InetAddress.getLocalHost().getHostAddress();
		startGateway(null, null);
	}

	@After
	public void tearDown() {
		gateway.stop();
		Logger.getLogger("").removeHandler(handler);
	}

	private void startGateway(String version, File jar) throws IOException {
		if (gateway != null) gateway.stop();
		int proxyPort = freePort();
		gateway = new Gateway(proxyPort, version, jar);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(proxyPort));
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// a new server whose listener, at the default main.port, gets a free port
	private void start(String serverIp) throws Exception {
		port = freePort() - 2;
		restart(serverIp);
	}

	private void restart(String serverIp) throws Exception {
		server = new CraftServer(serverIp, port);
		plugin = (PayGate) server.load(plugins.getRoot());
	}

	private File configFile() {
		return new File(plugins.getRoot(), "PayGate/config/config.yml");
	}

	private FileConfiguration config() {
		return YamlConfiguration.loadConfiguration(configFile());
	}

	// changes the config on disk and has the running plug-in read it again
	private void edit(String path, Object value) throws IOException {
		FileConfiguration config = config();
		config.set(path, value);
		config.save(configFile());
		plugin.loadConfig("config");
	}

	@Test
	public void firstStartWritesConfigSendsKeyAndListens() throws Exception {
		start(ip);
		String secret = config().get("main.secret").toString();
		assertTrue(secret, secret.matches("[0-9a-f]{32}"));
		assertEquals(port + 2, config().getInt("main.port"));
		assertEquals(secret, gateway.secret(ip + ":" + port));
		assertTrue(log.contains("[PayGate] Key successfully transmited!"));
		assertTrue(log.contains("[PayGate] Start Listening on: " + ip + ":" + (port + 2)));
		new Socket(ip, port + 2).close();

		int listenerPort = freePort();
		edit("main.port", listenerPort);
		startGateway(null, null);
		restart(ip);
		assertEquals(secret, config().get("main.secret").toString());
		assertNull(gateway.secret(ip + ":" + port));
		new Socket(ip, listenerPort).close();
	}
}
