/*
 * Contract for a scan source with a start/stop lifecycle that collects ModelItems, reports a
 * count, can drop its results and takes a PathFilter listener.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.List;

public interface Enumerator {
	public void reset();
	public boolean start();
	public void stop();
	public List<ModelItem> getItems();
	public void clearResults();
	public long getCount();
	public void setListener(PathFilter listener);
	public String getType();
}
