/*
 * Stores and reads typed values in one named, private SharedPreferences file opened in the
 * constructor. Each save opens a fresh editor and commits it synchronously. JSON objects are
 * stored as their string form and parsed back by getJson.
 */
package com.xl.xlota.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {

	/**
	 * Assigned once in the constructor; every method reads or writes through it.
	 */
	protected SharedPreferences setting = null;

	public PreferenceHelper(Context context, String configName) {
		// A null, empty or whitespace-only name throws before any preferences file is opened.
		if (configName == null || configName.trim().equals("")) {
			throw new NullPointerException("please support the config name!");
		}
		setting = context.getSharedPreferences(configName, Context.MODE_PRIVATE);
	}

	public void remove(String key) {
		// commit() writes to disk on the calling thread before returning, so a following read sees
		// the change.
		setting.edit().remove(key).commit();
	}
	public void clear() {
		if (setting.edit() != null) {
			setting.edit().clear().commit();
		}
	}
	public void save(String key, String value) {
		setting.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		return setting.getString(key, "");
	}

	public String getString(String key, String defaultValue) {
		return setting.getString(key, defaultValue);
	}

	public JSONObject getJson(String key) {
		// A missing key and a stored empty string both yield null, as does text that fails JSON
		// parsing.
		if (!setting.getString(key, "").equals("")) {
			try {
				return new JSONObject(setting.getString(key, ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void save(String key, JSONObject value) {
		if (value != null) {
			setting.edit().putString(key, value.toString()).commit();
		}
	}

	public void save(String key, int value) {
		setting.edit().putInt(key, value).commit();
	}

	public int getInt(String key) {
		// Absent keys read as 0, "" or false unless a default is passed.
		return setting.getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		return setting.getInt(key, defaultValue);
	}

	public void save(String key, boolean value) {
		setting.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return setting.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return setting.getBoolean(key, defaultValue);
	}

	public boolean has(String key) {
		return setting.contains(key);
	}

	public void save(String key, float value) {
		setting.edit().putFloat(key, value).commit();
	}

	public float getFloat(String key) {
		return setting.getFloat(key, 0.0f);
	}

	public void save(String key, long value) {
		setting.edit().putLong(key, value).commit();
	}

	public long getLong(String key) {
		return setting.getLong(key, 0);
	}

}
