// Stand-in for the payment gateway at http://www.plugin-host.example/php/paygate/, a billing server that
// commands game servers and can't be had here. The server's JVM reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Usage: Gateway PORT [VERSION JAR] (an update to offer).
// It never confirms a payment by itself: only a caller's confirm(phone) does what the real gateway
// does once the SMS is answered.
package gateway;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway {
	private static final String ROOT = "/php/paygate/";
	private final Logger logger = Logger.getLogger("Gateway");
	private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<String, String>> pending = new ConcurrentHashMap<String, Map<String, String>>();
	private final String version;
	private final File jar;
	private final HttpServer http;

	public Gateway(int port, String version, File jar) throws IOException {
		this.version = version;
		this.jar = jar;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(ROOT, this::handle);
		http.start();
		logger.info("Payment gateway stand-in on 127.0.0.1:" + port);
	}

	public static void main(String[] args) throws IOException {
		new Gateway(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? new File(args[2]) : null);
	}

	public void stop() {
		http.stop(0);
	}

	public String secret(String server) {
		return secrets.get(server);
	}

	// The SMS for this phone is answered: call the server back with the signed command
	public void confirm(String phone) throws IOException, NoSuchAlgorithmException {
		Map<String, String> payment = pending.remove(phone);
		String server = payment.get("server") + ":" + payment.get("port");
		String command = "money give " + payment.get("name") + " " + payment.get("sum");
		callBack(payment.get("server"), Integer.parseInt(payment.get("port")) + 2, sign(command, secrets.get(server)));
	}

	public static String sign(String command, String secret) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest((command + secret).getBytes(StandardCharsets.UTF_8));
		return command + ":" + String.format("%032x", new BigInteger(1, digest));
	}

	// Sends one line, waits until the plug-in has run it and closed the connection, and returns its answer
	public static String callBack(String host, int port, String line) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring(ROOT.length());
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		logger.info(page + " " + form);
		String answer;
		switch (page) {
			case "paygate_newServer.php":
				answer = form.getOrDefault("secret", "").isEmpty() ? "fail" : "ok";
				if (answer.equals("ok")) secrets.put(form.get("server"), form.get("secret"));
				break;
			case "paygate_checkUpdate.php":
				answer = version != null && !version.equals(form.get("version")) ? version : "-1";
				break;
			case "paygate.php":
				String phone = form.get("phone");
				if (!secrets.containsKey(form.get("server") + ":" + form.get("port"))) answer = "619";
				else if (!phone.startsWith("79")) answer = phone.substring(0, 4);
				else {
					pending.put(phone, form);
					answer = "ok";
				}
				break;
			default:
				if (jar != null && page.equals(version + "/PayGate.jar")) {
					exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
					reply(exchange, Files.readAllBytes(jar.toPath()));
				} else {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				}
				return;
		}
		reply(exchange, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
