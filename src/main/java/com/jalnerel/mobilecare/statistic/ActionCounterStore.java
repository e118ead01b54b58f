/*
 * Keeps an integer counter per action code in a named preference store, one key per code as its
 * decimal string, and returns all counters at once.
 */
package com.jalnerel.mobilecare.statistic;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

import java.util.Map;

/**
 * 计算Action的PreferenceStore
 */
class ActionCounterStore extends BasePreferences {

	ActionCounterStore(String name) {
		super(name);
	}

	Map<String, Integer> getActionCounts() {
		//noinspection unchecked
		return (Map<String, Integer>) preferences.getAll();
	}

	/**
	 * Read-modify-write: code 31 with value 1 turns a stored "31" entry of 4 into 5.
	 */
	void incrementCounter(int key, int value) {
		String keyString = String.valueOf(key);
		int oldVal = readInt(keyString);
		putInt2(keyString, oldVal+value);
	}
}
