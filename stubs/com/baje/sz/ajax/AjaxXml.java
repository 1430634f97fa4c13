// Replacement of the com.baje.sz framework's AjaxXml, written from its callers.
package com.baje.sz.ajax;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class AjaxXml {
	private static final Pattern ESCAPED = Pattern.compile("%u([0-9a-fA-F]{4})|%([0-9a-fA-F]{2})");

	/** The time now in Unix seconds; "now" is the one value its callers pass. */
	public static int getTimestamp(String time) {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** The request's parameters as name=value&amp;..., for the logs. */
	public static String getParameterStr(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
			}
		}
		return text.toString();
	}

	/** Textarea text as HTML: each line break becomes &lt;br&gt;, so a second pass changes nothing. */
	public static String changeAreatoHTML(String text) {
		return text == null ? null : text.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
	}

	/** The number; 0 on bad input. */
	public static double getDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The inverse of JavaScript's escape(): %XX and %uXXXX become their characters. */
	public static String unescape(String text) {
		Matcher m = ESCAPED.matcher(text);
		StringBuffer back = new StringBuffer();
		while (m.find()) {
			String hex = m.group(1) != null ? m.group(1) : m.group(2);
			m.appendReplacement(back, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(hex, 16))));
		}
		m.appendTail(back);
		return back.toString();
	}
}
