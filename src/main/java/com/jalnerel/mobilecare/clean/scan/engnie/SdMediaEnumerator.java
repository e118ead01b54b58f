/*
 * Finds image, video or audio files on writable storage and groups them by folder. start runs the
 * base setup, then scans every writable storage root with no depth limit. Its scanDirectory
 * override queues subfolders as usual, but it gathers the matching files of each listed folder as
 * children of one ModelItem for that folder. Each non-empty folder item goes to the handler as a
 * message with the given what code, or into items when no handler is set. Folders whose path
 * contains an excluded string contribute neither files nor subfolders.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.os.Handler;
import android.os.Message;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SdMediaEnumerator extends FileEnumerator {

	public static final int TYPE_IMAGE=1;
	public static final int TYPE_VIDEO=2;
	public static final int TYPE_AUDIO=3;
	public static final int TYPE_IMAGE_VIDEO=4;
	
	public static final String ENUM_NAME = "sd_media_enum";
	
	private Handler handler;
	private int messageWhat;
	/**
	 * Passed to scanSdCards as the depth limit, where 0 turns the limit off.
	 */
	private final int minDepth = 0;
	private List<String> excludedPaths;
	private int mediaKind;
	
	public SdMediaEnumerator(Handler handler, int messageWhat, int type, List<String> excluded) {
		super();
		this.mediaKind = type;
		enumType = ENUM_NAME;
		this.handler = handler;
		this.messageWhat = messageWhat;
		excludedPaths = excluded;
	}
	
	/**
	 * A kind other than the four TYPE constants matches nothing, so no file is reported.
	 */
	private boolean matchesMediaType(File f) {
		//根据不同的管理类型进行过滤
		if(mediaKind == TYPE_IMAGE){
			return FileUtils.isImageFile(f);
		}else if(mediaKind == TYPE_VIDEO){
			return FileUtils.isVideoFile(f);
		}else if(mediaKind == TYPE_AUDIO){
			return FileUtils.isAudioFile(f);
		}else if(mediaKind == TYPE_IMAGE_VIDEO){
			if(FileUtils.isImageFile(f)){
				return true;
			}else{
				return FileUtils.isVideoFile(f);
			}
		}
		return false; 
	}

	@Override
	public boolean start() {
		boolean result = super.start();
		if (!result) {
			return result;
		}
		scanSdCards(minDepth);
		return true;
	}

	@Override
	protected boolean isUsable(File file) {
		// Directories pass on name alone. The lowercase name is checked against hidden folders and
		// common app, cache, download and browser folders, by whole name, substring or prefix.
		if (file.isDirectory()) {
			String name = file.getName().toLowerCase(Locale.getDefault());
			return (!name.startsWith(".") // ignore hidden directory
					&& !name.equals("albums")
					&& !name.equals("android")
					&& !name.equals("data")
					&& !name.equals("tmp")
					&& name.indexOf("cache") == -1
					&& name.indexOf("download") == -1
					&& !name.startsWith("com.")
					&& name.indexOf("browser") == -1);
		} else {
			// A file must be readable, writable and non-empty before the media check; for example,
			// a zero-length .jpg is rejected.
			boolean basic = file.canRead() && file.canWrite()
					&& file.length() > 0;
			if (basic){
				//根据图片和视频类型的不同进行不同的区分
				return matchesMediaType(file);
			}
			return basic;
		}
	}
	
	@Override
	protected int scanDirectory(List<ScanEntry> entries, File file, int depth) {
		if (file == null) {
			return -1;
		}
		if (file.isFile()) {
			return -1;
		}
		if (maxDepth > 0 && depth > maxDepth) {
			return -1;
		}
		String[] files = file.list();
		if (files == null) {
			return 0;
		}

		int count = files.length;
		
		String path = file.getPath();
		// excludedPaths must not be null. Matching is by substring, so an entry excludes every
		// folder whose path merely contains it.
		if (excludedPaths.isEmpty() == false) {
			Iterator<String> it = excludedPaths.iterator();
			while (it.hasNext()) {
				String excluded = it.next();
				if (path.contains(excluded)) {
					return 0;
				}
			}
		}

		ModelItem item = new ModelItem();
		item.setPackageName(file.getPath());
		item.setItemName(file.getName());
		
		for (String filename : files) {
			if (stopped) {
				// A stop discards the partly filled folder item so that nothing is reported for
				// it.
				item = null;
				break;
			}
			File f = new File(file, filename);
			if (depth == 1) {
				boolean accepted = acceptFile(f);
				if (!accepted) {
					continue;
				}
			}
			if (!isUsable(f)) {
				continue;
			}
			if (f.isDirectory()) {
				entries.add(createEntry(f, depth));
			} else {
				// Files become children of this folder's item instead of queued entries, so this
				// method queues only folders.
				item.addChild(createItem(f));
			}
		}
		if(item != null && item.getChildCount() > 0){
			reportItem(item);
		}
		// Returns the full listing size, so a folder holding only rejected files still counts as
		// having children.
		return count;
	}

	@Override
	protected boolean acceptFile(File file) {
		// Same as the base check but without the mobilecare name, so that folder is not skipped
		// here.
		if (file.isDirectory()) {
			String name = file.getName();
			if (".android_secure".equalsIgnoreCase(name)
					|| ".Bluetooth".equalsIgnoreCase(name)
					|| "backups".equalsIgnoreCase(name)) {
				return false;
			}
		}
		return isUsable(file);
	}
	
	protected void reportItem(ModelItem item) {
		if (stopped) {
			return;
		}
		if (handler != null) {
			// The folder item travels as the message's obj, and the receiver gets one message per
			// non-empty folder.
			Message msg = handler.obtainMessage(messageWhat, item);
			handler.sendMessage(msg);
		} else {
			items.add(item);
		}
	}
}
