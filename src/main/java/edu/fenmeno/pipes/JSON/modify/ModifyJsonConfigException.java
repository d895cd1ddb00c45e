/*
 * Checked error for a config file line that cannot be parsed.
 */
package edu.fenmeno.pipes.JSON.modify;

public class ModifyJsonConfigException extends Exception {

	public ModifyJsonConfigException(String message) {
		super(message);
	}
}
