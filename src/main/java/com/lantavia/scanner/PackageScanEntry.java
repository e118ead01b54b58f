/*
 * Plain mutable record for one package scan entry, with every field public.
 */
package com.lantavia.scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageScanEntry {
    public String name = null;
    public int status = 0;
    public JSONObject mandatoryHashes = null;
    public boolean active;
    public String fileMd5 = null;
    public JSONArray hashList = null;
    public String label;

    @Override
    public String toString() {
        // Only name, status, mandatoryHashes and fileMd5 appear in the text.
        return "PackageType: sName: " + name +
                "; sStatus: " + status +
                "; jsnMandH: " + mandatoryHashes +
                "; fileMD5: " + fileMd5;
    }
}
