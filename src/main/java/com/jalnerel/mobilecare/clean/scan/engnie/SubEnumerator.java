/*
 * Contract for a child scanner that claims items or files, owns a parent item to collect them
 * under, and can be started and given a PathFilter.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.io.File;

public interface SubEnumerator {

	public boolean accepts(ModelItem item);

	public void setListener(PathFilter listener);

	public boolean acceptsFile(File f);

	public boolean start();

	public ModelItem getParent();
	
	public String getType();
	
}
