/*
 * Detects listed ad classes inside an app's dex code. init loads native libraries and decodes a
 * raw resource into packageAds, a map from a key made of two record fields joined by ";" to a list
 * of class names. scanApp then walks every class name in the app's dex file and appends the key of
 * each entry that lists that class to resultModel. The caller clears resultModel between apps and
 * reads its value as the match list.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NativeLibLoader;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.DelimitedText;

import dalvik.system.DexFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PrivacyAdScanner {
	private String keySeparator = "#";
	private String fieldSeparator = ";";
	public DelimitedText resultModel;
	public Map<String, List<String>> packageAds = new ArrayMap<String, List<String>>();

	/**
	 * Drops the first 8 bytes, buffers the rest in memory and passes it through CryptoApi.rc4 in
	 * place, then parses the result as a run of length-prefixed text records.
	 */
	private void loadAdData() {
		InputStream adDataStream = AppEnvironment.getContext().getResources()
				.openRawResource(R.raw.a);
		DataInputStream dis = null;
		try {
			byte[] buf = new byte[1024];
			int len = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			adDataStream.skip(8);
			while ((len = adDataStream.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			byte[] key = "mobile_care_ad".getBytes();
			byte[] data = baos.toByteArray();

			// 解密a文件得到广告所在的类,存到packageAds中
			CryptoApi.rc4(data, data.length, key, key.length);

			dis = new DataInputStream(new ByteArrayInputStream(data));
			byte[] readBuf = new byte[4];
			int strLen = 0;
			// Each record is a 4-byte little-endian length followed by that many bytes; parsing
			// stops at end of stream or when a record body comes up short.
			while (dis.read(readBuf) != -1) {
				strLen = readLittleEndian(readBuf);
				byte[] entryBuf = new byte[strLen];
				if (dis.read(entryBuf) != strLen) {
					break;
				}
				String str = new String(entryBuf);
				String arr[] = str.split(keySeparator);
				// Records split on "#", and any record with fewer than three fields is skipped;
				// for example "x#y#C1;C2" gives key "x;y" with classes [C1, C2]. A later record
				// with the same key replaces the earlier one.
				if (arr.length < 3) {
					continue;
				}
				StringTokenizer tk = new StringTokenizer(arr[2], fieldSeparator);
				List<String> classes = new ArrayList<String>();
				while (tk.hasMoreElements()) {
					String adClass = tk.nextToken();
					classes.add(adClass);
				}
				packageAds.put(arr[0] + fieldSeparator + arr[1], classes);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IoUtils.closeQuietly(dis);
			IoUtils.closeQuietly(adDataStream);
		}
	}

	/**
	 * Checks every entry for each class name, so a class listed under several keys appends each of
	 * those keys, in the map's iteration order.
	 */
	private void addMatches(String className) {
		if (packageAds != null && packageAds.size() > 0) {
			for (Map.Entry<String, List<String>> entry : packageAds.entrySet()) {
				List<String> classes = entry.getValue();
				if (classes != null && classes.contains(className)) {
					String adName = entry.getKey();
					resultModel.append(adName);
				}
			}
		}
	}

	/**
	 * Byte i is shifted left by 8*i and added, so {0x10, 0x02, 0, 0} gives 0x0210, which is 528.
	 */
	private int readLittleEndian(byte[] data) {
		int val = 0;
		for (int i = 0; i < data.length; ++i) {
			val += (data[i] & 0xff) << (i * 8);
		}
		return val;
	}

	/**
	 * Empties the lookup map, so later scans match nothing until init loads it again.
	 */
	public void clearAds() {
		packageAds.clear();
	}

	/**
	 * The native libraries are loaded before loadAdData, which calls into CryptoApi. The method
	 * always returns true.
	 */
	public boolean init() {
		loadLibraries();
		loadAdData();
		resultModel = new DelimitedText();
		return true;
	}

	public boolean scanApp(ModelItem item) {

		ApplicationInfo appInfo = item.getAppInfo();
		DexFile dexFile = null;
		try {
			dexFile = new DexFile(appInfo.sourceDir); // 获取apk的dex文件
			Enumeration<String> classNames = dexFile.entries();
			while (classNames.hasMoreElements()) {
				String className = classNames.nextElement();
				// Skips empty names and names containing "$" (Java's naming for nested and
				// anonymous classes), so only top-level class names are compared.
				if (TextUtils.isEmpty(className) || className.contains("$")) {
					continue;
				}
				// 在广告表中查找是否有该类，有的话更新resultModel
				addMatches(className);
			}
			// True when anything was appended during this scan; this depends on resultModel having
			// been cleared for this app, otherwise earlier matches would count.
			return !TextUtils.isEmpty(resultModel.value);
		} catch (IOException ex) {
			// A dex file that cannot be opened or read is logged, and the method falls through to
			// return false.
			LogUtils.logInfo(item.getItemName() + " " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (dexFile != null) {
				try {
					dexFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public void loadLibraries() {
		NativeLibLoader.loadLibraryFromAppContext("common");
		NativeLibLoader.loadLibraryFromAppContext("cryptoapi");
	}
}
