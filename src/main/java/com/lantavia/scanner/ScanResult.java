package com.lantavia.scanner;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable result for one scanned package or file, with a result code that defaults to -1. The
 * transient json field is not kept when the object is serialized.
 */
public class ScanResult implements Serializable
{
    private static final long serialVersionUID = 51492586140455990L;

    public String packageName = null;
    public String filePath = null;
    public int result = -1;
    public String threatName = null;
    public String md5 = null;
    public transient JSONObject json = null;

    public boolean flagged = false;

    public boolean skipped = false;

    public boolean remote = false;

    public String extra = "";

    @Override
    public String toString()
    {
        // Builds a JSON string. put removes a key whose value is null, putOpt skips a null md5,
        // and any JSONException is ignored.
        JSONObject jsonRet = new JSONObject();
        try
        {
            jsonRet.put("package", packageName);
            jsonRet.put("threatname", threatName);
            jsonRet.put("result", result);
            jsonRet.putOpt("md5", md5);
        } catch (JSONException ignored) {}
        return jsonRet.toString();
    }
}
