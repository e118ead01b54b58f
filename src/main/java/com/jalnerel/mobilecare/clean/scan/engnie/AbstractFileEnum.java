/*
 * Base for file enumerators: it keeps the result list and the path filter set through setListener.
 * Its start returns false when the filter rejects this enumerator's type, so callers can skip it.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFileEnum implements Enumerator {

	protected List<ModelItem> mItems;
	protected PathFilter mFilter;
	protected boolean stopped = false;
	
	public AbstractFileEnum() {
		mItems = new ArrayList<ModelItem>();
	}

	@Override
	public boolean start() {
		stopped = false;
		return !isExcluded(this.getType());
	}

	@Override
	public void reset() {
		mItems.clear();
		if (mFilter != null)
			mFilter.reset();
	}

	@Override
	public List<ModelItem> getItems() {
		return mItems;
	}

	@Override
	public void setListener(PathFilter filter) {
		mFilter = filter;
	}

	@Override
	public void clearResults() {
	}
	
	/**
	 * With no filter set, nothing is excluded; otherwise the filter's rejects check decides by
	 * name.
	 */
	protected boolean isExcluded(String name) {
		if (mFilter == null)
			return false;
		
		return mFilter.rejects(name);
	}

	@Override
	public long getCount() {
		return 0;
	}
	
	@Override
	public void stop() {
		stopped = true;
	}
}
