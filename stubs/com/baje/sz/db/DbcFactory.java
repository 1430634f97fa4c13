// Replacement of the com.baje.sz framework's DbcFactory, written from its callers: a Dbc for the
// database that db.properties names.
package com.baje.sz.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DbcFactory {
	public static Dbc getBbsInstance() {
		Properties settings = new Properties();
		try (InputStream in = DbcFactory.class.getResourceAsStream("/db.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("db.properties cannot be read", e);
		}
		return new Dbc(settings);
	}
}
