/*
 * Runs ModifyJsonPipe end to end. Each test writes config text to a temporary file, splits rows
 * into History columns, runs them through the pipe and checks the rows or parsed JSON that come
 * out. The cases cover dotted paths, type conversion, find-and-replace markers, moving between
 * single values and arrays, ADD and REMOVE, header rows, column indexes and config errors.
 */
package edu.fenmeno.pipes.JSON.modify;

import static org.junit.Assert.*;

import edu.fenmeno.pipes.history.History;
import edu.fenmeno.pipes.util.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModifyJsonPipeTest {
	/**
	 * Gives each test fresh config files, which are deleted after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs tab-joined rows through a pipe built from the config text; returns the rows out, tab-joined. */
	private List<String> run(int jsonCol, String config, String... rows) throws Exception {
		File configFile = tmp.newFile();
		Files.write(configFile.toPath(), config.getBytes("UTF-8"));
		List<History> in = new ArrayList<History>();
		for(String row : rows) in.add(new History(Arrays.asList(StringUtils.safeSplit(row, "\t"))));
		ModifyJsonPipe pipe = new ModifyJsonPipe(jsonCol, configFile);
		pipe.setStarts(in);
		List<String> out = new ArrayList<String>();
		for(History history : pipe) out.add(history.getMergedData("\t"));
		return out;
	}

	private JSONObject runJson(String config, String json) throws Exception {
		// Column 1 of a one-column row, so the JSON string is the whole row.
		return new JSONObject(run(1, config, json).get(0));
	}

	@Test
	public void modifyValueAtDottedPath() throws Exception {
		// The test expects " Brca1" to match the find key brca1 and (NULL) to match a JSON null.
		// It expects (REMOVE) to drop the key, and Integer, Float and boolean to convert "7",
		// "1.50" and the replaced "TRUE".
		String out = run(1,
				"MODIFY\tINFO.GENE\tString\t1\t,\tbrca1=BRCA1\n" +
				"MODIFY\tINFO.N\tString\t1\t,\t(NULL)=missing\n" +
				"MODIFY\tINFO.DROP\tString\t1\t,\tx=(REMOVE)\n" +
				"MODIFY\tINFO.I\tInteger\t1\t,\n" +
				"MODIFY\tINFO.F\tFloat\t1\t,\n" +
				"MODIFY\tINFO.B\tboolean\t1\t,\tyes=TRUE\n",
				"{\"INFO\":{\"GENE\":\" Brca1\",\"N\":null,\"DROP\":\"X\",\"I\":\"7\",\"F\":\"1.50\",\"B\":\"yes\"}}").get(0);
		JSONObject info = new JSONObject(out).getJSONObject("INFO");
		assertEquals("BRCA1", info.get("GENE"));
		assertEquals("missing", info.get("N"));
		assertFalse(info.has("DROP"));
		assertEquals(7, info.get("I"));
		assertEquals(1.5, ((Number) info.get("F")).doubleValue(), 0);
		assertEquals(Boolean.TRUE, info.get("B"));
	}

	@Test
	public void modifyBetweenSingleValuesAndArrays() throws Exception {
		// Count "." is expected to split "a|b|c" into an array. Count 1 is expected to join an
		// array into one string after removals, so [1,"x",3] gives "1,3". Count 2 keeps an array
		// of Integers. Empty elements are expected to stay, so M gives ";;a".
		JSONObject out = runJson(
				"MODIFY\tA\tString\t.\t|\tb=B\n" +
				"MODIFY\tL\tString\t1\t,\tx=(REMOVE)\n" +
				"MODIFY\tR\tInteger\t2\t,\tx=(REMOVE)\ty=9\n" +
				"MODIFY\tM\tString\t1\t;\n",
				"{\"A\":\"a|b|c\",\"L\":[1,\"x\",3],\"R\":[\"1\",\"x\",\"y\"],\"M\":[\"\",\"\",\"a\"]}");
		assertEquals("[\"a\",\"B\",\"c\"]", out.get("A").toString());
		assertEquals("1,3", out.get("L"));
		assertEquals("[1,9]", out.get("R").toString());
		assertEquals(";;a", out.get("M"));
		try {
			// An array element that already holds the delimiter is expected to make the pipe
			// throw.
			runJson("MODIFY\tE\tString\t.\t,\n", "{\"E\":[\"a\",\"b,c\"]}");
			fail("delimiter inside an array element");
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cannot contain the delimiter"));
		}
	}

	@Test
	public void addCreatesMissingParentsAndKeepsExistingKey() throws Exception {
		// NEW is absent, so ADD is expected to create it. The existing AF stays 0.5, "1|2" with
		// count "." becomes [1,2], and a (NULL) replacement adds no key.
		JSONObject info = runJson(
				"ADD\tINFO.NEW.X\tInteger\t1\t,\tx=5\n" +
				"ADD\tINFO.AF\tFloat\t1\t,\tx=0.9\n" +
				"ADD\tINFO.L\tInteger\t.\t|\tx=1|2\n" +
				"ADD\tINFO.B\tBoolean\t.\t|\tx=(NULL)\n",
				"{\"INFO\":{\"AF\":0.5}}").getJSONObject("INFO");
		assertEquals(5, info.getJSONObject("NEW").get("X"));
		assertEquals(0.5, info.getDouble("AF"), 0);
		assertEquals("[1,2]", info.get("L").toString());
		assertFalse(info.has("B"));
	}

	@Test
	public void removeKeyAtDottedPath() throws Exception {
		// The second line names a missing path and is expected to change nothing.
		String config = "REMOVE\tINFO.GENE\tString\t1\t,\nREMOVE\tNO.SUCH\tString\t1\t,\n";
		assertEquals("{\"INFO\":{\"K\":1}}", run(1, config, "{\"INFO\":{\"GENE\":\"g\",\"K\":1}}").get(0));
		assertEquals("{\"INFO\":{\"K\":1}}", run(1, config, "{\"INFO\":{\"K\":1}}").get(0));
	}

	@Test
	public void rowsHeadersAndColumns() throws Exception {
		String config = "# comment\n\nMODIFY\tA\tString\t1\t,\ta=b\n";
		String header = "#h\t{\"A\":\"a\"}\tx";
		List<String> expected = Arrays.asList(header, "c1\t c2 \t{\"A\":\"b\"}\tc4");
		// 3 counts from 1 and -2 counts back from the end, so both pick the third of four columns.
		// The "#" header is expected to pass through unchanged.
		assertEquals(expected, run(3, config, header, "c1\t c2 \t{\"A\":\"a\"}\tc4"));
		assertEquals(expected, run(-2, config, header, "c1\t c2 \t{\"A\":\"a\"}\tc4"));
		try {
			// The non-JSON row is expected to fail with a message containing "Line #2".
			run(1, config, header, "{}", "not json");
			fail("row without JSON");
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Line #2"));
		}
	}

	@Test
	public void badConfigLines() throws Exception {
		for(String config : new String[] {"# c\nCHANGE\tA\tString\t1\t,\n", "# c\nMODIFY\tA\tString\t1\t,\tab\n"}) {
			try {
				run(1, config, "{}");
				fail(config);
			} catch(ModifyJsonConfigException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("line 2"));
			}
		}
	}
}
