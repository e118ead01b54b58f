/*
 * Matches apps that request either fine or coarse location permission. init labels the parent item
 * and the result with the title and description at index TYPE_LOCATION of the arrays given to the
 * constructor.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public class LocationPermissionScan extends PrivacyScanTask {

	public LocationPermissionScan(String[] titles, String[] descriptions) {
		super(titles, descriptions);
	}

	@Override
	public boolean accepts(ModelItem item) {
		String permissions[] = item.getPackageInfo().requestedPermissions;
		// An app without a requested-permission array never matches; this also avoids iterating
		// over null.
		if (permissions == null) {
			return false;
		}
		// Returns on the first location permission found, so an app that requests both is counted
		// once.
		for (String permission : permissions) {
			if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
				return true;
			}
			if ("android.permission.ACCESS_COARSE_LOCATION".equals(permission)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean init() {
		super.init();
		parentItem.setChildEnumType(Integer.toString(PrivacyScanTask.TYPE_LOCATION));
		parentItem.setItemName(this.getTitle(PrivacyScanTask.TYPE_LOCATION));
		this.result.name = parentItem.getItemName();
		this.result.description = this
				.getDescription(PrivacyScanTask.TYPE_LOCATION);
		return true;
	}

}
