/*
 * Exposes one root ModelItem per run. start builds the root, marks it for repair and names it by
 * getEnumType, and get returns it once. attachItem fills the root's children from the subclass's
 * loadItems. start returns false for an excluded type before any of this setup.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.util.List;

public abstract class SingleItemEnumerator extends BaseEnumerator {

	protected Context context;
	protected ModelItem rootItem = null;
	private boolean pending;

	@Override
	public boolean start() {
		super.start();
		if (isExcluded(getEnumType())) {
			return false;
		}
		this.context = AppEnvironment.getContext();
		pending = true;
		rootItem = new ModelItem();
		// The root always carries privacy_record_enum as its type, and the subclass type is kept
		// as its child type and package name.
		rootItem.setEnumType("privacy_record_enum");
		rootItem.setChildEnumType(getEnumType());
		rootItem.setPackageName(getEnumType());
		rootItem.setNeedRepair(true);
		items.clear();
		items.add(rootItem);
		return true;
	}

	public abstract String getEnumType();

	@Override
	public boolean attachItem(ModelItem item) {
		if (item == null || rootItem == null) {
			return false;
		}
		// The given item is only null-checked; the children come from a fresh loadItems call each
		// time.
		rootItem.setChild(loadItems());
		return true;
	}

	public abstract List<ModelItem> loadItems();

	@Override
	public long getCount() {
		// Always one, for the single root item.
		return 1;
	}

	@Override
	public ModelItem get() {
		if (pending) {
			pending = false;
			return rootItem;
		}
		return null;
	}

}
