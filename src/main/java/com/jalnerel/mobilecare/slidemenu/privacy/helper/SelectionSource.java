/*
 * Abstract source of selectable string items, with the selection state kept by each subclass.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import java.util.ArrayList;

public abstract class SelectionSource {
	public abstract ArrayList<String> getItems();
	public abstract void clearSelection();
	public abstract boolean hasSelection();
}
