package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

/**
 * The installed-app scanner of the privacy advisor: an ItemScanner that counts the items it has
 * handed out and records which extra details its caller asked for.
 */
public class AppScanner extends ItemScanner {

	private boolean needRootDir;
	private boolean needFingerprint;
	private long scannedCount;

	@Override
	public boolean start() {
		scannedCount = 0;
		return super.start();
	}

	@Override
	public ModelItem get() {
		ModelItem item = super.get();
		if (item != null) {
			scannedCount++;
		}
		return item;
	}

	public long getScannedCount() {
		return scannedCount;
	}

	public void setNeedRootDir(boolean needRootDir) {
		this.needRootDir = needRootDir;
	}

	public void setNeedFingerprint(boolean needFingerprint) {
		this.needFingerprint = needFingerprint;
	}
}
