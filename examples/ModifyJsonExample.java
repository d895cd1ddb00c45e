/*
 * Builds a ModifyJsonPipe from the JSON column index and config file given as arguments. It reads
 * every standard-input line into a History of tab-split columns, hands the rows to the pipe, and
 * prints each row the pipe yields, re-joined with tabs.
 */
import edu.fenmeno.pipes.JSON.modify.ModifyJsonPipe;
import edu.fenmeno.pipes.history.History;
import edu.fenmeno.pipes.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Usage: ModifyJsonExample JSON_COLUMN CONFIG_FILE < rows.tsv
 * Reads tab-delimited rows from standard input and prints them with the JSON column modified.
 */
public class ModifyJsonExample {
	public static void main(String[] args) throws Exception {
		ModifyJsonPipe pipe = new ModifyJsonPipe(Integer.parseInt(args[0]), new File(args[1]));

		List<History> rows = new ArrayList<History>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			// safeSplit keeps empty trailing fields, so every row keeps its column positions.
			rows.add(new History(Arrays.asList(StringUtils.safeSplit(line, "\t"))));
		}
		pipe.setStarts(rows);

		for(History history : pipe) {
			System.out.println(history.getMergedData("\t"));
		}
	}
}
