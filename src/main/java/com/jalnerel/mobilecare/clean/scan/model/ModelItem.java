/*
 * Extends BaseScanItem with Android package data (ApplicationInfo, PackageInfo, icons), an
 * optional list of child items, process ids and a free tag for one scanned app. Missing values are
 * filled lazily. getPackageName falls back to the ApplicationInfo, and the extract methods fetch a
 * label or icon through PackageUtils or the PackageManager only when the cached one is absent,
 * then store the result for later calls. Equality and hashing both use the package name, so two
 * items for the same package are interchangeable in sets and maps. The copy constructor shares the
 * child list and other references with the source item instead of copying them.
 */
package com.jalnerel.mobilecare.clean.scan.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.util.BitmapUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class ModelItem extends BaseScanItem {

	private ApplicationInfo mAppInfo = null;
	private PackageInfo mPackageInfo = null;
	private Bitmap mIconBitmap = null;

	private List<ModelItem> mChild = null;

	private long launchCount;

	/**
	 * Stored and returned as the same array reference, with no copy.
	 */
	private int[] mPids;

	/**
	 * 设置泛型，可以设置进必要的东西
	 */
	private Object mTag = null;

	/**
     * 是否在界面上进行选择
     */
	public boolean mChoice = false;

	/** Model 的图标 **/
	public Drawable mDrawableIcon;

	public double energyUsage;

	// Apkfile 固定字段
	/**
	 * 记录APK文件的包名
	 */
	public String apkFilePakageName;
	/**
	 * 待扫描的APK是否已经安装
	 */
	public boolean apkFileIsInstall;

	public ModelItem() {

	}

	/**
	 * Whatever PackageUtils.findApplicationInfo returns is stored as is. If that is null, the
	 * extract methods look things up by package name instead.
	 */
	public static ModelItem instance(String pkgName) {
		ModelItem item = new ModelItem();
		item.setPackageName(pkgName);
		item.setAppInfo(PackageUtils.findApplicationInfo(pkgName));
		return item;
	}

	/**
	 * 增加一个子条目
	 * 
	 * @param item
	 */
	public void addChild(ModelItem item) {
		// The list is created on the first add, so getChilds returns null until a child is added
		// or setChild is called.
		if (mChild == null) {
			mChild = new ArrayList<ModelItem>();
		}
		mChild.add(item);
	}

	/**
	 * A null list stays null. Otherwise the list is emptied in place, which also empties it for
	 * any copy made by the copy constructor, because the copy holds the same list.
	 */
	public void clearChild() {
		if (mChild != null) {
			mChild.clear();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModelItem)) {
			return false;
		}
		ModelItem other = (ModelItem) obj;
		// Both sides go through getPackageName. Two items with neither a package name nor an
		// ApplicationInfo both yield an empty string and therefore compare equal.
		return getPackageName().equals(other.getPackageName()); // 包名一致既为同一APP
	}

	/**
	 * 抽取出图标，
	 * 如果{@link #getIcon() }为空，则使用{@link #mAppInfo}，或配合{@link #getPackageName()
	 * }重新去提取
	 */
	public Bitmap extractBitmapIcon() {
		// A recycled bitmap is treated like a missing one and rebuilt. The lookups run in order:
		// the ApplicationInfo icon, then an icon by package name, then a drawable by package name
		// converted to a bitmap. Whatever the last attempted step returns, even null, is cached.
		if (getIcon() == null || getIcon().isRecycled()) {
			// The fetched ApplicationInfo is kept, so later calls such as extractItemName and
			// getSourceDir use it as well.
			if (mAppInfo == null) {
				mAppInfo = PackageUtils.findApplicationInfo(this
						.getPackageName());
			}
			Bitmap bitmap = PackageUtils.getIconBitmap(mAppInfo);
			if (bitmap == null) {
				bitmap = PackageUtils.getIconBitmapByPackage(getPackageName());
				if (bitmap == null) {
					bitmap = BitmapUtils
							.drawableToBitmap(PackageUtils
									.getIconDrawableByPackage(getPackageName()));
				}
			}
			setBitmapIcon(bitmap);
		}

		return getIcon();
	}

	public Drawable extractDrawableIcon() {
		// Unlike extractBitmapIcon, this never refetches the ApplicationInfo. Without one, the
		// icon is looked up by package name, and the result is cached in mDrawableIcon.
		if (this.mDrawableIcon == null) {
			if (this.mAppInfo != null) {
				this.mDrawableIcon = PackageManagerHelper.getPackageManager()
						.getApplicationIcon(this.mAppInfo);
			} else {
				this.mDrawableIcon = PackageUtils
						.getIconDrawableByPackage(this.getPackageName());
			}
		}
		return this.mDrawableIcon;
	}

	/**
	 * 名称为空时，提取APP label作为条目名称
	 */
	public String extractItemName() {
		// A name that is only whitespace counts as missing. The label from the ApplicationInfo is
		// preferred over a lookup by package name.
		if (getItemName() == null || getItemName().trim().length() == 0) {
			if (mAppInfo != null) {
				setItemName(PackageUtils.getAppLabel(mAppInfo));
			} else {
				setItemName(PackageUtils.getAppLabelByPackage(getPackageName()));
			}
		}

		return getItemName();
	}

	/**
	 * @return {@link #mAppInfo}
	 */
	public ApplicationInfo getAppInfo() {
		return mAppInfo;
	}

	/**
	 * 获取子条目的数目
	 * 
	 * @return 子条目的数目
	 */
	public int getChildCount() {
		if (mChild == null) {
			return 0;
		}
		return mChild.size();
	}

	public List<ModelItem> getChilds() {
		return mChild;
	}

	/**
	 * @returns {@link #mIconBitmap}
	 */
	public Bitmap getIcon() {
		return mIconBitmap;
	}

	public long getLaunchCount() {
		return this.launchCount;
	}

	/**
	 * getPackageInfo
	 * 
	 * @return the {@link #getPackageInfo}
	 */
	public PackageInfo getPackageInfo() {
		return mPackageInfo;
	}

	/**
	 * USING: 返回包名
	 * 
	 * @return 返回包名
	 */
	@Override
	public String getPackageName() {
		// A non-blank stored name wins. Otherwise the ApplicationInfo's package name is copied
		// into the field, so it is resolved only once. With neither, an empty string is returned
		// and nothing is stored, so a later setAppInfo can still supply the name.
		if (mPackageName != null && mPackageName.trim().length() > 0) {
			return mPackageName;
		}
		if (mAppInfo == null) {
			return "";
		}
		mPackageName = mAppInfo.packageName;
		return mPackageName;
	}

	/**
	 * @return 获取进程的PID
	 */
	public int[] getPids() {
		return mPids;
	}

	/**
	 * redirect to {@link #getAppInfo()}.sourceDir
	 * 
	 * @return the sourceDir
	 */
	public String getSourceDir() {

		// Gives an empty string rather than null when no ApplicationInfo is set.
		if (mAppInfo == null) {
			return "";
		}
		return mAppInfo.sourceDir;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * Sums only the direct children's getSize, so grandchildren and this item's own mSize are not
	 * counted. For example, children of 100 and 250 bytes give 350.
	 */
	public long getTotalSize() {
		long total = 0;

		if (mChild == null || mChild.size() == 0) {
			return total;
		}

		for (ModelItem child : mChild) {
			total += child.getSize();
		}
		return total;
	}

	@Override
	public int hashCode() {
		// Hashes the same getPackageName value that equals compares, which keeps the two methods
		// consistent.
		return getPackageName().hashCode();
	}

	/**
	 * @param appInfo
	 *            设置 {@link #mAppInfo}
	 */
	public void setAppInfo(ApplicationInfo appInfo) {
		this.mAppInfo = appInfo;
	}

	/**
	 * @param mIcon
	 *            设置 {@link #mIconBitmap}
	 */
	public void setBitmapIcon(Bitmap mIcon) {
		this.mIconBitmap = mIcon;
	}

	/**
	 * @param child
	 *            {@link #mChild}
	 */
	public void setChild(List<ModelItem> child) {
		// Appends to the existing list rather than replacing it. Calling this twice with the same
		// list duplicates its entries.
		if (mChild == null) {
			mChild = new ArrayList<ModelItem>();
		}
		mChild.addAll(child);
	}

	public void setLaunchCount(long launchCount) {
		this.launchCount = launchCount;
	}

	/**
	 * setPackageInfo
	 * 
	 * @param packageInfo
	 *            the {@link #getPackageInfo}
	 */
	public void setPackageInfo(PackageInfo packageInfo) {
		this.mPackageInfo = packageInfo;
	}

	/**
	 * setPids
	 * 
	 * @param pids
	 *            {@link #getPids()}
	 */
	public void setPids(int[] pids) {
		this.mPids = pids;
	}

	public void setTag(Object tag) {
		this.mTag = tag;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("mAppInfo = " + mAppInfo + ",");
		buf.append("mPackageInfo = " + mPackageInfo + ";");
		return buf.toString();
	}

	/**
	 * Fields are copied one by one. The child list, icons, pid array and tag are shared
	 * references, so a change made through one item shows in both. launchCount, energyUsage and
	 * mChoice start at their defaults, and the base copy leaves the description null.
	 */
	public ModelItem(ModelItem other) {
		super(other);
		this.mAppInfo = other.getAppInfo();
		this.mPackageInfo = other.getPackageInfo();
		this.mChild = other.getChilds();
		this.mIconBitmap = other.getIcon();
		this.mDrawableIcon = other.mDrawableIcon;
		this.mPids = other.getPids();
		this.apkFilePakageName = other.apkFilePakageName;
		this.apkFileIsInstall = other.apkFileIsInstall;
		this.mTag = other.getTag();
	}

}
