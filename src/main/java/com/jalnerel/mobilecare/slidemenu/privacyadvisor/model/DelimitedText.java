/*
 * Builds a single string by joining appended parts with "#". The copy constructor takes over the
 * current string.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.model;

import java.util.ArrayList;

public class DelimitedText {
	public final static String FIELD_SEPARATOR="#";
	public final static String ITEM_SEPARATOR=";";
	/**
	 * Equality compares first and second only; third has no effect.
	 */
	public static class PairKey{
		public String first;
		public String second;
		public String third;

		@Override
		public boolean equals(Object o) {
			if (o instanceof PairKey ) {
				PairKey pair=(PairKey) o;
				if(pair.first.equals(first)&& pair.second.equals(second))
				return true;
			}
			return false;
		}
	}

	ArrayList<String> items;
	public String value;
	public DelimitedText() {
		reset();
	}

	private void reset() {
		value = "";
	}
	/**
	 * Appending "a" then "b" gives "a#b". While the value is still empty, the next append replaces
	 * it with no separator.
	 */
	public void append(String v) {
		if(value.equals(""))
			value = v;
		else
			value=value+FIELD_SEPARATOR+v;

	}

	public void clear() {
		value="";
	}

	public boolean validate(String s) {
		String[] parts=s.split(FIELD_SEPARATOR);
		return true;
	}

	public void setValue(String v) {
		value = v;
	}

	public DelimitedText(DelimitedText v) {
		value = v.value;
	}
}
