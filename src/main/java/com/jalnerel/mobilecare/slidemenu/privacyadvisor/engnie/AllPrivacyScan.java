/*
 * A privacy task that never matches an app, because accepts always returns false; init only builds
 * the parent item with its own child enum type and copies the item's name into the result.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public class AllPrivacyScan extends PrivacyScanTask {

	public AllPrivacyScan(String[] titles, String[] descriptions) {
		super(titles, descriptions);
	}

	@Override
	public boolean accepts(ModelItem item) {
		return false;
	}

	@Override
	public boolean init() {
		super.init();
		parentItem.setChildEnumType("app_all_privacy_enum");
		this.result.name = parentItem.getItemName();
		return true;
	}

}
