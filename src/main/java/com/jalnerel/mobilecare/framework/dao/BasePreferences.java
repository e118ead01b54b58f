package com.jalnerel.mobilecare.framework.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;

/**
 * Base for settings stored in a private SharedPreferences file, named "config" unless a subclass
 * passes another name.
 */
@SuppressLint("CommitPrefEdits")
public abstract class BasePreferences {

	public static final String DEFAULT_PREFS_NAME = "config";

	protected Context context;
	protected SharedPreferences preferences = null;

	/**
	 * The context comes from AppEnvironment, not the caller, so it must be set before any subclass
	 * is constructed.
	 */
	public BasePreferences(String name) {
		this.context = AppEnvironment.getContext();
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public BasePreferences() {
		this(DEFAULT_PREFS_NAME);
	}

	/**
	 * Reads a string value
	 * 
	 * @param key
	 * @return value
	 */
	protected String readString(String key) {
		// A missing key reads as an empty string rather than null, the same as a stored empty
		// value.
		return preferences.getString(key, "");
	}

	/**
	 * Reads a boolean value
	 * 
	 * @param key
	 * @return value
	 */
	protected boolean readBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	/**
	 * Reads a integer value
	 * 
	 * @param key
	 * @return value
	 */
	protected int readInt(String key) {
		// A missing key reads as 0 and cannot be told apart from a stored 0.
		return preferences.getInt(key, 0);
	}

	/**
	 * Reads a long value
	 * 
	 * @param key
	 * @return value
	 */
	protected long readLong(String key) {
		// A missing key reads as -1, unlike readInt, which gives 0.
		return preferences.getLong(key, -1);
	}
	
	/**
	 * put a object into preferences
	 * @param editor
	 * @param key
	 * @param obj
	 */
	public void putAny(SharedPreferences.Editor editor, String key,Object obj){
		
		// Only String, Integer, Long, Boolean and Float are written; null and any other type, such
		// as Double, are skipped without error. Numbers are written via their text form, so
		// Integer 42 becomes "42" and then 42. The caller must apply or commit the editor.
		if (obj instanceof String) {
            editor.putString(key, String.valueOf(obj));
        } else if (obj instanceof Integer) {
            editor.putInt(key, Integer.valueOf(obj.toString()));
        } else if (obj instanceof Long) {
            editor.putLong(key, Long.valueOf(obj.toString()));
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, Boolean.valueOf(obj.toString()));
        } else if (obj instanceof Float) {
            editor.putFloat(key, Float.valueOf(obj.toString()));
        }
		
	}

	/**
	 * Read a string value, pass a default value if there is no value in the
	 * preferences.
	 * 
	 * @param key
	 * @param defValue
	 * 
	 * @return string
	 */
	protected String readStringOr(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	protected boolean readBooleanOr(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	protected int readIntOr(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	protected void putString2(String key, String value) {
		// apply updates the in-memory values at once and writes the file in the background.
		preferences.edit().putString(key, value).apply();
	}

	@SuppressLint("CommitPrefEdits")
	protected void putBoolean2(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	@SuppressLint("CommitPrefEdits")
	protected void putInt2(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	@SuppressLint("CommitPrefEdits")
	protected void putLong2(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}

	@SuppressLint("CommitPrefEdits")
	public void clear2() {
		// Removes every key in this preferences file, not only those of one subclass.
		preferences.edit().clear().apply();
	}

	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor edit2() {
		// Returns a fresh editor; nothing is stored until the caller calls apply or commit.
		return preferences.edit();
	}
	
	/**
	 * @return the count of sharedpreferences
	 */
	public int size2(){
		// Counts every key in the file, whatever its type; getAll copies the whole map to do so.
		return preferences.getAll().size();
	}
}
