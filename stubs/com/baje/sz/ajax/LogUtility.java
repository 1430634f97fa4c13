// Replacement of the com.baje.sz framework's LogUtility, written from its callers: the error log,
// handed on to java.util.logging.
package com.baje.sz.ajax;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtility {
	private static final Logger LOG = Logger.getLogger("shopmall");

	public static void log(Exception e, String title) {
		LOG.log(Level.SEVERE, title, e);
	}
}
