// Replacement of the com.baje.sz framework's StringUtil, written from its callers.
package com.baje.sz.util;

import java.util.regex.Pattern;

public class StringUtil {
	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}

	public static String[] strs2array(String text, String separator) {
		return text.split(Pattern.quote(separator));
	}
}
