/*
 * Holds one captured notification's package, title, text, time, id, icon, RemoteViews and
 * PendingIntent, and can be passed through a Parcel. writeToParcel and the Parcel constructor must
 * handle fields in the same order. RemoteViews is in neither of them, so it is null after
 * unparceling.
 */
package com.jalnerel.mobilecare.slidemenu.notification.model;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

public class NotificationInfo implements Parcelable {
    private String pkgName;
    private String title;
    private String text;
    /**
     * Shown as hour and minute by NotificationAdapter through DateHelper.
     */
    private long time;
    private int notifyId;
    private Bitmap icon;
    private RemoteViews remoteViews;
    /**
     * Sent when the row is tapped in NotificationAdapter; null makes the row ignore taps.
     */
    private PendingIntent pendingIntent;

    public Bitmap getIcon() {
        return icon;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public String getPkgName() {
        return pkgName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setRemoteViews(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "mPkgName-->" + pkgName + " mNotifyId-->" + notifyId + " mTitle-->" + title + " mText-->" + text + " mIcon-->" + icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeLong(time);
        dest.writeInt(notifyId);
        // Bitmap and PendingIntent are both Parcelable, and writeParcelable also accepts null for
        // either.
        dest.writeParcelable(icon, flags);
        dest.writeParcelable(pendingIntent, flags);
    }

    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; each Parcelable is recreated
     * with its own class's loader.
     */
    protected NotificationInfo(Parcel in) {
        pkgName = in.readString();
        title = in.readString();
        text = in.readString();
        time = in.readLong();
        notifyId = in.readInt();
        icon = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
        pendingIntent = (PendingIntent) in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * Used to build an instance field by field through the setters.
     */
    public NotificationInfo() {
    }
}
