/*
 * Runs single JDBC calls: each method opens a new connection from the URL and credentials it is
 * given, runs one SQL string, and closes the connection in finally. query copies the rows into a
 * CachedRowSet so they stay readable after the connection is closed; update returns true on
 * success. Only SQLException is caught; it is logged and reported as null or false instead of
 * being thrown.
 */
package pro.lannetix.minecraft.payGate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class DB {

	PayGate parent;

	/**
	 * These fields are reassigned on every call, so calls on one instance share and overwrite
	 * them.
	 */
	Connection con = null;
	Statement st = null;
	ResultSet rs = null;
	PreparedStatement pst = null;
	public final Logger logger = Logger.getLogger("Minecraft");

	public ResultSet query (String url, String user, String password, String sql) {
		try {
			con = DriverManager.getConnection(url, user, password);
			st = con.createStatement();
			rs = RowSetProvider.newFactory().createCachedRowSet();
			((CachedRowSet) rs).populate(st.executeQuery(sql));
		}
		catch (SQLException ex) {
			logger.info("[PayGate] JDBC QUERY ERROR: "+ex.getMessage());
			rs = null;
		}
		finally {
			try { if (con != null) con.close(); } catch (SQLException ex) { }
		}
		return rs;
	}


	public boolean update (String url, String user, String password, String sql) {
		try {
			con = DriverManager.getConnection(url, user, password);
			pst = con.prepareStatement(sql);
			pst.executeUpdate();
			con.close();
			return true;
		}
		catch (SQLException ex) {
			logger.info("Smth wrong!");
			logger.info(ex.getMessage());
		}
		finally {
			try { if (con != null) con.close(); } catch (SQLException ex) { }
		}
		return false;
	}
}
