/*
 * Base for sub-enumerators that hold a parent item and a path filter. By default it accepts no
 * item, and start returns false when the filter rejects this filter's type name, so the caller can
 * skip it.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public abstract class ItemFilter implements SubEnumerator {

	protected PathFilter listener;
	protected ModelItem parentItem;
	
	@Override
	public boolean accepts(ModelItem e) {
		return false;
	}

	@Override
	public void setListener(PathFilter filter) {
		this.listener = filter;
	}

	@Override
	public boolean start() {
		return !this.isExcluded(this.getType());
	}
	
	protected boolean isExcluded(String name) {
		if (listener == null)
			return false;
		
		return listener.rejects(name);
	}

	@Override
	public ModelItem getParent() {
		return parentItem;
	}
	
	
}
