/*
 * Wraps an org.json.JSONObject and turns its checked exceptions into unchecked ones or fallback
 * values, so SDK code can build and read JSON without try blocks. Nested objects are wrapped on
 * the way out and unwrapped on the way in, so the underlying tree holds only org.json objects.
 * Only the string constructor still throws JSONException, for text that does not parse.
 */
package com.dralato.sdk.json;

import org.json.JSONException;

import java.util.Iterator;

/** A JSON object without checked exceptions: lookups of missing keys answer null, false or the
 * given fallback. Parsing and printing are Android's org.json. */
public class JSONObject {
	/** The JSON null value, as a value of put and get. */
	public static final Object NULL = org.json.JSONObject.NULL;

	private final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	/** Parses JSON text. */
	public JSONObject(String text) throws JSONException {
		this(new org.json.JSONObject(text));
	}

	private JSONObject(org.json.JSONObject json) {
		// Keeps the given object without copying, so a wrapper returned by get or getJSONObject
		// shares it, and edits through that wrapper change the parent.
		this.json = json;
	}

	/** Sets key to a String, Boolean, Number, JSONObject or NULL; a null value removes the key. */
	public JSONObject put(String key, Object value) {
		try {
			json.put(key, value instanceof JSONObject ? ((JSONObject)value).json : value);
		}
		catch (JSONException e) {
			// Only a non-finite number or a null key get here.
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/** The value, with objects as JSONObject; null when missing. */
	public Object get(String key) {
		Object value = json.opt(key);
		// Each call makes a new wrapper, so two gets of the same nested object are neither == nor
		// equal; JS.jsonEqual compares them by content.
		return value instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject)value) : value;
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public int length() {
		return json.length();
	}

	public Iterator<String> keys() {
		return json.keys();
	}

	/** The value as text; null when missing or JSON null. */
	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String fallback) {
		Object value = json.opt(key);
		// JSON null counts as missing and gives the fallback; numbers and booleans come back as
		// their text, so 42 gives "42".
		return value == null || value == NULL ? fallback : value.toString();
	}

	/** False when missing or not a boolean. */
	public boolean getBoolean(String key) {
		return json.optBoolean(key);
	}

	/** Null when missing, JSON null or not an object. */
	public JSONObject getJSONObject(String key) {
		org.json.JSONObject value = json.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	/** The object as JSON text. */
	@Override
	public String toString() {
		return json.toString();
	}
}
