package edu.fenmeno.pipes.JSON.modify;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Where a dotted key path leads in a JSON object: the object that holds the last key, the key
 * itself, its value and the keys of the objects passed on the way.
 */
public class JsonPathInfo {
	public String fullPath;
	public String childKey;
	public boolean isFound = false;
	public JSONObject parentJsonObject;
	public Object value;
	/**
	 * Starts empty rather than null, so keys can be added to it without a check.
	 */
	public List<String> nodeParents = new ArrayList<String>();
}
