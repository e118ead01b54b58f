/*
 * Flags apps that contain known ad classes, using a saved per-version cache before it runs a dex
 * scan. init builds and loads the store and scanner, and it must run before accepts. accepts
 * checks the ignore set, then the stored ad results, then scans and records the outcome, so an app
 * version already seen is not scanned again.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public class AdPrivacyScan extends PrivacyScanTask {
	public PrivacyAdStore adStore;
	public PrivacyAdScanner dexScanner;
	
	public AdPrivacyScan(String[] titles, String[] descriptions) {
		super(titles, descriptions);
	}

	@Override
	public boolean accepts(ModelItem item) {
		// Cleared first so that a match left from the previous item never shows up in this item's
		// result.
		dexScanner.resultModel.clear();
		boolean result = false;
		if(adStore.isIgnored(item)) {
			return false;
		}
		if(adStore.findAd(item)) {
			dexScanner.resultModel.value = adStore.lastMatch;
			return true;
		}
		result = dexScanner.scanApp(item);
		if(result) {
			adStore.recordAd(item, dexScanner.resultModel.value);
		}else {
			adStore.addIgnored(item);
		}
		return  result;
	}

	@Override
	public boolean init() {
		super.init();
		parentItem.setChildEnumType("app_ad_enum");
		result.name = parentItem.getItemName();
		adStore = new PrivacyAdStore();
		adStore.load();
		dexScanner = new PrivacyAdScanner();
		return dexScanner.init();
	}
	
	/**
	 * Writes the ignore and ad sets to their files once a scan is over.
	 */
	public void finish() {
		adStore.save();
	}

	@Override
	public void clearResults() {
		adStore.reset();
		dexScanner.clearAds();
	}
}
