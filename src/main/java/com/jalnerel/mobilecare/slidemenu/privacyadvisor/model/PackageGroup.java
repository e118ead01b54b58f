/*
 * Holds one package's privacy record. items keeps the rule parent items that matched the package,
 * and values joins their types with commas. toString writes the record as "package;values", and
 * parse reads that form back, also filling valueArray.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.model;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.ArrayList;
import java.util.List;

public class PackageGroup {
	public static final String RECORD_SEPARATOR = ";";
	public static final String VALUE_SEPARATOR = ",";
	public List<ModelItem> items;
	public String packageName;
	public String values;
	public String[] valueArray;
	private Object tag = null;

	private void init() {
		items = new ArrayList<ModelItem>();
		values = "";
		tag = null;
	}

	/**
	 * String.split gives one empty element for empty values, so valueArray is never empty after
	 * this runs.
	 */
	private void splitValues() {
		String[] elements = values.split(VALUE_SEPARATOR);
		valueArray = new String[elements.length];
		int i = 0;
		for (String ele : elements) {
			valueArray[i++] = ele;
		}
	}

	public PackageGroup() {
		init();
	}

	public PackageGroup(String pkgName) {
		init();
		packageName = pkgName;
	}

	public void appendValue(String v) {
		if (values.equals("")) {
			values = v;
		} else {
			values = values + VALUE_SEPARATOR + v;
		}
	}

	public void addItem(ModelItem item) {
		items.add(item);
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Parsing "com.x;A,B" sets packageName to com.x, values to "A,B" and valueArray to [A, B].
	 * Input with fewer than two fields returns false and changes nothing. For example, "com.x;"
	 * splits to one element, because trailing empty strings are dropped.
	 */
	public boolean parse(String r) {
		String elements[] = r.split(RECORD_SEPARATOR);
		if (elements.length < 2) {
			return false;
		}
		packageName = elements[0];
		values = elements[1];
		splitValues();
		return true;
	}

	public void setTag(Object t) {
		tag = t;
	}

	@Override
	public String toString() {
		return packageName + RECORD_SEPARATOR + values;
	}
}
