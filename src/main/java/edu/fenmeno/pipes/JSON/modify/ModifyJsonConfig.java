/*
 * Turns each non-blank, non-comment line of a config file into a ModifyJsonConfigLine, in file
 * order. Any malformed line stops parsing with a ModifyJsonConfigException whose message names the
 * file and the 1-based line number.
 */
package edu.fenmeno.pipes.JSON.modify;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the config file: one change a line, tab-separated columns
 * operation, key, type, count, delimiter, then any number of "find=replace" rules.
 * Blank lines and lines starting with "#" are skipped.
 */
public class ModifyJsonConfig {

	public List<ModifyJsonConfigLine> parseConfigFile(File configFile) throws IOException, ModifyJsonConfigException {
		List<ModifyJsonConfigLine> configLines = new ArrayList<ModifyJsonConfigLine>();
		List<String> lines = Files.readAllLines(configFile.toPath());
		for(int i=0; i<lines.size(); i++) {
			String line = lines.get(i);
			// The blank test trims the line but the comment test does not, so " #x" is parsed as a
			// change.
			if(line.trim().length()==0 || line.startsWith("#")) continue;

			String errPrefix = "Config file " + configFile + ", line " + (i+1) + ": ";
			// Limit -1 keeps trailing empty columns, so "MODIFY\tA\tString\t1\t" still has five
			// columns, with an empty delimiter.
			String[] cols = line.split("\t", -1);
			if(cols.length < 5)
				throw new ModifyJsonConfigException(errPrefix + "expected at least 5 tab-separated columns");

			ModifyJsonConfigLine configLine = new ModifyJsonConfigLine();
			try {
				// Case is ignored, so "boolean" maps to BOOLEAN. An unknown name makes valueOf
				// throw, and that error is rethrown with the line prefix.
				configLine.operation = ModifyJsonOperation.valueOf(cols[0].trim().toUpperCase());
				configLine.newType   = JsonTypeExtended.valueOf(cols[2].trim().toUpperCase());
			} catch(IllegalArgumentException e) {
				throw new ModifyJsonConfigException(errPrefix + "unknown operation or type");
			}
			configLine.key   = cols[1];
			configLine.count = cols[3];
			configLine.delim = cols[4];
			for(int c=5; c<cols.length; c++) {
				int eq = cols[c].indexOf("=");
				if(eq == -1)
					throw new ModifyJsonConfigException(errPrefix + "find and replace rule without '=': " + cols[c]);
				// Splits at the first '=', so "a=b=c" maps a to "b=c". A repeated find key keeps
				// its last rule.
				configLine.findAndReplace.setProperty(cols[c].substring(0, eq), cols[c].substring(eq+1));
			}
			configLines.add(configLine);
		}
		return configLines;
	}
}
