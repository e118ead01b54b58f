/*
 * Watches browser bookmark changes, checks each new URL against a whitelist and a local threat
 * database, and warns the user when a URL is flagged. init creates the bookmark monitor and DAO,
 * subscribes to the enable and disable events, and starts protection if the setting is on.
 * startProtection loads the whitelist and the installed browser packages on a background task and
 * only then sets the started flag that checkUrls requires. Flagged URLs reach the handler as
 * message 1, which counts the block, deletes the bookmark, kills the browser and shows a dialog.
 * onStartCommand handles the reload action, whitelisting a URL and reopening it in its browser.
 */
package com.jalnerel.mobilecare.security.websecurity;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.Toast;

import app.config2.AppConfig;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LogHelper;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ProcessKillLog;
import com.jalnerel.mobilecare.framework.util.ReflectUtil;
import com.jalnerel.mobilecare.security.main.SecurityConfigDao;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网址安全扫描模块
 */
public class BrowserProtectService extends ServiceComponent {

    private static final String LOG_PREFIX = "BMS-->";

    public static final String ACTION_DB_UPDATE = "db_update";
    public static final String ACTION_URL_RELOAD = "url_reload";

    /**
     * Carries a flagged URL and its browser type from checkUrls to the handler as the object of
     * message 1.
     */
    class PendingThreat {
        public String url;
        public String browserType;
    }

    private Context context;
    /**
     * Vector synchronizes each call, as it is filled from a background task while checks read it
     * and reload commands add to it.
     */
    private final Vector<String> whiteList = new Vector<String>();
    // 保存用户已经安装的浏览器应用的包名
    private final ArrayList<String> installedPackages = new ArrayList<String>();
    private ThreatUrlDao threatDao;

    private BrowserBookmarkMonitor browserData;

    /**
     * Set true only at the end of the background start task and false in stopProtection; checkUrls
     * drops all URLs while it is false.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private BrowserBookmarkMonitor.BookmarkListener browserListener = new BrowserBookmarkMonitor.BookmarkListener() {
        @Override
        public void onNewBookmarks(ArrayList<BrowserBookmarkMonitor.BookmarkInfo> bookmarks,String browserType) {

            LogUtils.logDebug(LOG_PREFIX+"--amc browser protect onChange.");
            // The setting is read again on every callback, so turning protection off suppresses
            // checks even before the monitor is stopped.
            if (!SecurityConfigDao.getInstance().isBrowserProtectEnabled()) {
                return;
            }

            if (bookmarks != null && !bookmarks.isEmpty()) {
                // Only the bookmark URLs are passed on; other bookmark fields are dropped.
                String[] arrUrls = new String[bookmarks.size()];
                for (int i = 0; i < arrUrls.length; i++) {
                    arrUrls[i] = bookmarks.get(i).bookmarkUrl;
                }

                checkUrls(arrUrls, browserType);
            }
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 carries a PendingThreat from checkUrls; message 2 carries a browser
            // package name from onMessage.
            switch (msg.what) {
                case 1:
                    // 拦截网址
                    if(msg.obj == null){
                        return false;
                    }
                    final PendingThreat pt = (PendingThreat) msg.obj;

                    /** 上报记录 **/
                    InstallTracker.recordInstallResult(37, "threat_url_dialog");

                    SecurityConfigDao securityDao = SecurityConfigDao.getInstance();
                    // A read-then-write increment of the persisted blocked-URL counter.
                    securityDao.setMaliciousUrlProtectNumber(securityDao.getMaliciousUrlProtectNumber()+1);
                    /** 日志 拦截不良网址的次数 **/
                    LogHelper.saveErrorLog(translate("log_malicious_url"), pt.url);
                    // 删除书签记录并结束浏览器进程
                    reloadBrowser(pt.browserType, pt.url);

                    final MessageDialog dialog = new MessageDialog(context);
                    dialog.showAlternateContainer();
                    dialog.applyThemeColor();
                    dialog.setTitleText(translate("malicious_site"));
                    dialog.setMessageText(translate("text_blockweb_desc"));
                    dialog.setPositiveButton(translate("block"), new
                            MessageDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(Button button) {
                            // Both buttons first move this app's task to the back; Block then
                            // hands startUrlReload a null URL, while Ignore hands it the flagged
                            // URL.
                            moveAppToBack();
                            BrowserBookmarkMonitor.startUrlReload(context, null, pt.browserType);
                        }
                    });

                    dialog.setNegativeButton(translate("ignore"), new MessageDialog
                            .OnButtonClickListener() {
                        @Override
                        public void onButtonClick(Button button) {
                            moveAppToBack();
                            BrowserBookmarkMonitor.startUrlReload(context, pt.url, pt.browserType);
                        }
                    });
                    dialog.show();
                    LogUtils.logInfo("open MaliciousUrlWarningActivity");

                    break;

                case 2:
                    String pkg = (String) msg.obj;
                    // A null or empty package name shows no toast.
                    if (pkg != null && pkg.length() > 0) {
                        Toast.makeText(context, translate("browser_start_notification"),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void init(MobileCareService service) {
        context = service;

        browserData = new BrowserBookmarkMonitor(context);
        threatDao = ThreatUrlDao.getInstance();

        // Only these two events stay subscribed for the component's lifetime; install, remove and
        // app-start events are added by startProtection and dropped by stopProtection.
        subscribe("com.jalnerel.mobilecare.event.Browser_Protect_enabled");
        subscribe("com.jalnerel.mobilecare.event.Browser_Protect_disabled");

        if(SecurityConfigDao.getInstance().isBrowserProtectEnabled()){
            startProtection();
        }
    }

    @Override
    public void destroy() {
        unsubscribe("com.jalnerel.mobilecare.event.Browser_Protect_enabled");
        unsubscribe("com.jalnerel.mobilecare.event.Browser_Protect_disabled");
        stopProtection();
    }

    @Override
    public boolean onMessage(Intent intent) {
        final String event = intent.getAction();

        // Enable and disable are handled whatever the current setting, since they are what starts
        // and stops protection.
        if("com.jalnerel.mobilecare.event.Browser_Protect_enabled".equals(event)){
            startProtection();
            return true;
        } else if("com.jalnerel.mobilecare.event.Browser_Protect_disabled".equals(event)){
            stopProtection();
            return true;
        }

        // The remaining events are ignored while the setting is off.
        if(SecurityConfigDao.getInstance().isBrowserProtectEnabled()) {
            if ("com.jalnerel.mobilecare.event.app_install".equals(event)) {
                final String packageName = intent.getStringExtra("param1");
                // The whitelist lookup runs on a background task, and the package is added to
                // installedPackages from that task.
                BackgroundTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (BrowserBookmarkMonitor.isInWhitelist(context, packageName)) {
                            installedPackages.add(packageName);
                        }
                    }
                });
            } else if ("com.jalnerel.mobilecare.event.app_remove".equals(event)) {
                String packageName = intent.getStringExtra("param1");
                if (installedPackages.contains(packageName)) {
                    installedPackages.remove(packageName);
                }
            } else if ("com.jalnerel.mobilecare.event.action_app_start".equals(event)) {
                String packageName = intent.getStringExtra("param1");
                if (installedPackages.contains(packageName)) {
                    // Only packages recorded at start or on install produce the toast, posted
                    // through the handler as message 2.
                    handler.obtainMessage(2, packageName).sendToTarget();
                }
            }
        }

        // Returns true for every event, including those it does not act on.
        return true;
    }

    @Override
    public void onStartCommand(Intent intent, int startId, int errno) {
        if (intent == null) {
            return;
        }

        // param1 selects the action; param2 and param3 carry the URL and browser type for a
        // reload.
        final String action = intent.getStringExtra("param1");
        if (ACTION_URL_RELOAD.equals(action)) {
            // 将网址加入白名单并在对应浏览器中重新打开
            String url = intent.getStringExtra("param2");
            String type = intent.getStringExtra("param3");

            // Each URL is added once to both the in-memory list that checkUrlThreat reads and the
            // monitor's stored whitelist.
            if (!whiteList.contains(url)) {
                whiteList.add(url);
                BrowserBookmarkMonitor.addToWhitelist(url);
            }

            // Other browser types are whitelisted but not reopened.
            if ("systemBrowser".equals(type)) {
                BrowserBookmarkMonitor.openInSystemBrowser(context, url);
            } else if ("chromeBrowser".equals(type)) {
                BrowserBookmarkMonitor.openInChrome(context, url);
            }
        }
    }

    /**
     * Returns 0 for a URL not judged a threat, otherwise the stored threat code. Steps: empty
     * input or about:blank returns 0 without counting, then the protect counter is bumped, then
     * whitelist entries are compared by host, then the local cache is consulted. A cached nonzero
     * threat returns at once. A cached zero entry returns 0 unless it is older than getExpireDays,
     * in which case it is removed before continuing.
     */
    private int checkUrlThreat(String url) {

        LogUtils.logDebug(LOG_PREFIX+"--amc check url:" + url);

        if (url == null || url.length() == 0 || "about:blank".equals(url)) {
            return 0;
        }

        String curUrl = url;
        int threat = 0;

        BrowserProtectConfig config = BrowserProtectConfig.getInstance();
        // Counts every non-empty URL checked, including ones the whitelist then lets through.
        int protectNum = config.getProtectCount();
        protectNum++;
        config.setProtectCount(protectNum);

        // check in white list
        for (String wurl : whiteList) {
            if (isSameUrl(wurl, curUrl)) {
                logMessage(LOG_PREFIX + "This url in white list. " + curUrl);
                return threat;
            }
        }

        // check in local db

        UrlInfo storedUrl = threatDao.findUrl(curUrl);
        boolean doOnlineCheck = false;
        if (storedUrl != null) {
            if (storedUrl.threat != 0) {
                threat = storedUrl.threat;
                doOnlineCheck= false;
            } else {

                // elapsed days since the url was cached
                long elapsed = DateHelper.elapsedUnits(storedUrl.time, DateUtils.DAY_IN_MILLIS);
                int expire = BrowserProtectConfig.getInstance().getExpireDays();
                // local cache
                if (elapsed > expire) {
                    // removeUrl hashes the URL the same way findUrl does, so this deletes the row
                    // just found.
                    threatDao.removeUrl(curUrl);
                    doOnlineCheck= true;
                    logMessage(LOG_PREFIX + "local cache url expired, url=" + curUrl + ", threat=" + threat);
                } else {
                    doOnlineCheck= false;
                }
            }

            if (!doOnlineCheck) {
                logMessage(LOG_PREFIX + "check from local db, url=" + curUrl + ", threat=" + threat);
                return threat;
            }
        }

        // check in DB only?
        if (BrowserProtectConfig.getInstance().isCheckFromLocal()) {
            logMessage(LOG_PREFIX + "only check from local db, url=" + curUrl + ", default threat=" + threat);
            return threat;
        }

        logMessage(LOG_PREFIX + "start check from online, url=" + curUrl);

        return threat;
    }

    private void checkUrls(String[] arrUrl,String browserType) {
        if (arrUrl == null || arrUrl.length <= 0) {
            return;
        }

        // URLs arriving before the start task finishes, or after a stop, are dropped without being
        // checked.
        if (!started.get())
            return;

        // Batches from different callbacks run one at a time on this instance's lock, the same
        // lock startProtection holds.
        synchronized (this) {
            for (String url : arrUrl) {
                int checkThreat = checkUrlThreat(url);
                LogUtils.logDebug(LOG_PREFIX + "--amc browser checkUrl url status: " + checkThreat);
                if (checkThreat != 0) {
                    PendingThreat pt = new PendingThreat();
                    pt.url = url;
                    pt.browserType = browserType;
                    // Each flagged URL in a batch posts its own message, so one batch can open
                    // several dialogs.
                    handler.obtainMessage(1, pt).sendToTarget();

                    // 记录类型四日志
                    WeeklyReportManager.getInstance(context).recordAntiPhishing();

                }
            }
        }
    }

    private void logMessage(String msg) {
        LogUtils.logInfo(msg);
        // The extra file log is written only when AppConfig.isTest() is true.
        if (AppConfig.isTest()) {
            LogUtils.appendLog(msg, LogUtils.getLogFile("threaturl.log", false));
        }
    }

    private boolean isSameUrl(String url1, String url2) {
        if (TextUtils.isEmpty(url1) && TextUtils.isEmpty(url2)) {
            return true;
        }

        if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)) {
            return false;
        }

        if (url1.equals(url2)) {
            return true;
        }

        String host1 = extractHost(url1);
        String host2 = extractHost(url2);

        return TextUtils.equals(host1, host2);
    }

    /**
     * 提取网址中的主机部分
     *
     * @param url
     * @return
     */
    private String extractHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String ret = url.toLowerCase();
        if (ret.startsWith("http://")) {
            ret = ret.replace("http://", "");
        } else if (ret.startsWith("https://")) {
            ret = ret.replace("https://", "");
        } else if (ret.startsWith("ftp://")) {
            ret = ret.replace("ftp://", "");
        } else if (ret.indexOf("//") != -1) {
            ret = ret.substring(ret.indexOf("//"));
            ret = ret.replace("//", "");
        }
        int firstIndex = ret.indexOf("/");
        if (firstIndex > 0) {
            ret = ret.substring(0, firstIndex);
        }

        return ret;
    }

    /**
     * 归还桌面
     */
    private void moveAppToBack() {
        // Looks for the task whose top activity belongs to this app; if none is found, it falls
        // back to the pid of a process listing this package. The chosen id goes to moveTaskToBack
        // through reflection on framework classes, and any failure there is only printed.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        int taskId = -1;
        if (taskList != null && !taskList.isEmpty()) {
            for (ActivityManager.RunningTaskInfo task : taskList) {
                if (TextUtils.equals(task.topActivity.getPackageName(), context.getPackageName())) {
                    taskId = task.id;
                    break;
                }
            }
        }

        // load task fail
        if (taskId == -1) {
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            if (procList != null && !procList.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo proc : procList) {
                    if (proc.pkgList != null && proc.pkgList.length > 0) {
                        for (String pkg : proc.pkgList) {
                            if (TextUtils.equals(pkg, context.getPackageName())) {
                                taskId = proc.pid;
                                break;
                            }
                        }
                        if (taskId != -1) {
                            break;
                        }
                    }
                }
            }
        }

        if (taskId != -1) {
            try {
                // Reflection is needed because ActivityManagerNative and IActivityManager are not
                // in the public SDK.
                Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Method getDefault = ReflectUtil.getPublicMethod(activityManagerNative, "getDefault");
                Object activityManager = getDefault.invoke(activityManagerNative);

                Class<?>[] parameterTypes = new Class<?>[1];
                parameterTypes[0] = Integer.class;
                Object[] parameterTypeValues = new Object[1];
                parameterTypeValues[0] = taskId;
                ReflectUtil.invokePublicMethodByClassName("android.app.IActivityManager", activityManager, "moveTaskToBack",
                        parameterTypes, parameterTypeValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the system and Chrome types are handled: the matching bookmark is deleted from that
     * browser's provider and the browser process is killed. Dolphin and unknown types return
     * without action, and nothing happens when the package lookup gives null.
     */
    private void reloadBrowser(String type, String url) {

        Uri contentUri;
        String pkg = null;

        if ("systemBrowser".equals(type)) {
            contentUri = BrowserBookmarkMonitor.SYSTEM_BOOKMARKS_URI;
            pkg = BrowserBookmarkMonitor.getSystemBrowserPackage(context);
        } else if ("chromeBrowser".equals(type)) {
            contentUri = BrowserBookmarkMonitor.CHROME_BOOKMARKS_URI;
            pkg = BrowserBookmarkMonitor.getChromePackage(context);
        } else if ("dolphinBrowser".equals(type)) {
            return;
        } else {
            LogUtils.logInfo("unknown browser type");
            return;
        }

        if (pkg != null) {
            ContentResolver resolver = context.getContentResolver();

            BrowserBookmarkMonitor.deleteBookmarkByUrl(resolver, contentUri, url);

            ProcessKillLog.killProcess(pkg);

        }
    }

    /**
     * 开始网址保护
     */
    private synchronized void startProtection() {

        // A restart stops first, clearing the whitelist and package list so the reload below does
        // not duplicate entries.
        if (started.get()) {
            stopProtection();
        }

        // 程序安装和卸载的时候，重新检测浏览器列表
        subscribe("com.jalnerel.mobilecare.event.app_install");
        subscribe("com.jalnerel.mobilecare.event.app_remove");
        // 程序打开
        subscribe("com.jalnerel.mobilecare.event.action_app_start");

        // The listener is attached inside the task, and started becomes true only after both lists
        // are loaded.
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                browserData.setListener(browserListener);

                // 获取白名单
                List<String> list = BrowserBookmarkMonitor.readWhitelist();
                // addAll appends to the list, so entries are not duplicated only because a running
                // service is stopped and cleared first.
                whiteList.addAll(list);

                // 检测已安装的浏览器应用集合
                ArrayList<BrowserBookmarkMonitor.BrowserInfo> browserList = BrowserBookmarkMonitor.getBrowserList(context);
                if (browserList != null && !browserList.isEmpty()) {
                    for (BrowserBookmarkMonitor.BrowserInfo bi : browserList) {
                        if (bi != null) {
                            installedPackages.add(bi.packageName);
                        }
                    }
                }

                started.set(true);
                LogUtils.logDebug(LOG_PREFIX+"--amc browser protect started.");
            }
        });
    }

    /**
     * 暂停网址保护
     */
    private void stopProtection() {
        try {
            // Returns at once when protection is not marked as started.
            if (!started.get()) {
                return;
            }

            unsubscribe("com.jalnerel.mobilecare.event.app_install");
            unsubscribe("com.jalnerel.mobilecare.event.app_remove");
            unsubscribe("com.jalnerel.mobilecare.event.action_app_start");

            // Detaches the monitor's observers, so no further bookmark callbacks reach checkUrls.
            browserData.unregisterObservers();

            whiteList.clear();
            installedPackages.clear();

            // Cleared last, after the subscriptions and lists are gone; any exception above is
            // only printed and leaves started true.
            started.set(false);
            LogUtils.logDebug(LOG_PREFIX + "--amc browser protect stoped.");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
