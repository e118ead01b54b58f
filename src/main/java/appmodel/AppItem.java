package appmodel;

import android.graphics.drawable.Drawable;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

/**
 * One row of the app manager lists: an installed app or an APK file found on storage, with the
 * scanned ModelItem behind it.
 */
public class AppItem {

    public ModelItem modelItem;

    public String packageName;
    public String name;
    public String label;
    public Drawable icon;
    public String sizeText;
    public String installTime;
    public String versionName;
    public String version;

    // APK files
    public String path;
    public String fileName;
    public boolean installed;
    public boolean hasAppInfo;

    public boolean checked;
    public boolean selected;
    public boolean isSystemApp;
    public boolean heavy;
    public boolean onSdCard;
}
