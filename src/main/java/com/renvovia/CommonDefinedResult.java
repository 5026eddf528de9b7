/*
 * Wraps a result value and an optional JSON payload, and joins them into one JSON object under
 * "result" and "data". toJSONObject builds the text by concatenation and parses it, stepping down
 * to simpler objects when parsing fails.
 */
package com.renvovia;

import android.util.Log;

import org.json.JSONObject;

public class CommonDefinedResult {
	private String result;
	private JSONObject mJSONObject;

	public CommonDefinedResult(String result, JSONObject mJSONObject) {
		this.result = result;
		this.mJSONObject = mJSONObject;
	}

	public JSONObject toJSONObject() {
		JSONObject jos;

		Log.d("...result", result);

		try {
			if (mJSONObject != null) {
				// The result string is spliced in unquoted, so it must parse as a JSON value or a
				// bare token for this branch to succeed.
				jos = new JSONObject("{result:" + result + ",data:"
						+ mJSONObject.toString() + "}");
			} else {
				jos = new JSONObject("{result:" + result + "}");
			}
		} catch (Exception ex) {
			Log.d("..ex", ex.toString());

			// Reached when the combined text fails to parse; if mJSONObject is null, toString
			// throws here and the inner catch returns an empty object.
			try {
				jos = new JSONObject("{data:" + mJSONObject.toString() + "}");
			} catch (Exception ex2) {
				jos = new JSONObject();
			}
		}

		Log.d("...jsontostring", jos.toString());

		return jos;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public JSONObject getMJSONObject() {
		return mJSONObject;
	}

	public void setMJSONObject(JSONObject mJSONObject) {
		this.mJSONObject = mJSONObject;
	}

}
