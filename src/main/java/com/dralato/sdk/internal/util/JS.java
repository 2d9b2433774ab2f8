/*
 * Small helpers for the SDK's JSONObject: building one from an argument list and comparing two by
 * content.
 */
package com.dralato.sdk.internal.util;

import com.dralato.sdk.json.JSONObject;

import java.util.Iterator;

public class JS {
	/** Builds an object from alternating keys and values: obj("a", 1, "b", true). */
	public static JSONObject obj(Object... keysAndValues) {
		JSONObject ret = new JSONObject();
		// A trailing key without a value is skipped, so obj("a", 1, "b") holds only a; a key that
		// is not a String throws ClassCastException.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			ret.put((String)keysAndValues[i], keysAndValues[i + 1]);
		return ret;
	}

	/** True when both are null, or both hold the same keys with equal values, nested objects
	 * compared the same way and key order ignored. */
	public static boolean jsonEqual(JSONObject a, JSONObject b) {
		if (a == null || b == null)
			return a == b;
		if (a.length() != b.length())
			return false;
		for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object valueA = a.get(key);
			Object valueB = b.get(key);
			// get returns nested objects as new wrappers, so those are compared by recursing;
			// every other value uses equals, and a key missing from b gives null there and so
			// fails.
			boolean equal = valueA instanceof JSONObject && valueB instanceof JSONObject
					? jsonEqual((JSONObject)valueA, (JSONObject)valueB)
					: valueA != null && valueA.equals(valueB);
			if (!equal)
				return false;
		}
		return true;
	}
}
