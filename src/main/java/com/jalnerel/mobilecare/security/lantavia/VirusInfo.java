package com.jalnerel.mobilecare.security.lantavia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One finding of a virus scan, as the result and ignore screens show it. scannedPackage is the
 * package name of an installed app, or the path of a scanned file. errorType is 0 for a verdict,
 * 1 when the scan could not reach its service (network), 2 for any other scan error.
 */
public class VirusInfo implements Parcelable {
    private String packageName;
    private String scannedPackage;
    private String threatName;
    private int errorType;
    private boolean installed;

    public VirusInfo() {
    }

    protected VirusInfo(Parcel in) {
        packageName = in.readString();
        scannedPackage = in.readString();
        threatName = in.readString();
        errorType = in.readInt();
        installed = in.readInt() != 0;
    }

    public static final Creator<VirusInfo> CREATOR = new Creator<VirusInfo>() {
        @Override
        public VirusInfo createFromParcel(Parcel in) {
            return new VirusInfo(in);
        }

        @Override
        public VirusInfo[] newArray(int size) {
            return new VirusInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(scannedPackage);
        dest.writeString(threatName);
        dest.writeInt(errorType);
        dest.writeInt(installed ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getScannedPackage() {
        return scannedPackage;
    }

    public void setScannedPackage(String scannedPackage) {
        this.scannedPackage = scannedPackage;
    }

    public String getThreatName() {
        return threatName;
    }

    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    public int getErrorType() {
        return errorType;
    }

    void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    @Override
    public String toString() {
        return "VirusInfo{" + packageName + ", " + scannedPackage + ", " + threatName + ", error " + errorType + "}";
    }
}
