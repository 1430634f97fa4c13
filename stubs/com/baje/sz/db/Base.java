// Replacement of the com.baje.sz framework's Base, written from its callers: runs SQL on a Dbc's
// connection, every value bound as a JDBC parameter, and gives the rows as Docs.
package com.baje.sz.db;

import com.baje.sz.util.Doc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Base {
	private Connection conn;

	public void setDbc(Dbc dbc) throws SQLException {
		setDbc(dbc, true);
	}

	public void setDbc(Dbc dbc, boolean autoCommit) throws SQLException {
		conn = dbc.conn;
		conn.setAutoCommit(autoCommit);
	}

	/** The first n rows; the places that no row fills hold an empty Doc. */
	public Doc[] executeQuery2Docs(String sql, Object[] params, int n) throws SQLException {
		List<Doc> rows = query(sql, params, n);
		Doc[] docs = new Doc[n];
		for (int i = 0; i < n; i++) {
			docs[i] = i < rows.size() ? rows.get(i) : new Doc();
		}
		return docs;
	}

	public Doc[] executeQuery2Docs(String sql, List params, int n) throws SQLException {
		return executeQuery2Docs(sql, params.toArray(), n);
	}

	public List<Doc> executeQuery2List(String sql, Object[] params) throws SQLException {
		return query(sql, params, 0);
	}

	public List<Doc> executeQuery2List(String sql, List params) throws SQLException {
		return query(sql, params.toArray(), 0);
	}

	public int executeUpdate(String sql, Object[] params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		}
	}

	public int executeUpdate(String sql, List params) throws SQLException {
		return executeUpdate(sql, params.toArray());
	}

	public void commit() throws SQLException {
		if (!conn.getAutoCommit()) conn.commit();
	}

	public void rollback() {
		try {
			if (conn != null && !conn.isClosed() && !conn.getAutoCommit()) conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** maxRows 0 reads every row. */
	private List<Doc> query(String sql, Object[] params, int maxRows) throws SQLException {
		List<Doc> rows = new ArrayList<Doc>();
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.setMaxRows(maxRows);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Doc doc = new Doc();
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					doc.put(meta.getColumnLabel(c), rs.getString(c));
				}
				rows.add(doc);
			}
		}
		return rows;
	}
}
