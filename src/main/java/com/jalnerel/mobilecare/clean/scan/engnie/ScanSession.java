/*
 * Groups item enumerators and file enumerators into one named scan that shares a path filter.
 * Callers add enumerators, then call start to hand the filter to each one and start it (item
 * enumerators first). After that they step through the enumerators with nextItemEnum and
 * nextFileEnum and gather results with collectItems; stopAll raises the stop flag on each
 * enumerator. reset resets every enumerator and the filter, then empties both lists, so
 * enumerators must be added again before the next start.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanSession {

    public static final String TYPE_TASK = "Task";
    public static final String TYPE_CACHE = "Cache";
    public static final String TYPE_JUNK_APK = "Junk APK";
    public static final String TYPE_PRIVACY_RECORD = "Privacy Record";
    public static final String TYPE_JUNKFILES = "Junkfiles";
    public static final String TYPE_RESIDUAL_FILES = "ResidualFiles";
    public static final String TYPE_THUMBNAILS = "Thumbnails";

	protected String name;
	protected PathFilter listener;
	protected ArrayList<ItemEnumerator> itemEnums = new ArrayList<ItemEnumerator>();
	protected ArrayList<Enumerator> fileEnums = new ArrayList<Enumerator>();
	protected Iterator<ItemEnumerator> itemEnumIterator;
	protected Iterator<Enumerator> fileEnumIterator;
	protected Cleanable filter;
	protected boolean stopped = false;

	public ScanSession(String name, PathFilter listener) {
		this.name = name;
		this.listener = listener;
	}
	
	public void addFileEnum(Enumerator e) {
		if (e == null) return;
		fileEnums.add(e);
	}
	
	public void addItemEnum(ItemEnumerator e) {
		if (e == null) return;
		itemEnums.add(e);
	}
	
	public void reset() {
		if (listener != null)
			listener.reset();
		for (ItemEnumerator it : itemEnums) {
			it.reset();
		}
		for (Enumerator e : fileEnums) {
			e.reset();
		}
		
		itemEnums.clear();
		fileEnums.clear();
	}

	/**
	 * Count every possible enumerators also for empty ones
	 */
	public long getTotalCount() {
		// Sums each enumerator's getCount: one ItemScanner holding 40 apps plus one
		// ResidualFilesEnum gives 41, because the residual enumerator counts as one.
		long retval = 0;
		if (fileEnums != null && fileEnums.size() > 0) {
			for (Enumerator e : fileEnums) {
				retval += e.getCount();
			}
		}
		
		if (itemEnums != null && itemEnums.size() > 0) {
			for (ItemEnumerator it : itemEnums) {
				retval += it.getCount();
			}
		}
		return retval;
	}

    public List<Enumerator> getFileEnums() {
        return fileEnums;
    }

    public List<ItemEnumerator> getItemEnums() {
	    return itemEnums;
    }

	public Cleanable getFilter() {
		return filter;
	}
	
	/**
	 * Returns null before start, because the iterators are only made there, and null again once
	 * every file enumerator has been handed out.
	 */
	public Enumerator nextFileEnum() {
		if (fileEnumIterator == null)
			return null;
		
		if (fileEnumIterator.hasNext()) {
			return fileEnumIterator.next();
		} else {
			return null;
		}
	}
	
	public ItemEnumerator nextItemEnum() {
		if (itemEnumIterator == null)
			return null;
		
		if (itemEnumIterator.hasNext()) {
			return itemEnumIterator.next();
		} else {
			return null;
		}
	}
	
	public List<ModelItem> collectItems() {
		List<ModelItem> allRetval = new ArrayList<ModelItem>();
		for (ItemEnumerator e : itemEnums) {
			List<ModelItem> retval = e.getItems();
			if (retval != null) {
				allRetval.addAll(retval);
			}
		}
		
		for (Enumerator e : fileEnums) {
			List<ModelItem> retval = e.getItems();
			if (retval != null) {
				allRetval.addAll(retval);
			}
		}
		return allRetval;
	}

	public String getName() {
		return name;
	}

	public boolean start() {
		stopped = false;
		
		for (ItemEnumerator e : itemEnums) {
			if (listener != null) {
				listener.accepts(e.getType());
				e.setListener(listener);
			}
			// The start result is ignored, so an enumerator whose type the filter rejects stays in
			// the lists and is still handed out by nextItemEnum or nextFileEnum.
			e.start();
		}
		
		for (Enumerator e : fileEnums) {
			if (listener != null) {
				listener.accepts(e.getType());
				e.setListener(listener);
			}
			e.start();
		}
		
		// The iterators are made after all starts; adding an enumerator afterwards makes the next
		// call on these ArrayList iterators throw ConcurrentModificationException.
		fileEnumIterator = fileEnums.iterator();
		itemEnumIterator = itemEnums.iterator();
		
		return true;
	}
	
	public void setFilter(Cleanable filter) {
		this.filter = filter;
		
	}

	public void stopAll() {
		stopped = true;
		LogUtils.logInfo("mEnumList: " + itemEnums.size());
		for (ItemEnumerator e : itemEnums) {
			e.stop();
		}
		
		for (Enumerator e : fileEnums) {
			e.stop();
		}
	}
	
}
