// Replacement of the com.baje.sz framework's Dbc, written from its callers: one JDBC connection.
package com.baje.sz.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Dbc {
	private final Properties settings;
	Connection conn;

	Dbc(Properties settings) {
		this.settings = settings;
	}

	public void openConn() throws Exception {
		Class.forName(settings.getProperty("driver"));
		conn = DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
	}

	public void closeConn() {
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
