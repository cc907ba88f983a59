package pro.lannetix.minecraft.payGate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class DB {

	PayGate parent2;

	Connection con = null;
	Statement st = null;
	ResultSet rs = null;
	PreparedStatement pst = null;
	public final Logger logger = Logger.getLogger("Minecraft");

	public ResultSet query (String url, String user, String password, String sql) {
		try {
			con = DriverManager.getConnection(url, user, password);
			st = con.createStatement();
			rs = st.executeQuery(sql);
		}
		catch (SQLException ex) {
			logger.info("[PayGate] JDBC QUERY ERROR: "+ex.getMessage());
			rs = null;
		}
		return rs;
	}


	public void update (String url, String user, String password, String sql) {
		try {
			con = DriverManager.getConnection(url, user, password);
			pst = con.prepareStatement(sql);
			pst.executeUpdate();
			con.close();
		}
		catch (SQLException ex) {
			logger.info("Smth wrong!");
			logger.info(ex.getMessage());
		}
	}
}
