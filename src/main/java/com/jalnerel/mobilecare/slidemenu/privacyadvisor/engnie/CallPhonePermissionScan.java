/*
 * Matches apps whose requested permissions include CALL_PHONE. init labels the parent item and the
 * result with the title and description at index TYPE_CALL_PHONE of the arrays given to the
 * constructor.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public class CallPhonePermissionScan extends PrivacyScanTask {

	public CallPhonePermissionScan(String[] titles, String[] descriptions) {
		super(titles, descriptions);
	}

	@Override
	public boolean accepts(ModelItem item) {
		String permissions[] = item.getPackageInfo().requestedPermissions;
		// An app without a requested-permission array never matches; this also avoids iterating
		// over null.
		if(permissions == null) {
			return false;
		}
		for (String permission : permissions) {
			if("android.permission.CALL_PHONE".equals(permission)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean init() {
		super.init();
		parentItem.setChildEnumType(Integer.toString(PrivacyScanTask.TYPE_CALL_PHONE));
		parentItem.setItemName(this.getTitle(PrivacyScanTask.TYPE_CALL_PHONE));
		this.result.name = parentItem.getItemName();
		this.result.description = this.getDescription(PrivacyScanTask.TYPE_CALL_PHONE);
		return true;
	}

}
