/*
 * Saves two string sets across scans. ignoreList holds keys of app versions found without ads, and
 * adResults holds "key#ads" entries for versions found with ads; a key is the package name, ";"
 * and the versionCode. load fills the sets from two files in the app's files directory, save
 * rewrites those files with one entry per line, and reset saves before emptying memory. lastMatch
 * carries findAd's match to the caller.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.LinkedList;

public class PrivacyAdStore {
	public static final String ignoreFileName = "local_ignore.dat";
	public static final String adFileName = "local_ad.dat";
	public String lastMatch;
	public HashSet<String> ignoreList = new HashSet<String>();
	public HashSet<String> adResults = new HashSet<String>();
	LinkedList<String> queue ;
	
	private String keyOf(ModelItem item) {
		// For example, package "com.x" with versionCode 12 gives "com.x;12", so a new version of
		// an app is treated as unseen.
		return String.format("%s%s%d", item.getPackageName(), ";", item.getPackageInfo().versionCode);
	}
	
	public static String adFilePath() {
		return AppEnvironment.getContext().getFilesDir() + "/" + adFileName;
	}
	
	public static String ignoreFilePath() {
		return AppEnvironment.getContext().getFilesDir() + "/" + ignoreFileName;
	} 
	
	/**
	 * Adds each non-empty line to out without clearing it first. Returns false if the file is
	 * absent or reading fails, but lines read before a failure stay added; load ignores the return
	 * value.
	 */
	private boolean readSet(String path, HashSet<String> out) {
		File f = new File(path);
		boolean success = false;
		BufferedReader br = null;
		if(!f.exists()) {
			return false;
		}
		try{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			String line = null;
			while((line = br.readLine()) != null) {
				if(!"".equals(line)) {
					out.add(line);
				}
			}
			success = true;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		if(br != null) {
			try {
				br.close();
			} catch (IOException e) {
			}
		}
		return success;
	}
	
	public void recordAd(ModelItem item, String ad) {
		adResults.add(keyOf(item) + "#" + ad);
	}
	
	public void addIgnored(ModelItem item) {
		ignoreList.add(keyOf(item));
	}
	
	public void reset() {
		// Saving first keeps the current sets on disk, so clearing memory does not lose what was
		// already found.
		save();
		ignoreList.clear();
		adResults.clear();
	}
	
	public void save() {
		writeSet(ignoreFilePath(), ignoreList);
		writeSet(adFilePath(), adResults);
	}
	
	public void load() {
		readSet(ignoreFilePath(), ignoreList);
		readSet(adFilePath(), adResults);
	}
	
	/**
	 * Truncates the file and writes the entries separated by newlines, with no trailing newline,
	 * in HashSet iteration order. An empty set leaves an empty file, and a write error is only
	 * printed, which can leave the file partly written.
	 */
	private void writeSet(String path, HashSet<String> set) {
		BufferedWriter bw = null;
		File f = new File(path);
		try {
			int writeCount = 0;
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, false)));
			for(String s : set) {
				if(writeCount == 0) {
					writeCount++;
					bw.write(s);
				}else {
					bw.newLine();
					bw.write(s);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			IoUtils.closeQuietly(bw);
		}
	}
	
	/**
	 * A stored entry matches when it starts with the key and "#", so "pkg;1" does not match an
	 * entry of "pkg;12". lastMatch is set only on a match, to the text after the first "#".
	 */
	public boolean findAd(ModelItem item) { 
		String key = keyOf(item);
		for(String s : adResults) {
			if(s.startsWith(key + "#")) {
				lastMatch = s;
				lastMatch = s.substring(s.indexOf("#") + 1);
				return true;
			}
		}
		return false;
	}
	
	public boolean isIgnored(ModelItem item) {
		String key = keyOf(item);
		return ignoreList.contains(key);
	}
	
	
}
