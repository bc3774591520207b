/*
 * Wraps org.json parsing: each method builds a JSONObject or JSONArray from the text and throws
 * JSONException when the text is not that kind of value.
 */
package kr.calrodex.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON text fetched by ZJSONObjectAdapter.
 */
public class ZJson {
	public JSONObject jsonObjectFromJString(String jString) throws JSONException {
		return new JSONObject(jString);
	}
	
	public JSONArray jsonArrayFromJString(String jString) throws JSONException {
		return new JSONArray(jString);
	}
}
