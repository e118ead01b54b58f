package com.syretor.android.ad;

import java.io.File;
import java.util.HashMap;

/**
 * 用来供业务定制的 http 请求
 */
public interface NetAPIInterface {
    /**
     * Passed to AdHttpClient.setNetApi from SyretorAdLoader.init, which also accepts null here.
     */
    String get(String url, HashMap<String, String> header) throws Exception;

    String post(String url, HashMap<String, String> header, HashMap<String, String> args) throws Exception;

    File downloadFile(String url, HashMap<String, String> header, File localSave) throws Exception;
}
