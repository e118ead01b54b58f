/*
 * Walks files and directories as a depth-tracked stack of ScanEntry records. Subclasses seed
 * rootEntries through scanPaths, scanPath or scanSdCards. Each get() pops the newest entry from
 * pendingEntries, or from rootEntries once pending is empty. A popped directory's children are
 * queued one level deeper into pendingEntries, and the popped file comes back as a ModelItem
 * tagged with its entry. attachItem hands an item to the first sub-enumerator that accepts it;
 * start keeps in items the parent item of each sub-enumerator that starts.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FileEnumerator extends BaseEnumerator {
	protected Context context=AppEnvironment.getContext();
	/**
	 * 0 means no depth limit; otherwise scanDirectory refuses any depth above this value.
	 */
	protected int maxDepth=0;
	protected ArrayList<ScanEntry> rootEntries=new ArrayList<ScanEntry>();
	/**
	 * Presized for 20,000 entries, since one deep directory walk can queue many at once.
	 */
	protected ArrayList<ScanEntry> pendingEntries=new ArrayList<ScanEntry>(20 * 1000);
	
	/**
	 * Copy-on-write, so the loops in setListener and attachItem see a stable snapshot even while
	 * start removes sub-enumerators by index.
	 */
	protected CopyOnWriteArrayList<SubEnumerator> subEnumerators=new CopyOnWriteArrayList<SubEnumerator>();
	
	@Override
	public void reset(){
		super.reset();
		rootEntries.clear();
		pendingEntries.clear();
	}
	
	@Override
	public void setListener(PathFilter listener) {
		super.setListener(listener);
		for (SubEnumerator child : subEnumerators) {
			child.setListener(listener);
		}
	}

	@Override
	public boolean start() {
		super.start();
		// Walks from the end so that remove(i) does not shift indices still to be visited.
		for (int i = subEnumerators.size()-1; i >=0; i--) {
			SubEnumerator subEnum = subEnumerators.get(i);
			boolean bSucceed = subEnum.start();
			if (bSucceed) {
				items.add(subEnum.getParent());
			} else {
				subEnumerators.remove(i);
			}
		}
		return true;
	}
	
	@Override
	public boolean attachItem(ModelItem item) {
		boolean ret = false;
		if(stopped){
			return ret;
		}
		if (item == null || item.getPackageName() == null){
			return ret;
		}
		for (SubEnumerator subEnum : subEnumerators) {
			if (subEnum.accepts(item)) {
				subEnum.getParent().addChild(item);
				ret = true;
				break;
			}
		}
		// The tag is cleared whether or not a sub-enumerator took the item, which drops the
		// ScanEntry reference that get() attached.
		item.setTag(null);
		return ret;
	}

	@Override
	public long getCount() {
		// Counts only root entries, not the pending ones found during traversal.
		return rootEntries.size();
	}
	
	@Override
	public ModelItem get() {
		List<ScanEntry> entries=null;
		// Pending entries come first, so a popped directory's contents are finished before the
		// next root. For example, with roots [A,B], B is popped, its children go to pending and
		// are drained before A.
		if (pendingEntries!=null && pendingEntries.size()>0) {
			entries=pendingEntries;
		} else if (rootEntries!=null && rootEntries.size()>0) {
			entries=rootEntries;
		}
		if (entries==null||entries.size()==0) {
			return null;
		}
		ModelItem result=null;
		ScanEntry entry=entries.remove(entries.size()-1);
		if (entry.file.isDirectory()) {
			// Children are queued at depth+1. A count of -1 or 0 means nothing was listed, so
			// hasChildren is true whenever the listing had at least one name, even if none were
			// usable.
			int count = scanDirectory(pendingEntries, entry.file, entry.depth+1);
			if (count>0) {
				entry.hasChildren=true;
			} else {
				entry.hasChildren=false;
			}
		}
		result=createItem(entry.file);
		result.setEnumType(enumType);
		result.setTag(entry);
		return result;
	}

	protected boolean isUsable(File file) {
		if (!file.canRead() || !file.canWrite()) {
			return false;
		}
		return true;
	}
	
	public void addSubEnumerator(SubEnumerator e) {
		if (e != null) {
			subEnumerators.add(e);
		}
	}
	class ScanEntry {
		public File file;
		public int depth;
		public boolean hasChildren = false;
	}

	protected ScanEntry createEntry(File f, int depth) {
		ScanEntry entry = new ScanEntry();
		entry.depth = depth;
		entry.file = f;
		return entry;
	}

	protected ModelItem createItem(File file) {
		ModelItem item = new ModelItem();
		item.setItemName(file.getName());
		item.setEnumType(enumType);
		item.setPackageName(file.getPath());
		item.setSize(file.length());
		return item;
	}
	
	/**
	 * Returns the number of names listed, not the number queued. It returns -1 for null, a plain
	 * file or a depth past maxDepth, and 0 when listFiles returns null.
	 */
	protected int scanDirectory(List<ScanEntry> entries, File file, int depth) {
		if (file == null)
			return -1;
		if (file.isFile())
			return -1;
		if (maxDepth > 0 && depth > maxDepth)
			return -1;
		File[] files = file.listFiles();
		if (files == null) {
			return 0;
		}
		int count = 0;
		count = files.length;
		for (File f : files) {
			if (stopped) {
				break;
			}
			// Only top-level names go through acceptFile, which drops a few system and app folders
			// before the usual isUsable check.
			if (depth == 1) {
				boolean accepted = acceptFile(f);
				if (!accepted) {
					continue;
				}
			}
			if (isUsable(f)) {
				entries.add(createEntry(f, depth));
			}
		}
		return count;
	}
	public List<SubEnumerator> getSubEnumerators(){
		return subEnumerators;
	}
	
	protected boolean acceptFile(File file){
		// Three of the names match ignoring case, while mobilecare must match exactly.
		if (file.isDirectory()) {
			String name=file.getName();
			if (".android_secure".equalsIgnoreCase(name)
					|| ".Bluetooth".equalsIgnoreCase(name)
					|| "backups".equalsIgnoreCase(name)
					|| "mobilecare".equals(name)){ 
				return false;
			}
		}
		return isUsable(file);
	}
	  
	protected void scanPaths(List<String> paths, int maxDepth) {
		// The limit is stored for the later get() calls that continue the walk below these roots.
		this.maxDepth=maxDepth;
		if (paths == null)
			return;
		for(String path:paths){
			if (stopped) {
				break;
			}
			File file=new File(path);
			// A directory adds its children at depth 1, not itself; a plain file becomes a root
			// entry directly.
			if (file.isDirectory()) {
				scanDirectory(rootEntries, file, 1);
			} else if (file.isFile()) {
				rootEntries.add(createEntry(file, 1));
			}
		}
		if (stopped) {
			return;
		}
		// The caller's list is emptied only when the loop finished without a stop.
		paths.clear();
	}
	
	protected void scanPath(String path, int maxDepth) {
		ArrayList<String> list=new ArrayList<String>();
		list.add(path);
		scanPaths(list, maxDepth);
	}
	
	protected void scanSdCards(int maxDepth) {
		//获取所有sdcard
		ArrayList<String> list = DeviceUtils.getStoragePaths();
		if(list == null){
			return;
		}
		LogUtils.logInfo("sd path: "+DeviceUtils.getExternalStoragePath());
		int size=list.size();
		LogUtils.logInfo("sd size: "+size);
		// Iterates backward so that removals keep the remaining indices valid.
		for (int i = size-1; i >=0; i--) {
			//去掉不可写的路径
			if(!MediaHelper.canWritePath(list.get(i))){
				list.remove(i);
			}
		}
		LogUtils.logInfo("sd size: "+list.size());
		scanPaths(list, maxDepth);
	}
	
	public void setMaxDepth(int depth) {
		this.maxDepth = depth;
	}
}
