/*
 * Bukkit plugin that sends a player's SMS payment request to a remote web service and keeps a TCP
 * listener for incoming connections. onEnable works in a fixed order: find a public IPv4 address
 * (the server setting, then non-private local addresses), load or create config.yml, fall back to
 * the configured NATip, check the remote service for a newer jar and download it, then start the
 * listener thread and metrics. createConfig fills the template's placeholder secret and port, and
 * sendKey registers that secret with the remote service. The shared run flag keeps the accept loop
 * going; onDisable closes the sockets and joins that thread.
 */
package pro.lannetix.minecraft.payGate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Timer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PayGate extends JavaPlugin {

	/**
	 * Set true just before the listener starts; acceptConnections loops while it holds, and an
	 * accept failure or onDisable clears it.
	 */
	private boolean run = false;
	private FileConfiguration Conf = null;
	private File ConfigFile = null;
	private String ipAddress = "";
	public static PayGate plugin;
	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Shared by onCommand and httpSend, and each request replaces it with a new connection.
	 */
	URLConnection urlConn;
	public final Timer timer1 =  new Timer();
	int port;
	InetAddress listenAddress;
	private ServerSocket listenerSocket;
	/**
	 * Holds every accepted socket wrapped in remoteConnect; onDisable closes each one, and the
	 * accept loop clears and nulls the list when it ends.
	 */
	private ArrayList<remoteConnect> clientHolder;
	private Thread listenerThread;

	@Override
	public void onDisable() {
		run = false;
		try {
			// Closing the client sockets and then the server socket makes the blocked accept()
			// throw, which ends the loop so join can return. The current-thread check matters
			// because acceptConnections itself disables the plugin, and a thread cannot usefully
			// join itself.
			if (clientHolder != null) for (remoteConnect client : clientHolder) client.clientSocket.close();
			if (listenerSocket != null) listenerSocket.close();
			if (listenerThread != null && listenerThread != Thread.currentThread()) listenerThread.join();
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		PluginDescriptionFile pdfFile = getDescription();
		logger.info("[PayGate] PayGate v" + pdfFile.getVersion() + " is now disabled.");
	}

	@Override
	public void onEnable() {
		plugin = this;
		PluginDescriptionFile pdfFile = getDescription();
		logger.info("[PayGate] PayGate v" + pdfFile.getVersion() + " is now enabled.");
		//check external IP address
		if ((getServer().getIp() != null)&&(!getServer().getIp().equalsIgnoreCase(""))) {
			ipAddress = getServer().getIp();
		} else {
			try {
				InetAddress[] allIps = Inet4Address.getAllByName(InetAddress.getLocalHost().getCanonicalHostName());
				if (allIps != null && allIps.length > 0) {
					for (int i = 0; i < allIps.length; i++) {
						// Keeps the last address that checkIp counts as public, so with two public
						// addresses the later one in the array wins; if none qualify, ipAddress
						// stays empty.
						if ( checkIp(allIps[i]) ) ipAddress = allIps[i].getHostAddress();
					}
				}
			} catch (UnknownHostException e) {
				logger.info("[PayGate] Cannot obtain ip addresses. Please, configure your network adapter.");
			}
		}
		ConfigFile = new File(this.getDataFolder()+"/config/config.yml");
		// On first run the config is built from the bundled template, which also creates and sends
		// a key.
		if (!ConfigFile.exists()) {
			logger.info("[PayGate] config.yml could not be found in " + this.getDataFolder() + "/config/ ! Creating config.yml!");
			createConfig("config.yml", "config");
			loadConfig("config");
		} else {
			loadConfig("config");
			if (Conf != null) {
				logger.info("[PayGate] Config load OK!");
			} else {
				logger.info("[PayGate] Config load FAIL! Check perrmissions");
				plugin.setEnabled(false);
				return;
			}
		}
		// No public address was found, so config decides. While isNAT is false, NATip must hold
		// something other than empty or nullip; a new secret is then made, sent and saved, and
		// isNAT becomes true so later starts just read NATip.
		if (ipAddress.equalsIgnoreCase("")||(ipAddress == null)) {
			if (!configReaderBoolean("main.isNAT")) {
				if (!configReaderString("main.NATip").equalsIgnoreCase("nullip")&&!configReaderString("main.NATip").equalsIgnoreCase("")) {
					ipAddress = configReaderString("main.NATip");
					logger.info("[PayGate] Using NAT address: " + ipAddress);
					String newSign = "";
					try {
						newSign = createSign();
						logger.info("[PayGate] Key successfully created");
					} catch (Exception e) {
						logger.info("[PayGate] Could not create Key");
					}
					Conf.set("main.secret", newSign);
					sendKey(newSign);
					Conf.set("main.isNAT", true);
					saveConfig(Conf);
				} else {
					logger.info("[PayGate] It seems you're using NAT or IPv6. Please, write down your external IP address to config field NATip.");
					logger.info("[PayGate] If your server using IPv6, please contact me [contact@service.example]");
					logger.info("[PayGate] Stopping plugin...");
					plugin.setEnabled(false);
					return;
				}
			}  else {
				ipAddress = configReaderString("main.NATip");
				logger.info("[PayGate] Using NAT address: " + ipAddress);
			}
		}
		//check for update
		String update = newVersion();
		// newVersion returns an empty string when there is no update; otherwise the reply names
		// the version folder, the jar is written into plugins, and the server shuts down so it can
		// be restarted.
		if (!update.equals("")) {
			try {
				URL updateURL = new URL("http://www.plugin-host.example/php/paygate/"+update+"/PayGate.jar");
				if (DownloadFile (updateURL, "plugins")) {
					logger.info("[PayGate] Updated to version - " + update + ". Please restart server.");
					getServer().shutdown();
				} else logger.info("[PayGate] Update ERROR! Check logs!");
			}
			catch (MalformedURLException me) { logger.info("MalformedURLException: " + me); }
			catch (IOException ioe) { logger.info("IOException: " + ioe.getMessage()); }
		}

		try {
			logger.info("[PayGate] Listener Starting...");
			run = true;
			// Binds to the local host address rather than ipAddress, with a backlog of 10, on the
			// port from main.port.
			listenAddress = InetAddress.getLocalHost();
			port = configReaderInt("main.port");
			listenerSocket = new ServerSocket(port,10,listenAddress);
			clientHolder = new ArrayList<remoteConnect>();
			listenerThread = new Thread(new Runnable() {
				public void run() {
					acceptConnections();
				}});
			listenerThread.start();
			Field cfield = CraftServer.class.getDeclaredField("console");
	        cfield.setAccessible(true);
			logger.info("[PayGate] Start Listening on: " + listenerSocket.getInetAddress().getHostAddress() + ":" + port);
		}
		catch (Exception ex){
			logger.info("[PayGate] Can not bind listener to " + ipAddress + ":" + port);
			plugin.setEnabled(false);
		}

		//metrics
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			// Failed to submit the stats
			logger.info(e.getMessage());
		}
	}

	private void acceptConnections() {
		while (run){
			try {
				// accept() blocks until a client arrives; any exception, including the one caused
				// by closing the socket in onDisable, clears run and ends the loop.
				Socket client = listenerSocket.accept();
				if (client != null) {
					clientHolder.add(new remoteConnect(client, this));
					logger.info("[PayGate] Client connected: " + client.getInetAddress().toString());
				}
	        }
	        catch (Exception ex){
	            run = false;
	        }
	    }
	    //Clean up
	    listenerSocket = null;
	    clientHolder.clear();
	    clientHolder = null;
	    this.setEnabled(false);
	}

	//onCommand
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (cmd.getName().equalsIgnoreCase("mypay")) {
				// Expects exactly two arguments: the sum first, then an 11-digit phone number
				// checked by phoneCheck.
				if ((args.length == 2) && phoneCheck(args[1])) {
					try {
						URL url = new URL("http://www.plugin-host.example/php/paygate/paygate.php");
						urlConn = url.openConnection();
						urlConn.setDoInput(true);
						urlConn.setDoOutput(true);
						urlConn.setUseCaches(false);
						urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
						// Only the sum is URL-encoded; the phone has already passed the
						// digits-only check, and name and address are sent as they are.
						String content =
						"name=" + sender.getName() + 
						"&sum=" + URLEncoder.encode(args[0], "UTF-8") + 
						"&phone=" + args[1] + 
						"&server=" + ipAddress + 
						"&port=" + getServer().getPort();
						printout.writeBytes(content);
						printout.flush();
						printout.close();
						DataInputStream input = new DataInputStream(urlConn.getInputStream());
						String line;
						// Each response line is logged and mapped to a message for the player: ok
						// asks for confirmation by reply SMS, 619 reports the gateway as
						// unavailable, and any other line is shown as an operator code that is not
						// accepted.
						while (null != ((line = input.readLine()) )) {
							logger.info(line);
							if (line.equalsIgnoreCase("ok")) 
								player.sendMessage(ChatColor.GREEN + "Проверьте ваш телефон (" + args[1] + ")\n и подтвердите оплату (" + args[0] + "руб.)\n ответным SMS.");
							else if (line.equalsIgnoreCase("619"))
								player.sendMessage(ChatColor.RED + "Платежный шлюз в настоящее время недоступен.\nПовторите ваш запрос позже.");
							else player.sendMessage(ChatColor.RED + "Номера оператора " + line + " в настоящее время не принимаются к оплате.");
						}
						input.close();
						// Reached only after the whole reply is read; an IO error falls through to
						// return false, which makes Bukkit show the command's usage text.
						return true;
					}
					catch (MalformedURLException me) { logger.info("MalformedURLException: " + me); }
					catch (IOException ioe) { logger.info("IOException: " + ioe.getMessage()); }
				} else player.sendMessage(ChatColor.RED + "Неверный формат команды!");
			}
		}
		else sender.sendMessage(ChatColor.RED+"You must be a player!");
		return false; 
	}


	//check phone number
	public boolean phoneCheck(String phone){
		// matches() must cover the whole string, so only exactly 11 digits pass; e.g. 12345678901
		// passes, while +12345678901 or 10 digits fail.
		Pattern pattern = Pattern.compile("\\d{11}");
		Matcher matcher = pattern.matcher(phone);
		if(matcher.matches()){
			return true;
		}
		return false;
	}

	//Create default config
	private void createConfig(String filename, String folder) {
		// Folders are made one level at a time with mkdir; if the data folder cannot be made, the
		// subfolder is not tried.
		File dir1 = new File(this.getDataFolder()+"/","");
		File dir2 = new File(this.getDataFolder()+"/"+folder+"/","");
		if (!dir1.exists()) {
			if (dir1.mkdir()) {
				logger.info("[PayGate] Successfully created directory: " + dir1.toString());
				if (!dir2.exists()) {
					if (dir2.mkdir()) {
						logger.info("[PayGate] Successfully created directory: " + dir2.toString());
					} else logger.info("[PayGate] Directory create fail: " + dir2.toString());
				}
			} else logger.info("[PayGate] Directory create fail: " + dir1.toString());
		} else {
			if (!dir2.exists()) {
				if (dir2.mkdir()) {
					logger.info("[PayGate] Successfully created directory: " + dir2.toString());
				} else logger.info("[PayGate] Directory create fail: " + dir2.toString());
			}
		}
		File file = new File(this.getDataFolder()+"/"+folder+"/",filename);
		if(!file.exists()) {
			// The template path is fixed, so the filename argument only names the output file.
			InputStream input = getClass().getResourceAsStream("/resource/config/config.yml");
			if(input != null){
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(file);
					Scanner scanner = new Scanner(input);
					while (scanner != null && scanner.hasNextLine()) {
						String line = scanner.nextLine();
						// Template lines are copied one by one. A line holding nullsecret gets a
						// new key, which is also sent to the remote service; a line holding
						// nullport gets the game port plus 2, e.g. 25565 becomes 25567.
						if (line.contains("nullsecret")) {
							String newSign = createSign();
							String newLine = line.replaceAll("nullsecret",newSign);
							logger.info("[PayGate] Key successfully created");
							output.write(newLine.getBytes(), 0, newLine.length());
							output.write('\n');
							// Надо отправить на сервер данные для аутентификации
							sendKey(newSign);
						} else 
						if (line.contains("nullport")) {
							int newPort = getServer().getPort()+2;
							String newLine = line.replaceAll("nullport",Integer.toString(newPort));
							logger.info("[PayGate] Listening port is "+Integer.toString(newPort)+". To change go to config.yml");
							output.write(newLine.getBytes(), 0, newLine.length());
							output.write('\n');
							port = newPort;
						} else {
							output.write(line.getBytes(), 0, line.length());
							output.write('\n');
						}
					}
					logger.info("[PayGate] Written default setup for " + filename);
					loadConfig("config");
				} catch (Exception e) {
					logger.info("[PayGate] Failed to create file: " + file +" - "+e.getMessage());
				} finally {
					try {
						if (input != null)input.close();
					} catch (Exception e) {
						logger.info(e.getMessage());
					}
					try {
						if (output != null)output.close();
					} catch (Exception e) {
						logger.info(e.getMessage());
					}
				}
			} else logger.info("[PayGate] input is null");
		} else logger.info("[PayGate] Reding config "+file);
	}

	//Load configuration
	public void loadConfig(String config) {
		if (config.equalsIgnoreCase("config")) {
			// ConfigFile falls back to config/config.yml when unset; names other than config are
			// ignored.
			if (ConfigFile == null) {
				ConfigFile = new File(this.getDataFolder()+"/config/","config.yml");
			}
			Conf = YamlConfiguration.loadConfiguration(ConfigFile);
		}
	}

	//Save configuration
	public void saveConfig(FileConfiguration f) {
		try {
			f.save(ConfigFile);
		} catch (IOException e) {
			logger.info("[PayGate] Cannot write to file: " + e.getMessage());
		}
	}

	//Transmit Key
	public void sendKey(String newSign) {
		// Sends only when an address is known, with the server field given as address:gamePort.
		// Replies other than ok or fail are ignored; an empty reply means httpSend failed or got
		// nothing back.
		if ((ipAddress != null)&&!ipAddress.equalsIgnoreCase("")) {
			String post = 
			"secret=" + newSign + 
			"&server=" + ipAddress + 
			":" + getServer().getPort();
			String result = httpSend("http://www.plugin-host.example/php/paygate/paygate_newServer.php", post);
			if (!result.equals("")) {
				switch(result) {
					case "ok": logger.info("[PayGate] Key successfully transmited!");
						break;
					case "fail": logger.info("[PayGate] Key is NOT transmited!");
						break;
				}
			} else {
				logger.info("[PayGate] Could not receive answer from [NewServer]");
				logger.info("[PayGate] Check internet connection to URL above and remove payGate dir before restarting server.");
			}
		} 
	}
 
	//Create server authentication key
	public String createSign() throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The key is an MD5 of the address, game port and current second, mixed with 16 random
		// bytes, so two keys made in the same second still differ.
		long stamp = System.currentTimeMillis() / 1000;
		String base = ipAddress + getServer().getPort() + String.valueOf(stamp);
		md.update(base.getBytes());
		byte seed[] = new byte[16];
		new SecureRandom().nextBytes(seed);
		md.update(seed);
		byte byteData[] = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
		// Each byte becomes two lowercase hex digits: adding 0x100 forces three digits and
		// substring(1) drops the leading 1, e.g. 0x0a gives 10a, then 0a. The result is 32
		// characters long.
		sb.append(
			Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	//POST data to URL and return the response body
	public String httpSend(String urlString, String post) {
		StringBuilder sb = new StringBuilder(); 
		try {
				URL url = new URL(urlString);
				urlConn = url.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				DataOutputStream keySenderOutput = new DataOutputStream(urlConn.getOutputStream());
				keySenderOutput.writeBytes(post);
				keySenderOutput.flush();
				keySenderOutput.close();
				DataInputStream keySenderInput = new DataInputStream(urlConn.getInputStream());
				String line = null;
				// Lines are joined without separators, so a one-line reply such as ok comes back
				// exactly; on an IO error the text read so far, often empty, is returned.
				while (null != ((line = keySenderInput.readLine()) )) {
					sb.append(line);
				}
				keySenderInput.close();
		}
		catch (MalformedURLException me) { logger.info("[PayGate] MalformedURLException: " + me); }
		catch (IOException ioe) { logger.info("[PayGate] IOException: " + ioe.getMessage()); }
		return sb.toString();
	}

	//CONFIG READ method String
	public String configReaderString(String path) {
		// The key must exist: a missing key gives null here.
		return Conf.get(path).toString();
	}

	//CONFIG READ method INT
	public Integer configReaderInt(String path) {
		// Bukkit returns 0 for a missing or non-numeric key, and getBoolean below returns false.
		return Conf.getInt(path); 
	}

	//CONFIG READ method DOUBLE
	public Double configReaderDouble(String path) {
		return Conf.getDouble(path); 
	}

	//CONFIG READ method BOOLEAN
	public boolean configReaderBoolean(String path) {
		return Conf.getBoolean(path);
	}

	//Download File
	public boolean DownloadFile(URL theURL, String storePath)
	throws IOException
	{
		URLConnection con = theURL.openConnection();
		con.connect();
		// A null content type counts as failure. Otherwise the body is streamed in 4 KB chunks to
		// storePath plus the URL's last segment, e.g. .../PayGate.jar becomes plugins/PayGate.jar,
		// replacing any existing file.
		String type = con.getContentType();
		if (type != null) {
			byte[] buffer = new byte[4096];
			int read, slashIndex = theURL.toString().lastIndexOf('/');
			String theFile = theURL.toString().substring(slashIndex + 1);
			FileOutputStream os = new FileOutputStream(storePath+"/"+theFile);
			InputStream in = con.getInputStream();
			while ( (read = in.read(buffer)) > 0 ) {
				os.write(buffer, 0, read);
			}
			os.close();
			in.close();
		} else return false;
		return true;
	}

	//Check update
	public String newVersion() {
		String post = "server=" + ipAddress + ":" + getServer().getPort() +
		"&version=" + getDescription().getVersion();
		String result = httpSend("http://www.plugin-host.example/php/paygate/paygate_checkUpdate.php", post);
		// A reply of -1 means no update; an empty reply from a failed request also ends up as no
		// update in onEnable.
		if (result.equals("-1")) return ""; else return result;
	}

	//Check for internal IPs
	public boolean checkIp(InetAddress ip) {
		String[] addr = ip.getHostAddress().split("\\.");
		switch (addr[0]) {
			case "10":  return false;
			case "127":  return false;
			case "172":  if ((Integer.parseInt(addr[1]) >= 16)&&(Integer.parseInt(addr[1]) <= 31)) return false; else return true;
			case "192":  if ("168".equals(addr[1])) return false; else return true;
		}
		return true;
	}

}
