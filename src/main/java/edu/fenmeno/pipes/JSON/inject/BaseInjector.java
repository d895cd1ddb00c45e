package edu.fenmeno.pipes.JSON.inject;

public class BaseInjector {

	/**
	 * @return "true" or "false" in any case as that Boolean, anything else as null
	 */
	public static Boolean toBoolean(String val) {
		// equalsIgnoreCase is false for null, so a null val returns null.
		if("true".equalsIgnoreCase(val))  return Boolean.TRUE;
		if("false".equalsIgnoreCase(val)) return Boolean.FALSE;
		return null;
	}
}
