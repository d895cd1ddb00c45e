/*
 * The three kinds of change a config line can make.
 */
package edu.fenmeno.pipes.JSON.modify;

public enum ModifyJsonOperation {
	MODIFY, ADD, REMOVE
}
