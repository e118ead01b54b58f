/*
 * Read-only record of one pending upload entry: a package name, an integer file flag and an
 * optional bundle id, built by the database reader below and exposed through getters.
 */
package com.lantavia.scanner.katastif;

public class UploadData {
    private int isFile;
    private String pkgName;
    private String bundleId;

    UploadData(String pkgName, int isFile) {
        // The two-argument form leaves the bundle id null.
        this(pkgName, isFile, null);
    }

    public String getBundleId() {
        return bundleId;
    }

    public int getIsFile() {
        return isFile;
    }

    public String getPkgName() {
        return pkgName;
    }

    @Override
    public String toString() {
        return "UploadData [isFile=" + isFile + ", pkgname=" + pkgName + "]";
    }

    UploadData(String pkgName, int isFile, String bundleId) {
        super();
        this.isFile = isFile;
        this.pkgName = pkgName;
        this.bundleId = bundleId;
    }

}
