/*
 * Base class for privacy checks run through ItemFilter: each subclass decides for each app in
 * accepts and describes itself through parentItem and a ScanResult built in init. The TYPE_
 * constants index the title and description arrays passed to the constructor, so both arrays need
 * at least five entries for every lookup to succeed.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.engnie.ItemFilter;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.io.File;

public class PrivacyScanTask extends ItemFilter {
	public static final int TYPE_CALL_PHONE = 0;
	public static final int TYPE_SMS = 1;
	public static final int TYPE_CONTACTS = 2;
	public static final int TYPE_PHONE_STATE = 3;
	public static final int TYPE_LOCATION = 4;
	private String titles[];
	private String descriptions[];
	ScanResult result;
	Context context;
	
	public class ScanResult {
		public String name;
		public String description;
		public int type;
	}
	
	public ScanResult getResult() {
		return result;
	}
	
	/**
	 * An index outside the array throws ArrayIndexOutOfBoundsException; the same holds for
	 * getDescription.
	 */
	public String getTitle (int type) {
		return titles[type];
	}
	
	public String getDescription(int type) {
		return descriptions[type];
	}

	public PrivacyScanTask(String titles[], String descriptions[]) {
		this.titles = titles;
		this.descriptions = descriptions;
	}
	/**
	 * Subclasses call this first because it creates parentItem and result, which they then fill.
	 * The model item carries this task as its tag.
	 */
	public boolean init() {
		context = AppEnvironment.getContext();
		parentItem = new ModelItem();
		result = new ScanResult();
		parentItem.setTag(this);
		parentItem.setEnumType("privacy_enum");
		return true;
	}

	/**
	 * No file is ever accepted by these tasks.
	 */
	@Override
	public boolean acceptsFile(File f) {
		return false;
	}

	@Override
	public String getType() {
		return null;
	}
	
	public void clearResults() {
		
	}
}
