/*
 * Value types a config line can convert a JSON value to.
 */
package edu.fenmeno.pipes.JSON.modify;

public enum JsonTypeExtended {
	STRING, INTEGER, FLOAT, BOOLEAN
}
