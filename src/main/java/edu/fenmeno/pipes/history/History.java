package edu.fenmeno.pipes.history;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One row of a tab-delimited file, as a list of its column strings.
 */
public class History extends ArrayList<String> {

	public History(Collection<String> columns) {
		// Copies the columns, so a fixed-size Arrays.asList list becomes a growable row.
		super(columns);
	}

	/**
	 * @return the columns joined with the delimiter
	 */
	public String getMergedData(String delimiter) {
		return String.join(delimiter, this);
	}
}
