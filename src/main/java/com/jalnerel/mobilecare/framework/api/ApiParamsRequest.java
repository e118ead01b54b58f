/*
 * Posts request entities to the single API server URL from AppConfig. getParamMap turns each
 * entity into form data with one field, "json", holding the entity's Gson text. The blocking calls
 * send it with retry and the timeout, postEnqueue hands it to a ResponseCallback, and uploadFile
 * adds multipart files. The two getPostResult methods decode the reply into the caller's class and
 * log the account out when result is 5.
 */
package com.jalnerel.mobilecare.framework.api;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;
import com.jalnerel.mobilecare.framework.net.file.MultipartFile;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.message.EventCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import app.account.AccountConfig;
import app.config2.AppConfig;
import net.valnelor.JsonRequestHelper;

public class ApiParamsRequest {
    private final String POST_KEY = "json";
    /**
     * In milliseconds: 10 000 unless the one-argument constructor sets it. It is used by both
     * getPostResult variants and postExecute, but not by postEnqueue or uploadFile.
     */
    private int timeoutMs = 10 * 1000;

    public ApiParamsRequest() {
    }
    public ApiParamsRequest(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
    /**
     * For example, an entity with type "x" and token "t" yields a one-entry map whose "json" value
     * is the object holding those two fields. A default Gson omits null fields, so a null token is
     * not sent at all.
     */
    public Map<String, String> getParamMap(BaseApiParamEntity entity, Gson gson){
        String postContext=gson.toJson(entity);
        Map<String, String> map = new HashMap<>();
        map.put(POST_KEY, postContext);
        return map;
    }

    /**
     * Returns null when the network is down, when the request or the parsing throws any exception,
     * or when the body decodes to null, so callers must check for null. A result of 5 logs out and
     * broadcasts the account_downline event, and the parsed entity is still returned.
     */
    public <T extends BaseEntity> T getPostResult(BaseApiParamEntity entity, Class<T> mClazz){
        T baseEntity=null;
        try{
            if(!NetworkUtil.isNetworkAvailable()) return null;
            Gson gson=new Gson();

            String response = JsonRequestHelper.getInstance().postStringWithRetry(AppConfig.getApiServerUrl(), getParamMap(entity, gson), timeoutMs);
            LogUtils.logDebug("status statusCode:  response:" + response);
            baseEntity = gson.fromJson(response, mClazz);
            if (baseEntity != null && 5 == baseEntity.result) {
                AccountConfig.getInstance().logout();
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_downline");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return baseEntity;
    }

    /**
     * Same steps as getPostResult, except that a result of 5 only logs out and broadcasts no
     * event.
     */
    public <T extends BaseEntity> T getPostResultWithoutDownlineEvent(BaseApiParamEntity entity, Class<T> mClazz){
        T baseEntity=null;
        try{
            if(!NetworkUtil.isNetworkAvailable()) return null;
            Gson gson=new Gson();

            String response = JsonRequestHelper.getInstance().postStringWithRetry(AppConfig.getApiServerUrl(), getParamMap(entity, gson), timeoutMs);
            LogUtils.logDebug("status statusCode:  response:" + response);
            baseEntity = gson.fromJson(response, mClazz);
            if (baseEntity != null && 5 == baseEntity.result) {
                AccountConfig.getInstance().logout();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return baseEntity;
    }

    /**
     * Hands LoaderManager a loader built by the caller and destroys it once it delivers, so the
     * same id can be used again. The delivered data is not read here.
     */
    class ApiLoaderCallbacks implements LoaderManager.LoaderCallbacks{

        private LoaderManager mLoaderManager;
        private Loader mLoader;
        private int mLoaderId = -1;

        public ApiLoaderCallbacks(LoaderManager loaderManager, Loader loader) {
            this.mLoaderManager = loaderManager;
            this.mLoader = loader;
        }

        @Override
        public Loader onCreateLoader(final int id, final Bundle args) {
            // Remembered so that onLoadFinished knows which id to destroy. While it is still -1,
            // onCreateLoader has not run and nothing is destroyed.
            mLoaderId = id;
            return mLoader;
        }

        @Override
        public void onLoadFinished(final Loader loader, final Object data) {
            if (mLoaderManager != null && mLoaderId != -1) {
                mLoaderManager.destroyLoader(mLoaderId);
            }
        }

        @Override
        public void onLoaderReset(final Loader loader) {
        }
    }

    public void postByLoader(LoaderManager loaderManager, int loaderId, Bundle args, Loader loader){
        loaderManager.initLoader(loaderId, args, new ApiLoaderCallbacks(loaderManager, loader));
    }
    /**
     * When offline it returns without calling the callback, so a caller waiting on that callback
     * never hears back.
     */
    public void postEnqueue(BaseApiParamEntity entity, ResponseCallback callback){
        if(!NetworkUtil.isNetworkAvailable()) return;

        JsonRequestHelper.getInstance().getStringAsync(AppConfig.getApiServerUrl(), getParamMap(entity, new Gson()), callback);
    }

    /**
     * Unlike getPostResult, it does no network check and no parsing: it returns the raw body, and
     * exceptions from the helper reach the caller.
     */
    public String postExecute(BaseApiParamEntity entity) throws ExecutionException, InterruptedException {
        return JsonRequestHelper.getInstance().postStringWithRetry(AppConfig.getApiServerUrl(), getParamMap(entity, new Gson()), timeoutMs);
    }

    /**
     * Sends the entity's "json" field alongside the files; timeoutMs is not passed here.
     */
    public String uploadFile(BaseApiParamEntity entity, List<MultipartFile> files) throws ExecutionException, InterruptedException {
        return JsonRequestHelper.getInstance().postFiles(AppConfig.getApiServerUrl(), getParamMap(entity, new Gson()),files);
    }
}
