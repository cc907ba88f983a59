/*
 * Runs one remote session over an accepted socket. A background thread reads lines of the form
 * command:hash and accepts a line only when the hash equals the lowercase hex MD5 of the command
 * plus the configured main.secret. Accepted money commands are rewritten for the configured
 * economy, and every accepted command is dispatched to the server with this object as the sender.
 * The object is also a logging Handler that echoes log messages back over the socket. Once the
 * read loop ends, for whatever reason, shutdown sends "1" and closes the socket.
 */
package pro.lannetix.minecraft.payGate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.Permission;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

public class remoteConnect extends Handler implements CommandSender {

	/**
	 * Cleared by shutdown or by a failed stream setup; the read loop checks it before each line.
	 */
	private boolean run;
	private boolean isAuth;
	/**
	 * Name returned by getName and checked by isOp.
	 */
	private String authUser;
	private Thread listenThread;
	Socket clientSocket;
	String ip;
	PayGate parent;
	BufferedReader instream;
	BufferedWriter outstream;
	/**
	 * Database settings, read again from config on every money command when the base is custom.
	 */
	String url = "";
	String user = "";
	String password = "";
	String tablename = "";
	String targetField = "";
	String playerNameField = "";
	public final Logger logger = Logger.getLogger("Minecraft");

	/**
	 * Starts the listener thread at once, so the streams are created on that thread and stay null
	 * until it has run.
	 */
	public remoteConnect(Socket inSock, PayGate iparent) {
		run = true;
		this.parent = iparent;
		this.clientSocket = inSock;
		this.ip = clientSocket.getInetAddress().toString();

		listenThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					instream = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
					outstream = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
				} catch (IOException ex) {
					Logger.getLogger("Minecraft").log(Level.SEVERE, null, ex);
					// With no streams the loop never runs: commandSection sees run false, and
					// shutdown follows.
					run = false;
				}

				isAuth = true;

				// Blocks until the loop exits; shutdown must come after it so the client gets the
				// end marker.
				commandSection();
				shutdown();
			}
		});
		listenThread.start();
	}

	/**
	 * The line is split at its first colon only, so the command itself cannot contain one. Any
	 * exception, such as a line with no colon or a null read from a closed stream, is swallowed
	 * and just ends the loop.
	 */
	public void commandSection() {
		try {
			if (isAuth) {
				while (run && clientSocket.isConnected()) {
					String inputCommand = instream.readLine();
					String[] command;
					// Expected line format: <command>:<md5(command + secret)>
					command = inputCommand.split(":", 2);
					if(checkMD5(command)){
					// prepareCommand may rewrite the command before dispatch, while the log shows
					// the text as received.
					if (parent.getServer().dispatchCommand(this, prepareCommand(command[0]))) {
						logger.info("[PayGate] Execution command: [" + command[0] + "]  SUCCESS!");
					} else {
						logger.info("[PayGate] Execution command: \"" + command[0] + "\" FAIL");
					}} 
					else logger.info("[PayGate] Fake remote command [" + command[0] + "]. Stop execution");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Splits on single spaces and takes the first token as the command, the third as the player
	 * name and the last as the amount. For example "money give Steve 10", with base essentials and
	 * finance.course 2.5, becomes "eco give Steve 25.0".
	 */
	public String prepareCommand(String input) {
		String tmp[] = input.split(" ");
		String baseEconomy = this.parent.configReaderString("finance.base");
		String result = null;
		switch (tmp[0]) {
			case "money":
				// Base names are compared case-insensitively. An unmatched base leaves the money
				// tokens as they are and falls through to the join.
				switch (baseEconomy.toLowerCase()) {
					case "iconomy":
						tmp[tmp.length - 1] = convertMoney(tmp[tmp.length - 1]);
						break;
					case "essentials":
						tmp[0] = tmp[0].replaceAll("money", "eco");
						tmp[tmp.length - 1] = convertMoney(tmp[tmp.length - 1]);
						break;
					case "custom":
						ResultSet rs = null;
						this.url = "jdbc:" + this.parent.configReaderString("mysql.url");
						this.user = this.parent.configReaderString("mysql.username");
						this.password = this.parent.configReaderString("mysql.password");
						this.tablename = this.parent.configReaderString("mysql.tablename");
						this.targetField = this.parent.configReaderString("mysql.targetField");
						this.playerNameField = this.parent.configReaderString("mysql.playerNameField");
						// The custom base credits the amount straight into a database table
						// instead of passing a command on.
						DB myDB = new DB();
						// Escape the player name before it is placed inside SQL string literals
						String playerName = tmp[2].replace("\\", "\\\\").replace("'", "''");
						rs = myDB.query(this.url, this.user, this.password, "SELECT " + targetField + " FROM " + tablename + " WHERE " + playerNameField + "='" + playerName + "'");
						String curValue = "";
						String newValue = "";
						double curSum;
						double paySum;
						double newSum;
						try {
							// For an existing row, the stored balance is parsed as a double and
							// the converted amount added: 100 stored plus 25.0 gives 125.0,
							// written back as "125.0".
							if(rs.next()) {
								try {
								curValue = rs.getString(targetField);
								logger.info("[PayGate] JDBC SELECT OK");
								curSum = Double.parseDouble(curValue);
								paySum = Double.parseDouble(convertMoney(tmp[tmp.length - 1]));
								newSum = curSum+paySum;
								newValue =  newSum + "";
								}
								catch(SQLException e)
								{ logger.info("[PayGate] JDBC Error: " + e.getMessage()); }
								if (myDB.update(this.url, this.user, this.password, "UPDATE " + this.tablename + " SET " + this.targetField + "=" + newValue + " WHERE " + this.playerNameField + "='" + playerName + "'"))
									logger.info("[PayGate] JDBC UPDATE OK");
							}	else 
							{
									// With no row for the player, a new row is inserted holding
									// the converted amount as the starting balance.
									newValue = convertMoney(tmp[tmp.length - 1]);
									if (myDB.update(this.url, this.user, this.password, "INSERT INTO " + this.tablename + "(" + this.targetField + "," + this.playerNameField + ") VALUES('"+newValue+"','"+playerName+"')"))
										logger.info("[PayGate] JDBC INSERT OK");
							}
						} catch (SQLException ex) {
							logger.info("[PayGate] JDBC Error: " + ex.getMessage());
						}
						// Blanks every token, so the join below yields only separators and no
						// command words; the credit has already been made in the database.
						Arrays.fill(tmp, null);
				}
			// The money case has no break, so every money path also reaches this join.
			default:
				result = StringUtils.join(tmp, " ");
		}
		return result;
	}

	/**
	 * Throws, rather than returning false, when command has no hash part; commandSection's catch
	 * then ends the session.
	 */
	public boolean checkMD5(String[] command) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		String base = command[0] + parent.configReaderString("main.secret");
		md.update(base.getBytes());
		
		byte byteData[] = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
		 // Each byte is shifted into 256–511, printed in hex and its leading digit dropped, which
		 // leaves two lowercase digits: 0x0a gives "10a", then "0a".
		 sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		String md5  =sb.toString();
		// The 32-character hex digest must match the supplied hash byte for byte, case included.
		if(MessageDigest.isEqual(md5.getBytes(), command[1].getBytes()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Multiplies by finance.course, so "10" at course 2.5 returns "25.0". A non-numeric amount
	 * throws NumberFormatException.
	 */
	public String convertMoney(String amount) {
		double course = this.parent.configReaderDouble("finance.course");
		double sum = Double.parseDouble(amount);
		double new_sum = sum * course;
		return Double.toString(new_sum);
	}

	/**
	 * Writes "1" before closing as the end-of-session marker. On any failure it still forces the
	 * socket closed.
	 */
	private void shutdown() {
		try {
			this.run = false;
			logger.info("[PayGate] Transfer from " + ip + " Finished");
			if (!clientSocket.isClosed()) {
				this.outstream.write("1");
				this.outstream.flush();
				clientSocket.close();
			}
		} catch (Exception ex) {
			Logger.getLogger("Minecraft").log(Level.SEVERE, null, ex);
			this.run = false;
			try { clientSocket.close(); } catch (IOException e) { }
		}
	}

	@Override
	public void publish(LogRecord record) {
		try {
			if (!clientSocket.isClosed()) {
				this.outstream.write(record.getMessage() + "\r\n:");
				this.outstream.flush();
			}
		} catch (IOException ex) {
		}
	}

	@Override
	public void flush() {
		if (clientSocket.isConnected()) {
			try {
				this.outstream.flush();
			} catch (IOException ex) {
			}
		}
	}

	@Override
	public void sendMessage(String message) {
	}

	/**
	 * The name "console" is always op. Any other name counts as op only when allowOPsAll is true
	 * and that online player is op.
	 */
	public boolean isOp() {
		if (this.authUser.equalsIgnoreCase("console")) {
			return true;
		} else {
			if (parent.getConfig().getBoolean("allowOPsAll", false)) {
				return this.parent.getServer().getPlayer(this.authUser).isOp();
			} else {
				return false;
			}
		}
	}

	public boolean isPlayer() {
		return false;
	}

	public Server getServer() {
		return parent.getServer();
	}

	@Override
	public void close() throws SecurityException {
		this.shutdown();
	}

	@Override
	public String getName() {
		return this.authUser;
	}

	/**
	 * The String and java.security.Permission overloads report true, while the org.bukkit
	 * Permission overloads below report false.
	 */
	public boolean isPermissionSet(String permission) {
		return true;
	}

	public boolean isPermissionSet(Permission permission) {
		return true;
	}

	public boolean hasPermission(String permission) {
		return true;
	}

	public boolean hasPermission(Permission permission) {
		return true;
	}

	public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
		return null;
	}

	public PermissionAttachment addAttachment(Plugin plugin) {
		return null;
	}

	public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
		return null;
	}

	public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
		return null;
	}

	public void removeAttachment(PermissionAttachment attachment) {
	}

	public void recalculatePermissions() {
	}

	public Set<PermissionAttachmentInfo> getEffectivePermissions() {
		return null;
	}

	public void setOp(boolean op) {
	}

	public boolean hasPermission(org.bukkit.permissions.Permission permission) {
		return false;
	}

	public boolean isPermissionSet(org.bukkit.permissions.Permission permission) {
		return false;
	}

    public void sendMessage(String[] strings) {
    }
}
