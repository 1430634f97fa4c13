// Replacement of the com.baje.sz framework's Doc, written from its callers: one row by column name.
package com.baje.sz.util;

import java.util.HashMap;

public class Doc extends HashMap<String, String> {
	/** The value as an int; 0 when absent or not a number. */
	public int getIn(String name) {
		try {
			return Integer.parseInt(get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Integer getI(String name) {
		return Integer.valueOf(getIn(name));
	}
}
