/*
 * Holds one scan result entry: label, size, package, pid, paths, install and category data, and an
 * icon kept as a bitmap, a drawable, or both. In a Parcel, writeToParcel and the private Parcel
 * constructor must keep the same field order and the same int or byte width for each flag. detail,
 * uri and position are not parcelled, so after a round trip they come back as null or 0. The
 * drawable travels as the bitmap from getIconBitmap and is rebuilt as a BitmapDrawable.
 */
package com.jalnerel.mobilecare.clean.scan.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ScanItem implements Parcelable {

    protected Bitmap iconBitmap;
    protected Drawable iconDrawable;
    protected String label;
    protected long size;
    /**
     * Defaults to true. It is parcelled as one byte, while the other flags use an int.
     */
    protected boolean needRepair = true;
    protected String pkgName;
    /**
     * Written last in the parcel, after all other fields.
     */
    private ArrayList<String> pathList;

    private int pid;
    /**
     * apkFile, detail and uri are package-private, so classes in this package can change them
     * without the setters.
     */
    boolean apkFile;
    String detail;
    String uri;
    private String path;
    private boolean install;
    private String versionName;
    private String category;
    private boolean third;
    private boolean hasInnerCache;
    /**
     * Not parcelled, so the receiving side sees 0.
     */
    private int position;

    public void setNeedRepair(boolean needRepair) {
        this.needRepair = needRepair;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPathList(ArrayList<String> pathList) {
        this.pathList = pathList;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setThird(boolean third) {
        this.third = third;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getCategory() {
        return category;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Returns the drawable's bitmap, not the iconBitmap field. A drawable that is not a
     * BitmapDrawable is drawn into a new bitmap.
     */
    public Bitmap getIconBitmap() {
        // A BitmapDrawable hands back its own bitmap, so any change to that bitmap also shows in
        // the drawable.
        if (iconDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) iconDrawable).getBitmap();
        }
        if (iconDrawable != null) {
            // Drawables without an intrinsic size report -1, so each side is clamped to at least
            // 1, which keeps createBitmap from rejecting the size. For example, a ColorDrawable
            // gives a 1x1 bitmap.
            int width = Math.max(1, iconDrawable.getIntrinsicWidth());
            int height = Math.max(1, iconDrawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bounds are saved and restored so that drawing here does not move the drawable
            // wherever else it is shown.
            Rect oldBounds = iconDrawable.copyBounds();
            iconDrawable.setBounds(0, 0, width, height);
            iconDrawable.draw(new Canvas(bitmap));
            iconDrawable.setBounds(oldBounds);
            return bitmap;
        }
        return null;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<String> getPathList() {
        return pathList;
    }

    public int getPid() {
        return pid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }

    public String getUri() {
        return uri;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isApkFile() {
        return apkFile;
    }

    public boolean hasInnerCache() {
        return hasInnerCache;
    }

    public boolean isInstall() {
        return install;
    }

    public boolean isNeedRepair() {
        return needRepair;
    }

    public boolean isThird() {
        return third;
    }

    public void setApkFile(boolean apkFile) {
        this.apkFile = apkFile;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setInnerCache(boolean innerCache) {
        hasInnerCache = innerCache;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "ScanItem{" +
                "mIconBitmap=" + iconBitmap +
                ", mIconDrawable=" + iconDrawable +
                ", mLabel='" + label + '\'' +
                ", mSize=" + size +
                ", isNeedRepair=" + needRepair +
                ", pkgName='" + pkgName + '\'' +
                ", pid=" + pid +
                ", isApkFile=" + apkFile +
                ", detail='" + detail + '\'' +
                ", uri='" + uri + '\'' +
                ", mPath='" + path + '\'' +
                ", isInstall=" + install +
                ", mVersionName='" + versionName + '\'' +
                ", mCategory='" + category + '\'' +
                ", pathList=" + pathList +
                ", isThird=" + third +
                ", hasInnerCache=" + hasInnerCache +
                ", position=" + position +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two parcelables are written in sequence, the iconBitmap field first. The reader must
        // take them in this order.
        dest.writeParcelable(iconBitmap, flags);
        // the drawable is written as its bitmap
        dest.writeParcelable(getIconBitmap(), flags);
        dest.writeString(label);
        dest.writeLong(size);
        // One byte here, so the reader must use readByte. The flags below are written as ints.
        dest.writeByte((byte) (needRepair ? 1 : 0));
        dest.writeString(pkgName);
        dest.writeInt(pid);
        dest.writeInt(apkFile ? 1 : 0);
        dest.writeString(path);
        dest.writeInt(install ? 1 : 0);
        dest.writeString(versionName);
        dest.writeString(category);
        dest.writeInt(third ? 1 : 0);
        dest.writeInt(hasInnerCache ? 1 : 0);
        // Read back with String's class loader, because the list holds strings.
        dest.writeList(pathList);
    }

    public ScanItem() {
    }

    /**
     * ResultItem's readArrayList rebuilds its items through this field.
     */
    public static Creator<ScanItem> CREATOR = new Creator<ScanItem>() {
        @Override
        public ScanItem createFromParcel(Parcel source) {
            return new ScanItem(source);
        }

        @Override
        public ScanItem[] newArray(int size) {
            return new ScanItem[size];
        }
    };

    private ScanItem(Parcel in) {
        iconBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        Bitmap drawableBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        // A non-null bitmap is wrapped so that getIconDrawable and getIconBitmap both work on the
        // receiving side. A null bitmap leaves the drawable null.
        iconDrawable = drawableBitmap == null ? null : new BitmapDrawable(drawableBitmap);
        label = in.readString();
        size = in.readLong();
        needRepair = in.readByte() != 0;
        pkgName = in.readString();
        pid = in.readInt();
        // Each int flag treats any non-zero value as true.
        apkFile = in.readInt() != 0;
        path = in.readString();
        install = in.readInt() != 0;
        versionName = in.readString();
        category = in.readString();
        third = in.readInt() != 0;
        hasInnerCache = in.readInt() != 0;
        pathList = in.readArrayList(String.class.getClassLoader());
    }
}
