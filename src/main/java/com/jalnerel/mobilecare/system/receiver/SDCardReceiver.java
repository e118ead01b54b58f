/*
 * Keeps the count of storage paths stored in PrivacySettingsDao in line with media mount and
 * unmount broadcasts, and raises a changed flag when a mount alters the count.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacySettingsDao;

import java.util.List;

public class SDCardReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		PrivacySettingsDao privacySettingsDao = PrivacySettingsDao.getInstance();

		List<String> mounts = DeviceUtils.getStoragePaths();

		// Without a path list or an action there is nothing to compare, so the broadcast is
		// dropped.
		if (mounts == null || action == null) {
			return;
		}
		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// Example: a stored count of 1 with two paths now sets the flag and stores 2; an
			// unchanged count writes nothing.
			if (privacySettingsDao.getSdcardNum() != mounts.size()) {
				// 设置SD卡发生变化
				privacySettingsDao.setSdcardState(true);
				privacySettingsDao.setSdcardNum(mounts.size());
			}

		} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| action.equals(Intent.ACTION_MEDIA_EJECT)) {
			// Unmount and eject update the count without raising the flag.
			privacySettingsDao.setSdcardNum(mounts.size());
		}
	}

}
