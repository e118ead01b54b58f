/*
 * Keeps a copy of a raw APK resource as the file ad_def in the app's private files directory.
 * adDefPath gives its location, and extractAdDef copies the resource there unless the existing
 * copy is newer than the installed APK.
 */
package com.jalnerel.mobilecare.slidemenu.privacyadvisor.engnie;

import android.content.Context;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.io.File;

public class AdDefinitionFile {
	public static final String 	adDefFileName = "ad_def";//广告定义文件
	
	public static String adDefPath() {
		return AppEnvironment.getContext().getFilesDir() + "/" + adDefFileName;
	}
	
	/**
	 * 从apk中复制a->ad_def广告定义文件到数据目录
	 */
	public static void extractAdDef() {
	    Context context = AppEnvironment.getContext();
	    File adDefFile = new File(adDefPath());
	    String apkPath = PackageUtils.getSourceDir(context.getPackageName());
	    File apkFile = new File(apkPath);
	    
	    try {
	        adDefFile.getParentFile().mkdirs();
	        // The copy is skipped only when the file exists and its timestamp is strictly later
	        // than the APK's, so an APK with a later or equal timestamp forces a fresh copy.
	        if(adDefFile.exists() && (adDefFile.lastModified() > apkFile.lastModified())) {//数据目录中的广告定义文件存在,并比apk文件要新
	            return ;
	        }
	        FileUtils.copyRawResource(R.raw.a, adDefFile);//复制广告定义文件
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	}
}
