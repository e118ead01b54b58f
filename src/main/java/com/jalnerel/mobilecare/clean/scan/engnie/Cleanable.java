/*
 * Contract for objects that delete ModelItems, with prepare and reset hooks and a type name.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public interface Cleanable {

	public boolean prepare();
	public void reset();
	public boolean removeItem(ModelItem item);
	public String getType();
}
