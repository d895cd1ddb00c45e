/*
 * Unchecked exception that carries only a message about invalid JSON.
 */
package edu.fenmeno.pipes.exceptions;

public class InvalidJSONException extends RuntimeException {

	public InvalidJSONException(String message) {
		super(message);
	}
}
