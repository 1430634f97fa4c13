// Replacement of the com.baje.sz framework's RequestUtil, written from its callers: a request's
// parameters.
package com.baje.sz.util;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {
	private final HttpServletRequest request;

	public RequestUtil(HttpServletRequest request) {
		this.request = request;
	}

	/** The parameter; "" when absent. */
	public String getString(String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value;
	}

	/** The parameter as an int; 0 when absent or not a number. */
	public int getInt(String name) {
		try {
			return Integer.parseInt(getString(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getIps() {
		return request.getRemoteAddr();
	}
}
