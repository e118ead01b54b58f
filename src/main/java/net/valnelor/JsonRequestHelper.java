package net.valnelor;

import com.android.volley.Request;
import com.jalnerel.mobilecare.framework.net.core.FileDownloadCallback;
import com.jalnerel.mobilecare.framework.net.core.ProgressListener;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;
import com.jalnerel.mobilecare.framework.net.core.VolleyNetBase;
import com.jalnerel.mobilecare.framework.net.file.MultipartFile;
import com.jalnerel.mobilecare.framework.net.request.FileDownloadRequest;
import com.jalnerel.mobilecare.framework.net.request.MultipartRequest;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求封装类（请求方式：0 为 GET，1 为 POST）
 */
public class JsonRequestHelper extends VolleyNetBase {
    public static final String FORMAT_JSON = "json";

    /**
     * volatile is what makes the double-checked lock in getInstance work: without it, another
     * thread could see a non-null reference before construction finishes.
     */
    private static volatile JsonRequestHelper instance;

    /**
     * Lazily creates the shared instance. The unlocked first check keeps later calls free of
     * locking, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static JsonRequestHelper getInstance() {
        if (instance == null) {
            synchronized (JsonRequestHelper.class) {
                if (instance == null) {
                    instance = new JsonRequestHelper();
                }
            }
        }
        return instance;
    }

    /*****************************************************************
     * JSONArray接口
     ****************************************************************/

    /**
     * 异步以GET方式请求数据，支持URL带有参数的请求
     *
     * @param url 请求url
     * @param params URL上的参数
     * @param callback 数据回来后的回调函数
     */
    public void getJsonArrayAsync(String url, Map<String, String> params, ResponseCallback<JSONArray> callback) {
        // Makes exactly the same call as getJsonArrayWithCallback, so the two are interchangeable.
        super.getJsonArrayAsync(Request.Method.GET, url, params, null, callback);
    }

    /**
     * Synchronous: blocks the caller until the request completes, as do the other methods
     * declaring ExecutionException and InterruptedException.
     */
    public JSONArray getJsonArray(String url) throws ExecutionException, InterruptedException {
        return super.getJsonArray(Request.Method.GET, url, null, null);
    }

    public JSONArray getJsonArray(String url, Map<String, String> params) throws ExecutionException, InterruptedException {
        return super.getJsonArray(Request.Method.GET, url, params, null);
    }

    public void postJsonArrayAsync(String url , ResponseCallback<JSONArray> callback) {
        super.getJsonArrayAsync(Request.Method.POST, url, null, null, callback);
    }
    public void postJsonArrayAsync(String url, String jsonBody, ResponseCallback<JSONArray> callback) {
        super.getJsonArrayAsync(Request.Method.POST, url, null, jsonBody, callback);
    }


    /**
     * 异步以GET方式请求数据，支持URL带有参数的请求
     *
     * @param url      请求url
     * @param params   URL上的参数
     * @param callback 数据回来后的回调函数
     */
    public void getJsonArrayWithCallback(String url, Map<String, String> params, ResponseCallback<JSONArray> callback) {
        super.getJsonArrayAsync(Request.Method.GET, url, params, null, callback);
    }

    /**
     * 异步以POST方式提交，并接收JSONArray数据
     *
     * @param url      请求url
     * @param params   URL上的参数
     * @param body     post的body数据
     * @param callback 请求回来时的回调函数
     */
    public void postJsonArrayWithBody(String url, Map<String, String> params, String body, ResponseCallback<JSONArray> callback) {
        super.getJsonArrayAsync(Request.Method.POST, url, params, body, callback);
    }

    public JSONArray postJsonArray(String url) throws ExecutionException, InterruptedException {
        return super.getJsonArray(Request.Method.POST, url, null, null);
    }

    /**
     * A literal null second argument does not compile, because this overload and the Map one below
     * are both applicable and neither is more specific. Cast the null to choose one.
     */
    public JSONArray postJsonArray(String url, String jsonBody) throws ExecutionException, InterruptedException {
        return super.getJsonArray(Request.Method.POST, url, null, jsonBody);
    }

    public JSONArray postJsonArray(String url, Map<String, String> params) throws ExecutionException, InterruptedException {
        return super.getJsonArray(Request.Method.POST, url, params, null);
    }

    public JSONArray postJsonArray(String url, Map<String, String> params, String jsonBody) throws ExecutionException, InterruptedException {
        return super.getJsonArray(Request.Method.POST, url, params, jsonBody);
    }

    /*****************************************************************
     * JSONObject接口
     ****************************************************************/

    /**
     * 异步以原生GET方式请求数据，无法带有参数
     *
     * @param url      请求url
     * @param callback 请求回来时的回调函数
     */
    public void getJsonObjectAsync(String url, ResponseCallback<JSONObject> callback) {
        super.getJsonObjectAsync(Request.Method.GET, url, null, null, callback);
    }

    /**
     * 异步以GET方式请求数据，支持URL带有参数的请求
     *
     * @param url      请求url
     * @param params   URL上的参数
     * @param callback 请求回来时的回调函数
     */
    public void getJsonObjectAsync(String url, Map<String, String> params, ResponseCallback<JSONObject> callback) {
        super.getJsonObjectAsync(Request.Method.GET, url, params, null, callback);
    }

    /**
     * 以GET方式请求数据，无法带有参数，同步执行并返回结果，阻塞当前线程
     *
     * @param url 请求url
     */
    public JSONObject getJsonObject(String url) throws ExecutionException, InterruptedException {
        return super.getJsonObject(Request.Method.GET, url, null, null);
    }

    /**
     * 以GET方式请求数据，支持URL带有参数的请求，同步执行并返回结果，阻塞当前线程
     *
     * @param url      请求url
     * @param params   URL上的参数
     */
    public JSONObject getJsonObject(String url, Map<String, String> params) throws ExecutionException, InterruptedException {
        return super.getJsonObject(Request.Method.GET, url, params, null);
    }

    /**
     * 异步以原生Post方式请求数据，无法带有参数
     *
     * @param url      请求url
     * @param callback 请求回来时的回调函数
     */
    public void postJsonObjectAsync(String url, ResponseCallback<JSONObject> callback) {
        super.getJsonObjectAsync(Request.Method.POST, url, null, null, callback);
    }

    /**
     * 异步以Post方式请求数据，无法带有参数（除了URL）
     *
     * @param url          请求url
     * @param jsonParamter post的body内容
     * @param callback     请求回来时的回调函数
     */
    public void postJsonObjectAsync(String url, String jsonParamter, ResponseCallback<JSONObject> callback) {
        // Same rule as postJsonArray: a bare null for the middle argument is ambiguous with the
        // Map overload below, so cast it.
        super.getJsonObjectAsync(Request.Method.POST, url, null, jsonParamter, callback);
    }

    /**
     * 异步以Post方式请求数据，URL带有参数
     *
     * @param url      请求url
     * @param params   URL中的参数
     * @param callback 请求回来时的回调函数
     */
    public void postJsonObjectAsync(String url, Map<String, String> params, ResponseCallback<JSONObject> callback) {
        super.getJsonObjectAsync(Request.Method.POST, url, params, null, callback);
    }

    /**
     * 异步以Post方式请求数据，带有URL和body中的参数。
     *
     * @param url          请求url
     * @param params       URL中的参数
     * @param jsonParamter POST中body的内容
     * @param callback     请求回来时的回调函数
     */
    public void postJsonObjectWithBody(String url, Map<String, String> params, String jsonParamter, ResponseCallback<JSONObject> callback) {
        super.getJsonObjectAsync(Request.Method.POST, url, params, jsonParamter, callback);
    }

    /**
     * 以Post方式请求数据，无法带有参数（除了URL），同步执行并返回结果，阻塞当前线程
     *
     * @param url 请求url
     */
    public JSONObject postJsonObject(String url) throws ExecutionException, InterruptedException {
        return super.getJsonObject(Request.Method.POST, url, null, null);
    }

    /**
     * 以Post方式请求数据，无法带有参数（除了URL），同步执行并返回结果，阻塞当前线程
     *
     * @param url          请求url
     * @param jsonParamter post body内容
     */
    public JSONObject postJsonObject(String url, String jsonParamter) throws ExecutionException, InterruptedException {
        // Also ambiguous with the Map overload below when the second argument is a bare null.
        return super.getJsonObject(Request.Method.POST, url, null, jsonParamter);
    }

    /**
     * 以Post方式请求数据，URL带有参数，同步执行并返回结果，阻塞当前线程
     *
     * @param url      请求url
     * @param params   URL中的参数
     */
    public JSONObject postJsonObject(String url, Map<String, String> params) throws ExecutionException, InterruptedException {
        return super.getJsonObject(Request.Method.POST, url, params, null);
    }

    /**
     * 以Post方式请求数据，带有URL和body中的参数，同步执行并返回结果，阻塞当前线程
     *
     * @param url          请求url
     * @param params       URL中的参数
     * @param jsonParamter POST中body的内容
     */
    public JSONObject postJsonObject(String url, Map<String, String> params, String jsonParamter) throws ExecutionException, InterruptedException {
        return super.getJsonObject(Request.Method.POST, url, params, jsonParamter);
    }


    /*****************************************************************
     * String相关接口
     ****************************************************************/
    /**
     * 异步请求数据，params为空时以GET方式，否则以POST方式提交
     *
     * @param url      请求url
     * @param params   Content Body中的参数
     * @param callback 请求回来时的回调函数
     */
    public void getStringAsync(String url, Map<String, String> params, ResponseCallback<String> callback) {

        // The only helper that picks the method from its input: null params give 0 (GET), while
        // any non-null map, even an empty one, gives 1 (POST). Params go in the fourth slot either
        // way.
        super.postFormAsync(params == null ? Request.Method.GET : Request.Method.POST, url, null, params, callback);
    }

    /**
     * 请求数据，params为空时以GET方式，否则以POST方式提交，同步执行并返回结果，阻塞当前线程
     *
     * @param url    请求url
     * @param params Content Body中的参数
     */
    public String getString(String url, Map<String, String> params) throws ExecutionException, InterruptedException {

        // Same choice as the async form: an empty but non-null map still sends method 1.
        return super.postForm(params == null ? Request.Method.GET : Request.Method.POST, url, null, params);
    }


    /**
     * 异步以原生GET方式请求数据，不能带参数
     *
     * @param url      请求url
     * @param callback 请求回来时的回调函数
     */
    public void getStringAsync(String url, ResponseCallback<String> callback) {
        super.postFormAsync(Request.Method.GET, url, null, null, callback);
    }


    /**
     * 异步以GET方式请求数据，参数会压到Content Body中
     *
     * @param url      请求url
     * @param params   Content Body中的参数
     * @param callback 请求回来时的回调函数
     */
    public void getStringAsyncWithBodyParams(String url, Map<String, String> params, ResponseCallback<String> callback) {
        // Sends params in the same slot as getStringAsync(url, params, callback) but always with
        // method 0, so a non-null map does not turn this into a POST.
        super.postFormAsync(Request.Method.GET, url, null, params, callback);
    }

    /**
     * 异步以GET方式请求数据，带有URL和body中的参数
     *
     * @param url      请求url
     * @param params   URL中的参数
     * @param getParam Content Body中的参数
     * @param callback 请求回来时的回调函数
     */
    public void getStringAsync(String url, Map<String, String> params, Map<String, String> getParam, ResponseCallback<String> callback) {
        super.postFormAsync(Request.Method.GET, url, params, getParam, callback);
    }

    /**
     * 以原生GET方式请求数据，不能带参数
     *
     * @param url 请求url
     */
    public String getString(String url) throws ExecutionException, InterruptedException {
        return super.postForm(Request.Method.GET, url, null, null);
    }

    /**
     * 以GET方式请求数据，参数会压到Content Body中
     *
     * @param url    请求url
     * @param params Content Body中的参数
     */
    public String getStringWithBodyParams(String url, Map<String, String> params) throws ExecutionException, InterruptedException {
        return super.postForm(Request.Method.GET, url, null, params);
    }

    /**
     * 以GET方式请求数据，带有URL和body中的参数
     *
     * @param url      请求url
     * @param params   URL中的参数
     * @param getParam Content Body中的参数
     */
    public String getString(String url, Map<String, String> params, Map<String, String> getParam) throws ExecutionException, InterruptedException {
        return super.postForm(Request.Method.GET, url, params, getParam);
    }


    /**
     * 异步以POST方式提交，并接收Sring数据
     *
     * @param url      请求url
     * @param callback 请求回来时的回调函数
     */
    public void postStringAsync(String url, ResponseCallback<String> callback) {
        super.postFormAsync(Request.Method.POST, url, null, null, callback);
    }

    /**
     * 异步以POST方式提交，body参数压到Content Body中
     *
     * @param url      请求url
     * @param body     Content Body中的参数
     * @param callback 请求回来时的回调函数
     */
    public void postStringAsync(String url, String body, ResponseCallback<String> callback) {
        // A String body goes through getStringAsync rather than postFormAsync, which the Map
        // overloads use. A bare null body is ambiguous with the Map overload below.
        super.getStringAsync(Request.Method.POST, url, null, body, callback);
    }

    /**
     * 异步以POST方式提交，参数压到Content Body中
     *
     * @param url      请求url
     * @param params   Content Body中的参数
     * @param callback 请求回来时的回调函数
     */
    public void postStringAsync(String url, Map<String, String> params, ResponseCallback<String> callback) {
        super.postFormAsync(Request.Method.POST, url, null, params, callback);
    }

    /**
     * 异步以POST方式提交，带有URL和body中的参数
     *
     * @param url      请求url
     * @param params   URL中的参数
     * @param body     Content Body中的参数
     * @param callback 请求回来时的回调函数
     */
    public void postStringWithBody(String url, Map<String, String> params, String body, ResponseCallback<String> callback) {
        super.getStringAsync(Request.Method.POST, url, params, body, callback);
    }

    /**
     * 以POST方式提交，同步执行并返回结果，阻塞当前线程
     *
     * @param url 请求url
     */
    public String postString(String url) throws ExecutionException, InterruptedException {
        return super.postForm(Request.Method.POST, url, null, null);
    }

    /**
     * 以POST方式提交，body参数压到Content Body中，同步执行并返回结果，阻塞当前线程
     *
     * @param url  请求url
     * @param body Content Body中的参数
     */
    public String postString(String url, String body) throws ExecutionException, InterruptedException {
        // String bodies go through getString and Map bodies through postForm. A bare null second
        // argument is ambiguous between the two overloads.
        return super.getString(Request.Method.POST, url, null, body);
    }

    /**
     * 以POST方式提交，参数压到Content Body中，同步执行并返回结果，阻塞当前线程
     *
     * @param url    请求url
     * @param params Content Body中的参数
     */
    public String postString(String url, Map<String, String> params) throws ExecutionException, InterruptedException {
        return super.postForm(Request.Method.POST, url, null, params);
    }

    public String postStringWithRetry(String url, Map<String, String> params, int maxRetries)
            throws ExecutionException, InterruptedException {
        // maxRetries is passed unchanged as the last argument of postFormWithTimeout, which alone
        // decides how it is used.
        return super.postFormWithTimeout(Request.Method.POST, url, null, params, maxRetries);
    }

    /**
     * 以POST方式提交，带有URL和body中的参数，同步执行并返回结果，阻塞当前线程
     *
     * @param url    请求url
     * @param params URL中的参数
     * @param body   Content Body中的参数
     */
    public String postString(String url, Map<String, String> params, String body) throws ExecutionException, InterruptedException {
        // Ambiguous with the Map, Map overload below when the third argument is a bare null; cast
        // it to pick one.
        return super.getString(Request.Method.POST, url, params, body);
    }

    /**
     * 以POST方式提交，带有URL和body中的参数，同步执行并返回结果，阻塞当前线程
     *
     * @param url       请求url
     * @param getParam  URL参数
     * @param postParam Content Body参数
     */
    public String postString(String url, Map<String, String> getParam, Map<String, String> postParam) throws ExecutionException, InterruptedException {
        return super.postForm(Request.Method.POST, url, getParam, postParam);
    }


    /*****************************************************************
     * 文件相关接口
     ****************************************************************/
    /**
     * 异步上传单个文件，不带参数
     *
     * @param url      提交的url
     * @param part     MultipartFile封装的文件
     * @param callback 回调函数
     */
    public MultipartRequest postFileAsync(String url, MultipartFile part, ResponseCallback<String> callback) {
        // The returned request handle comes straight from uploadFileAsync; this overload passes
        // null for the params.
        return super.uploadFileAsync(url, null, part, callback);
    }

    /**
     * 异步上传多个文件，不带参数
     *
     * @param url      提交的url
     * @param parts    MultipartFile封装的文件列表
     * @param callback 回调函数
     */
    public MultipartRequest postFilesAsync(String url, List<MultipartFile> parts, ResponseCallback<String> callback) {
        return super.uploadFilesAsync(url, null, parts, callback);
    }

    /**
     * 异步上传单个文件，带参数
     *
     * @param url      提交的url
     * @param params   URL中参数列表
     * @param part     MultipartFile封装的文件
     * @param callback 回调函数
     */
    public MultipartRequest postFileAsync(String url, Map<String, String> params, MultipartFile part, ResponseCallback<String> callback) {
        return super.uploadFileAsync(url, params, part, callback);
    }

    /**
     * 异步上传多个文件，带参数
     *
     * @param url      提交的url
     * @param params   URL中参数列表
     * @param parts    MultipartFile封装的文件列表
     * @param callback 回调函数
     */
    public MultipartRequest postFilesAsync(String url, Map<String, String> params, List<MultipartFile> parts, ResponseCallback<String> callback) {
        return super.uploadFilesAsync(url, params, parts, callback);
    }

    /**
     * 异步下载单个文件，不带参数
     *
     * @param url      下载的url
     * @param handle   文件对象
     * @param callback 回调函数
     */
    public FileDownloadRequest downloadFileAsync(String url, File handle, FileDownloadCallback callback) {
        // Differs from uploadFileAsync only in passing false instead of true as the first argument
        // to enqueueDownload.
        return super.enqueueDownload(false, url, handle, callback);
    }


    /**
     * 同步上传单个文件，不带参数
     *
     * @param url  提交的url
     * @param part MultipartFile封装的文件
     */
    public String postFile(String url, MultipartFile part) throws ExecutionException, InterruptedException {
        return super.uploadFileSync(url, null, part);
    }

    /**
     * 异步上传单个文件，不带参数
     *
     * @param url      上传的url
     * @param handle   文件对象
     * @param callback 回调函数
     */
    public FileDownloadRequest uploadFileAsync(String url, File handle, FileDownloadCallback callback) {
        // Goes through enqueueDownload like downloadFileAsync, but with true as the first
        // argument. The return and callback types are the download ones.
        return super.enqueueDownload(true, url, handle, callback);
    }

    /**
     * 同步上传多个文件，不带参数
     *
     * @param url   提交的url
     * @param parts MultipartFile封装的文件列表
     */
    public String postFiles(String url, List<MultipartFile> parts) throws ExecutionException, InterruptedException {
        return super.uploadFilesSync(url, null, parts);
    }

    /**
     * 同步下载单个文件，不带参数
     *
     * @param url    下载的url
     * @param handle 文件对象
     */
    public File downloadFile(String url, File handle) throws ExecutionException, InterruptedException {
        // Delegates with a null listener, so an override of the three-argument form also changes
        // this one.
        return downloadFile(url, handle, null);
    }

    /**
     * 同步上传单个文件，带参数
     *
     * @param url    提交的url
     * @param params URL中参数列表
     * @param part   MultipartFile封装的文件
     */
    public String postFile(String url, Map<String, String> params, MultipartFile part) throws ExecutionException, InterruptedException {
        return super.uploadFileSync(url, params, part);
    }

    /**
     * 同步下载单个文件，不带参数
     *
     * @param url         下载的url
     * @param handle      文件对象
     * @param listener 回调函数
     */
    public File downloadFile(String url, File handle, ProgressListener listener) throws ExecutionException, InterruptedException {
        return super.downloadFileSync(false, url, handle, listener);
    }

    /**
     * 同步上传多个文件，带参数
     *
     * @param url    提交的url
     * @param params URL中参数列表
     * @param parts  MultipartFile封装的文件列表
     */
    public String postFiles(String url, Map<String, String> params, List<MultipartFile> parts) throws ExecutionException, InterruptedException {
        return super.uploadFilesSync(url, params, parts);
    }

    /**
     * 同步上传单个文件，不带参数
     *
     * @param url         上传的url
     * @param handle      文件对象
     * @param listener 回调函数
     */
    public File uploadFile(String url, File handle, ProgressListener listener) throws ExecutionException, InterruptedException {
        // Same call as the three-argument downloadFile, except that the first argument to
        // downloadFileSync is true.
        return super.downloadFileSync(true, url, handle, listener);
    }

    /**
     * 异步以原生GET方式请求JSONArray数据，无法带有参数
     *
     * @param url      请求url
     * @param callback 请求回来时的回调函数
     */
    public void getJsonArrayAsync(String url, ResponseCallback<JSONArray> callback) {
        // Equivalent to getJsonArrayAsync(url, null, callback); both send method 0 with no params
        // and no body.
        super.getJsonArrayAsync(Request.Method.GET, url, null, null, callback);
    }

}
