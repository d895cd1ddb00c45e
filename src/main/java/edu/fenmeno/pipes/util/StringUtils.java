package edu.fenmeno.pipes.util;

import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Splits at the delimiter taken literally (not as a regex), keeping empty fields.
	 */
	public static String[] safeSplit(String text, String delimiter) {
		// Limit -1 keeps trailing empties, so "a\t\t" gives three fields, not one.
		return text.split(Pattern.quote(delimiter), -1);
	}
}
