package edu.fenmeno.pipes.JSON.modify;

import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.JSON.inject.BaseInjector;
import edu.fenmeno.pipes.exceptions.InvalidJSONException;
import edu.fenmeno.pipes.history.History;
import edu.fenmeno.pipes.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyJsonPipe extends AbstractPipe<History,History> {
	protected static Logger sLogger = Logger.getLogger(ModifyJsonPipe.class);

	private final static String NULL = "(NULL)";
	private final static String REMOVE = "(REMOVE)";
	private final static String ADD = "(ADD)";
	private final static String ANY = "(ANY)";
  
  private File configFile;
  private List<ModifyJsonConfigLine> configLines = new ArrayList<ModifyJsonConfigLine>();
  private int jsonColumn = -1;
  private long lineNum = 0;
  
  /**
   * 
   * @param jsonColumn counting starts at 1, not zero. Also, it can be negative, which counts back from the last column
   * @param configFile
   */
  public ModifyJsonPipe(int jsonColumn, File configFile) throws IOException, ModifyJsonConfigException {
    this.configFile = configFile;
    this.jsonColumn = jsonColumn; 
    ModifyJsonConfig modifyConfig = new ModifyJsonConfig();
    configLines = modifyConfig.parseConfigFile(this.configFile); 
  }
	
  
	protected History processNextStart() throws NoSuchElementException,InvalidJSONException {
	  
		History history = this.starts.next(); //tab-delimited data
		
		if(isHeaderLine(history)) return history;
		 
		int jsonColNonNegative = getNonNegativeJsonColumn(this.jsonColumn, history); //Translates negative to original column #. (Easier than calculating it every time.)

		try {		
			// Counts data lines only, because header lines returned above.
			this.lineNum++; //for data lines only (not comments)
			return applyAllChanges(history, jsonColNonNegative);
    
		} catch (NoSuchElementException e) {
		  throw e;
		
		} catch (Exception e) {
			String msg = e.getMessage() + "\nLine #" + this.lineNum + " (data line #, not including headers):\n" +
					history.getMergedData("\t");
			throw new RuntimeException(msg);
		}
			
	}


	/**
	 * Header lines (first column starting with "#") are passed through unchanged.
	 */
	private boolean isHeaderLine(History history) {
		 // An empty row is never treated as a header.
		 return history.size() > 0 && history.get(0).startsWith("#");
	 }

	
	/**
	 * Start with the original flat-file input line and keep applying all
	 * the modify JSON commands to the JSON that is in one of the columns.
	 * The other columns are left untouched.
	 */
	private History applyAllChanges(History history, int jsonColNonNegative) throws JSONException, ModifyJsonConfigException {
		// Each data line is parsed afresh, and all config lines are applied in file order to the
		// same object.
		JSONObject jsonRootObj = new JSONObject(history.get(jsonColNonNegative));
		for(ModifyJsonConfigLine configLine : this.configLines) {
			applyChange(jsonRootObj, configLine);
		}				
		// Only the JSON column is replaced; the other columns keep their original text.
		history.set(jsonColNonNegative, jsonRootObj.toString());
		return history;
	}


	private void applyChange(JSONObject rootJsonObj, ModifyJsonConfigLine configLine) throws JSONException, ModifyJsonConfigException {
		JsonPathInfo jsonPathInfo = findJsonPathInfo(rootJsonObj, configLine.key);
		
		// MODIFY and REMOVE do nothing when the path is absent, while ADD always runs and creates
		// missing parents.
		if(ModifyJsonOperation.MODIFY == configLine.operation
				&& jsonPathInfo.isFound) {
			modifyJsonValue(configLine,jsonPathInfo);

		} else if(ModifyJsonOperation.ADD == configLine.operation) {
			addJsonValue(rootJsonObj, configLine);

		} else if(ModifyJsonOperation.REMOVE == configLine.operation
				&& jsonPathInfo.isFound) {
			jsonPathInfo.parentJsonObject.remove(jsonPathInfo.childKey);
		}
	}


	private void modifyJsonValue(ModifyJsonConfigLine configLine,
			JsonPathInfo jsonPathInfo) throws JSONException, ModifyJsonConfigException {
		Object valAfterReplacements = null;

		boolean isFromArray = jsonPathInfo.value instanceof JSONArray;
		boolean isStringToString = !isFromArray && !isToArray(configLine);
		boolean isStringToArray = !isFromArray && isToArray(configLine);
		boolean isArrayToString = isFromArray && !isToArray(configLine);
		boolean isArrayToArray = isFromArray && isToArray(configLine);

		if (isStringToString) {
			valAfterReplacements= replaceSingleValue(toString(jsonPathInfo.value),configLine);

		} else if (isStringToArray) {
			// A null or "(NULL)" value becomes a one-element list holding null, rather than being
			// split.
			String [] vals = isNull(jsonPathInfo.value) ? new String[]{null} : StringUtils.safeSplit(toString(jsonPathInfo.value), configLine.delim);
			List<String> valList = Arrays.asList(vals);
			valAfterReplacements = replaceArrayValues(valList, configLine);

		} else if (isArrayToString) {
			valAfterReplacements = replaceArrayValues(jsonArrayToList((JSONArray) jsonPathInfo.value), configLine);
			// replaceArrayValues always returns an ArrayList, so this cast holds.
			valAfterReplacements = arrayToString((ArrayList<String>)valAfterReplacements,configLine.delim);

		} else if (isArrayToArray) {
		    valAfterReplacements = replaceArrayValues(jsonArrayToList((JSONArray)jsonPathInfo.value), configLine);
		}

		setValue(valAfterReplacements,jsonPathInfo,configLine);
	}


	private void addJsonValue(JSONObject rootJsonObj,
			ModifyJsonConfigLine configLine) throws NumberFormatException, JSONException, ModifyJsonConfigException {
		JsonPathInfo jsonPathInfo = createParentJsonPathsAsNeeded(configLine.key, rootJsonObj);
		if(jsonPathInfo.parentJsonObject.has(jsonPathInfo.childKey)) {
			System.err.println("Key is already present and could not be added: " +
					configLine.key + "  to line:\n" +
					rootJsonObj.toString());
			return;
		}
		Object val = getFirstSetToValue(configLine);
		// An array target gets the replacement split at the delimiter, as MODIFY splits a single value.
		if(isToArray(configLine) && !isNull(val)) val = Arrays.asList(StringUtils.safeSplit(toString(val), configLine.delim));
		setValue(val, jsonPathInfo, configLine);
	}
	
	/**
	 * If we need to ADD a multi-node JSON key that only a subset of the paths exist in the JSON
	 * document, then add the rest of the paths as empty Json-objects. For example, if
	 * we want to ADD the variable "M.E.X.Y", but only "M.E" exists, then we need to
	 * add an object for "X" before we add the variable "Y"
	 */
	private JsonPathInfo createParentJsonPathsAsNeeded(String key, JSONObject rootJsonObj) throws JSONException  {
		// Starts with the whole key as a child of the root; each loop step moves one dotted
		// segment into nodeParents. For example, "M.E.X.Y" ends with childKey "Y" under object X.
		JsonPathInfo jsonPathInfo = new JsonPathInfo();
		jsonPathInfo.childKey = key;
		jsonPathInfo.fullPath = key;
		jsonPathInfo.isFound = true;
		jsonPathInfo.parentJsonObject = rootJsonObj;

		// Splitting is always at dots here, unlike findJsonPathInfo, which first tries the literal
		// key.
		while(key.contains(".")) {
			String parentKey = key.substring(0, key.indexOf("."));
			key = key.substring(key.indexOf(".")+1);
			jsonPathInfo.childKey = key;
			jsonPathInfo.nodeParents.add(parentKey);

			if(jsonPathInfo.parentJsonObject.has(parentKey)) {
				// getJSONObject throws if an existing intermediate key does not hold an object.
				jsonPathInfo.parentJsonObject = jsonPathInfo.parentJsonObject.getJSONObject(parentKey);
			} else {
				JSONObject jsonObj = new JSONObject();
				jsonPathInfo.parentJsonObject.put(parentKey, jsonObj);
				jsonPathInfo.parentJsonObject = jsonObj;
			}
		}
		return jsonPathInfo;
	}


	/**
	 * If we are ADDing the value, we'll just use the value of the first "find and replace"
	 * setting.
	 */
	private Object getFirstSetToValue(ModifyJsonConfigLine configLine) {
		Properties props = configLine.findAndReplace;
		for (Iterator iterator = props.keySet().iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			// Returns whichever replacement the Properties iteration yields first. With several
			// rules, which one is used is not defined.
			return props.get(key);
		}
		return null;
	}

	private boolean isNull(Object obj) {
		 return obj == null 
				 || JSONObject.NULL.equals(obj) 
				 || (obj instanceof String 
				 && NULL.equals(obj) );
	 }

	private boolean isToArray(ModifyJsonConfigLine configLine) throws ModifyJsonConfigException {
		// A count of "." or an integer above 1 means the target is an array. A count of "1" or any
		// non-integer text means a single value.
		return configLine.count.equals(".") || (isInt(configLine.count) && toInt(configLine.count)>1);
	}


	private void setValue(Object val, JsonPathInfo jsonPathInfo, ModifyJsonConfigLine configLine) throws JSONException, NumberFormatException, ModifyJsonConfigException {
		boolean isToArray = isToArray(configLine);
		String valStr = toString(val);
		boolean isBooleanObj = JsonTypeExtended.BOOLEAN.equals(configLine.newType);

		if(isBooleanObj) {
			// A null ADD value is not split into a list, so it takes the single-value path.
			if(isToArray && !isNull(val)) {
				jsonPathInfo.parentJsonObject.put(jsonPathInfo.childKey,toJsonArrayBoolean(val));
			} else {
				Boolean bool = BaseInjector.toBoolean(valStr);
				// A value that BaseInjector.toBoolean cannot map to a Boolean removes the key
				// instead of storing null.
				if(bool==null) {
					jsonPathInfo.parentJsonObject.remove(jsonPathInfo.childKey);
				} else {
					jsonPathInfo.parentJsonObject.put(jsonPathInfo.childKey,bool);
				}
			}

		} else if(isNull(val)) {
			jsonPathInfo.parentJsonObject.put(jsonPathInfo.childKey,JSONObject.NULL);

		} else if(valStr.length()==0 || REMOVE.equals(valStr)) {
			jsonPathInfo.parentJsonObject.remove(jsonPathInfo.childKey);
		    
		} else if(JsonTypeExtended.INTEGER.equals(configLine.newType)) {
			jsonPathInfo.parentJsonObject.put(jsonPathInfo.childKey, isToArray? toJsonArrayInteger(val) : toInt(valStr));				
		
		} else if(JsonTypeExtended.FLOAT.equals(configLine.newType)) {
			jsonPathInfo.parentJsonObject.put(jsonPathInfo.childKey, 
				isToArray? toJsonArrayFloat(val) : (isInt(valStr)) ? toInt(valStr) : toDouble(valStr));

		} else {
			jsonPathInfo.parentJsonObject.put(jsonPathInfo.childKey, isToArray? toJsonArrayString(val) : valStr);
		}
		
	}
  
  private String arrayToString(ArrayList<String> valList, String delim) {
    StringBuilder joined = new StringBuilder();
    boolean isFirst = true;
    for(String val : valList) {
      // The delimiter goes only between elements, even empty ones, so an empty list gives "" and a
      // null element appears as "null".
      if(!isFirst) joined.append(delim);
      isFirst = false;
      joined.append(val);
    }
    return joined.toString();
  }

  private JSONArray toJsonArrayString(Object valList) {
    JSONArray jsonArray = new JSONArray();
    // The value must be a List of String, as produced by replaceArrayValues; the cast is
    // unchecked.
    for (String val : (List<String>) valList) {
      jsonArray.put(val);
    }
    return jsonArray;
  }
  
  private JSONArray toJsonArrayInteger(Object valList) throws NumberFormatException,JSONException, ModifyJsonConfigException {
    JSONArray jsonArray = new JSONArray();
    for (String val : (List<String>) valList) {
      jsonArray.put(toInt(val));
    }
    return jsonArray;
  }

  private JSONArray toJsonArrayFloat(Object valList) throws NumberFormatException, JSONException, ModifyJsonConfigException {
    JSONArray jsonArray = new JSONArray();
    for (String val : (List<String>) valList) {
      jsonArray.put(isInt(val) ? toInt(val) : toDouble(val));
    }
    return jsonArray;
  }
  
  private JSONArray toJsonArrayBoolean(Object valList) {
    JSONArray jsonArray = new JSONArray();
    for (String val : (List<String>) valList) {
      jsonArray.put(BaseInjector.toBoolean(val));
    }
    return jsonArray;
  }

  private List<String> jsonArrayToList(JSONArray jsonArray) {
    List<String> valList = new ArrayList<String>();
    for(int i=0; i<jsonArray.length(); i++) {
      // Nested objects and arrays become their JSON text, and JSON null becomes "null".
      valList.add(jsonArray.get(i).toString());
    }
    return valList;
  }
  
  private String toString(Object jsonElem) {
	// Null, JSON null and "(NULL)" all map to Java null. Other values are trimmed.
	if(isNull(jsonElem)) return null;
	return jsonElem.toString().trim();
  }

  private Integer toInt(String val) throws ModifyJsonConfigException {
    try {
      // Any parse failure, including null input, becomes a ModifyJsonConfigException that names
      // the value.
      return Integer.parseInt(val);
    } catch (Exception e) {
      throw new ModifyJsonConfigException("Could not convert value to Integer: " + val);
    }
  }
  
  private Number toDouble(String val) throws ModifyJsonConfigException {
    try {
      Double d = Double.parseDouble(val);
      // A Double is kept only when its text form reproduces the input exactly. Otherwise a
      // BigDecimal keeps the written digits, so "1.50" stays 1.50 instead of becoming 1.5.
      if(d.toString().equals(val)) return d;
      else return new BigDecimal(val);
    } catch (Exception e) {
      throw new ModifyJsonConfigException("Could not convert value to Float: " + val);
    }
  }

  /**
   * For each element in the array, loop through each of the "find and replace" rules. 
   * @param valList
   * @param configLine
   * @return
   * @throws JSONException 
   */
  private Object replaceArrayValues(List<String> valList, ModifyJsonConfigLine configLine) throws JSONException, ModifyJsonConfigException {
	List<String> vals = new ArrayList<String>();  
    for(int i=0; i<valList.size(); i++) {
      // Array elements are trimmed before matching, and "(NULL)" elements are treated as null.
      String val = toString(valList.get(i)); //each value of the Json-array may itself be a Json-object
      String valAfterReplacement = (String) replaceSingleValue(val, configLine);
      
      // A null result keeps its slot as null, while "(REMOVE)" drops the element and shortens the
      // array.
      if(isNull(valAfterReplacement))
            vals.add(null); 
      else if (!REMOVE.equals(valAfterReplacement)) {
    	// The delimiter check only applies to arrays of more than one element. A single element
    	// may contain the delimiter.
    	if(valAfterReplacement.contains(configLine.delim) && valList.size()>1) {
    		String errMsg = "JSON Array data for key '" + configLine.key + 
    				"' cannot contain the delimiter (delimiter=" + configLine.delim + ")";
    		throw new ModifyJsonConfigException(errMsg);
    	}
        vals.add(valAfterReplacement);
      }
     }
	return vals;
  }
  

  /**
   * Returns the replacement of the first "find and replace" rule matching the value
   * (case-insensitive, or both null), otherwise the value itself.
   * @param inputValue
   * @param configLine
   * @return
   */
  private Object replaceSingleValue(String inputValue, ModifyJsonConfigLine configLine) {
    for(Object find : configLine.findAndReplace.keySet()) 
    {
      boolean isBothNull = isNull(inputValue) && isNull(find);
      
      // The first matching rule wins. findAndReplace is a Properties (hash) table, so the order in
      // which rules are tried is not defined.
      if(isBothNull || ((String)find).equalsIgnoreCase(inputValue)) {
            return configLine.findAndReplace.getProperty((String)find);
      } 
    }
    // With no matching rule the value passes through unchanged, already trimmed by the callers.
    return inputValue;
  }

  private boolean isInt(String val) {
    try {
      Integer.parseInt(val);
      return true;
    }
    catch(Exception e) {
      return false;
    }
  }
  
  /**
   * Walks the "."-separated key through the JSON-Object tree and records the object
   * that holds the final key, the key itself and its value, if found.
   * 
   * @param fullPathKey
   * @return
   * @throws JSONException
   */
  private JsonPathInfo findJsonPathInfo(JSONObject jsonRootObj, String fullPathKey) throws JSONException {
    JsonPathInfo jsonPathInfo = new JsonPathInfo();
    JSONObject jsonObj = jsonRootObj;
    String childKey = fullPathKey;
    
    // The whole remaining key is tried as a literal key before splitting at the first ".". A key
    // that itself contains dots is therefore matched directly when present.
    while(!jsonPathInfo.isFound && !isNull(jsonObj)) {
      if(jsonObj.has(childKey)) {
            jsonPathInfo.fullPath = fullPathKey;
        jsonPathInfo.isFound = true;
        jsonPathInfo.childKey = childKey;
        jsonPathInfo.parentJsonObject = jsonObj;
        jsonPathInfo.value = jsonObj.get(childKey);
      }
      else
      {
        if(childKey.contains("."))
        {
              String parentKey = childKey.substring(0, childKey.indexOf("."));
              childKey = childKey.substring(childKey.indexOf(".")+1);
          
              if(jsonObj.has(parentKey)) {
                jsonObj = jsonObj.getJSONObject(parentKey);
                jsonPathInfo.nodeParents.add(parentKey);
              }
              else
            jsonObj = null; 
         }
         else
           jsonObj = null;
      }
    }
    return jsonPathInfo;
  }

  /**
   * @param jsonCol int to be translated
   * @param history
   * @return non-negative int, original column # in file
   */
	private int getNonNegativeJsonColumn(int jsonCol, History history) {
		// Negative columns count back from the end and positive ones are 1-based; both become a
		// 0-based index. For example, with 5 columns, -1 gives 4 (the last) and 3 gives 2.
		if(jsonCol < 0) return history.size() + jsonCol;
		else return jsonCol - 1;
	}
}
