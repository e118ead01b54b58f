/*
 * Path test with separate accept and reject checks and a reset hook.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

public interface PathFilter {

	public boolean accepts(String filePath);

	public boolean rejects(String filePath);
	
	public void reset();
}
