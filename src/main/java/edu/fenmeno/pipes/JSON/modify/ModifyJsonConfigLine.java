package edu.fenmeno.pipes.JSON.modify;

import java.util.Properties;

/**
 * One line of the config file: one change to make to the JSON.
 */
public class ModifyJsonConfigLine {
	public ModifyJsonOperation operation;
	public String key;
	public JsonTypeExtended newType;
	/** "1" for a single value, "." or a number above 1 for a JSON array */
	public String count;
	public String delim;
	/**
	 * Maps find text to its replacement. A repeated find keeps only the last rule.
	 */
	public Properties findAndReplace = new Properties();
}
