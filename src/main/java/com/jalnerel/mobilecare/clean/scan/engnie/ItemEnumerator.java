/*
 * Contract for an enumerator that hands out items one at a time through get, can attach items into
 * groups, and follows a start/stop lifecycle with a count and a PathFilter listener.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.List;

public interface ItemEnumerator {
	public void reset();
	public boolean start();
	public void stop();
	public List<ModelItem> getItems();
	public boolean attachItem(ModelItem item);
	public ModelItem get();
	public long getCount();
	public void setListener(PathFilter listener);
	public String getType();
}
