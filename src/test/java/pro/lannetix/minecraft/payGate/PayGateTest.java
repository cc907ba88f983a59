package pro.lannetix.minecraft.payGate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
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
	/**
	 * A new empty plugins folder per test, made under the working directory and deleted
	 * afterwards, so each test starts without a config.
	 */
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder(new File("."));
	/**
	 * Messages also arrive from the gateway's HTTP thread, so the list must take writes while the
	 * test iterates it.
	 */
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
		// The root logger gets records from the Gateway and Minecraft loggers too; removing the
		// handler in tearDown keeps handlers of earlier tests from collecting.
		Logger.getLogger("").addHandler(handler);
		ip = InetAddress.getLocalHost().getHostAddress();
		startGateway(null, null);
	}

	@After
	public void tearDown() {
		gateway.stop();
		Logger.getLogger("").removeHandler(handler);
	}

	/**
	 * A new gateway holds no keys or pending payments, and the JVM-wide proxy properties send the
	 * plug-in's HTTP requests to it; a null version answers update checks with "-1".
	 */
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
		// A free port 50002 gives server port 50000 and listener 50002; the stub never opens the
		// server port itself.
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
		assertNotEquals(plugin.createSign(), plugin.createSign());
		assertEquals(port + 2, config().getInt("main.port"));
		// The gateway keeps the secret under the server's IP and game port, not the listener's.
		assertEquals(secret, gateway.secret(ip + ":" + port));
		assertTrue(log.contains("[PayGate] Key successfully transmited!"));
		assertTrue(log.contains("[PayGate] Start Listening on: " + ip + ":" + (port + 2)));
		new Socket(ip, port + 2).close();

		int listenerPort = freePort();
		edit("main.port", listenerPort);
		// The new gateway holds no keys and still has none after the restart: a stored secret is
		// not sent again.
		startGateway(null, null);
		restart(ip);
		assertEquals(secret, config().get("main.secret").toString());
		assertNull(gateway.secret(ip + ":" + port));
		new Socket(ip, listenerPort).close();

		plugin.setEnabled(false);
		// Binding succeeds only if the disabled plug-in has released the port.
		new ServerSocket(listenerPort, 10, InetAddress.getLocalHost()).close();
		plugin.setEnabled(true);
		new Socket(ip, listenerPort).close();
	}

	private boolean logged(String prefix) {
		// A prefix test, since gateway request lines go on with varying form fields.
		return log.stream().anyMatch(line -> line.startsWith(prefix));
	}

	@Test
	public void mypayTellsThePlayerTheGatewaysAnswer() throws Exception {
		start(ip);
		server.dispatchCommand(server.getPlayer("alice"), "mypay 100 79001234567");
		assertTrue(log.contains("[to alice] " + ChatColor.GREEN + "Проверьте ваш телефон (79001234567)\n и подтвердите оплату (100руб.)\n ответным SMS."));
		server.dispatchCommand(server.getPlayer("bob"), "mypay 100 12345678901");
		// For a phone not starting with 79 the gateway answers its first four digits, here 1234.
		assertTrue(log.contains("[to bob] " + ChatColor.RED + "Номера оператора 1234 в настоящее время не принимаются к оплате."));

		log.clear();
		// A seven-digit phone is rejected before any request, so no paygate.php line appears.
		server.dispatchCommand(server.getPlayer("bob"), "mypay 100 7900123");
		assertTrue(log.contains("[to bob] " + ChatColor.RED + "Неверный формат команды!"));
		assertFalse(logged("paygate.php"));
		List<String> console = new CopyOnWriteArrayList<String>();
		// Not a Player, so refused; the reply goes to sendMessage, not to the log.
		server.dispatchCommand(new CommandSender() {
			public String getName() {
				return "CONSOLE";
			}

			public void sendMessage(String message) {
				console.add(message);
			}
		}, "mypay 100 79001234567");
		assertEquals(List.of(ChatColor.RED + "You must be a player!"), console);
		assertFalse(logged("paygate.php"));

		// The new gateway knows no key for this server and answers "619".
		startGateway(null, null);
		server.dispatchCommand(server.getPlayer("alice"), "mypay 100 79001234567");
		assertTrue(log.contains("[to alice] " + ChatColor.RED + "Платежный шлюз в настоящее время недоступен.\nПовторите ваш запрос позже."));
	}

	@Test
	public void signedCallBackRunsTheConvertedCommand() throws Exception {
		start(ip);
		// Course 1.5 turns a payment of 100 into 100 × 1.5 = 150.0.
		edit("finance.course", 1.5);
		server.dispatchCommand(server.getPlayer("alice"), "mypay 100 79001234567");
		// Returns only after the plug-in has closed the callback connection, so the log is
		// complete when checked.
		gateway.confirm("79001234567");
		// Logged by CraftServer, which only logs commands not declared in plugin.yml.
		assertTrue(log.contains("null ran command: money give alice 150.0"));
		assertTrue(log.contains("[PayGate] Execution command: [money give alice 100]  SUCCESS!"));

		// Base Essentials switches money to eco: 20 × 1.5 = 30.0.
		edit("finance.base", "Essentials");
		server.dispatchCommand(server.getPlayer("alice"), "mypay 20 79001234567");
		gateway.confirm("79001234567");
		assertTrue(log.contains("null ran command: eco give alice 30.0"));

		log.clear();
		// With another secret the line is refused: the plug-in answers "1" and dispatches nothing.
		assertEquals("1", Gateway.callBack(ip, port + 2, Gateway.sign("money give alice 100", "wrong secret")));
		assertTrue(log.contains("[PayGate] Fake remote command [money give alice 100]. Stop execution"));
		assertFalse(logged("null ran command"));
	}

	// needs the MariaDB database that .ci/run sets up from src/main/sql/paygate.sql
	@Test
	public void customEconomyKeepsTheBalanceInMysql() throws Exception {
		start(ip);
		edit("finance.base", "custom");
		edit("finance.course", 1.5);
		// A new name each run, so its row is absent and the first payment gives exactly 150.
		String name = "p" + System.currentTimeMillis() % 1000000000;
		String line = Gateway.sign("money give " + name + " 100", config().get("main.secret").toString());
		Gateway.callBack(ip, port + 2, line);
		assertEquals(150.0, balance(name), 0);
		// Sending the same signed line again adds another 150, giving 300.
		Gateway.callBack(ip, port + 2, line);
		assertEquals(300.0, balance(name), 0);
		// Waits up to 50 × 100 ms = 5 s for the plug-in's database connections to close.
		for (int i = 0; i < 50 && connections() > 1; i++) Thread.sleep(100);
		assertEquals(1, connections());
	}

	// the user's connections to the database, the one that counts them included
	private long connections() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:" + config().get("mysql.url"), "paygate", "paygate");
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='paygate'")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private double balance(String name) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:" + config().get("mysql.url"), "paygate", "paygate");
				ResultSet rs = con.createStatement().executeQuery("SELECT balance FROM balances WHERE name='" + name + "'")) {
			assertTrue(rs.next());
			return rs.getDouble(1);
		}
	}

	@Test
	public void offeredUpdateIsDownloadedAndTheServerShutDown() throws Exception {
		File offered = plugins.newFile("offered.jar");
		Files.write(offered.toPath(), new byte[] {1, 2, 3});
		// Outside the temporary folder, so a file left by an earlier run is deleted first lest it
		// pass the check.
		File downloaded = new File("plugins/PayGate.jar");
		downloaded.delete();
		downloaded.getParentFile().mkdirs();
		// The gateway answers "9.9" to the update check, as it differs from the plug-in's version,
		// and serves offered.jar for it.
		startGateway("9.9", offered);
		start(ip);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(downloaded.toPath()));
		assertTrue(log.contains("[PayGate] Updated to version - 9.9. Please restart server."));
		assertTrue(log.contains("[PayGate] PayGate v1.0 is now disabled."));
	}

	// on a machine whose addresses are all internal
	@Test
	public void withoutServerIpTheKeyIsMadeForNatIp() throws Exception {
		// With an empty server IP and only internal addresses, the plug-in disables itself and
		// never listens.
		start("");
		assertTrue(log.contains("[PayGate] It seems you're using NAT or IPv6. Please, write down your external IP address to config field NATip."));
		assertTrue(log.contains("[PayGate] PayGate v1.0 is now disabled."));
		new ServerSocket(port + 2, 10, InetAddress.getLocalHost()).close();

		// With NATip set, the key is registered under that address and the game port.
		edit("main.NATip", "198.51.100.7");
		restart("");
		assertEquals(config().get("main.secret").toString(), gateway.secret("198.51.100.7:" + port));
		assertTrue(config().getBoolean("main.isNAT"));
	}

	@Test
	public void checkIpTellsInternalFromOutsideAddresses() throws Exception {
		PayGate payGate = new PayGate();
		for (String internal : new String[] {"127.0.0.1", "172.16.0.1", "172.31.255.1", "192.168.1.5"})
			assertFalse(internal, payGate.checkIp(InetAddress.getByName(internal)));
		for (String outside : new String[] {"198.51.100.7", "172.32.0.1", "192.0.2.1"})
			assertTrue(outside, payGate.checkIp(InetAddress.getByName(outside)));
	}
}
