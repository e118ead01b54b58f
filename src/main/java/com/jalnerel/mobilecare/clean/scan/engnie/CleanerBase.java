/*
 * A cleaner that does nothing: prepare and removeItem always return false, and getType returns
 * whatever enumType a subclass sets.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public class CleanerBase implements Cleanable {

	protected String enumType;
	
	@Override
	public boolean prepare() {
		return false;
	}

	@Override
	public boolean removeItem(ModelItem item) {
		return false;
	}

	@Override
	public String getType() {
		return enumType;
	}

	@Override
	public void reset() {
	}
}
