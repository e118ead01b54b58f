/*
 * Checks the connected Wi-Fi network, at most once a day per BSSID, for an unsecured password and
 * for a gateway MAC shared by another ARP row, then warns the user. checkWifiSecurity filters by
 * stored state through the dao, stores the visit, and runs two WifiCheckTask instances on a
 * two-thread pool. Each task posts its Boolean result to the handler, which stores it and, on the
 * second result, calls reportCheckResult. That method records the finding and shows either a
 * pop-up activity or a MessageDialog whose buttons and cancel write trust or a 72-hour lock back
 * through the dao. setContext must run before checkWifiSecurity, since both the context and the
 * dao come from it.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.security.paymentsecurity.model.WifiSecurityMode;
import com.jalnerel.mobilecare.security.paymentsecurity.ui.WifiSecurityPopActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;
import wifi.WifiSecurityDao;
import device.control.DeviceSettings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class WifiSecurityHelper {

    /**
     * Lazily created by getInstance; instanceLock guards only its creation.
     */
    private static WifiSecurityHelper instance;
    private static final Object instanceLock = new Object();

    /**
     * Built once by setContext; checkWifiSecurity and the dialog listeners read and write
     * WifiSecurityMode rows through it.
     */
    private WifiSecurityDao dao;
    private Context context;

    private WifiManager wifiManager;
    private DeviceSettings checker;
    private MessageDialog tipDialog;

    /**
     * Stored row for the current BSSID, or null when none was found; the dialog's trust and cancel
     * listeners look it up again when it is null.
     */
    private WifiSecurityMode currentMode;
    private String bssid;
    private String ssid = "";

    /**
     * Written only on the handler's thread from task results and read by reportCheckResult;
     * checkWifiSecurity resets these three before starting the tasks.
     */
    private boolean weakPassword;
    private boolean attacked;
    private int checkCount;

    private ExecutorService executor;

    /**
     * MSG_PWD_CHECK and MSG_MIT_CHECK serve both as WifiCheckTask types and as the message codes
     * their results arrive with.
     */
    private final int MSG_TIMEOUT = 3;
    private final int MSG_PWD_CHECK = 0;
    private final int MSG_MIT_CHECK = 1;

    private String tag = "WifiSecurityHelper";

    /**
     * Built with the Looper of the thread that first calls getInstance, so results from the pool
     * threads are handled one at a time on that thread rather than concurrently.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // MSG_TIMEOUT carries no result and changes no state here; every other code is
            // expected to carry a Boolean in obj.
            switch (msg.what) {
                case MSG_TIMEOUT:
                    break;
                default:
                    boolean result = (boolean) msg.obj;
                    switch (msg.what) {
                        case MSG_PWD_CHECK:
                            LogUtils.logInfoTagged(tag, "wifi pwd check completed");
                            weakPassword = result;
                            break;
                        case MSG_MIT_CHECK:
                            LogUtils.logInfoTagged(tag, "wifi MIT check completed");
                            attacked = result;
                            break;
                        default:
                            break;
                    }
                    // checkCount counts earlier results: the first result finds 0 and raises it to
                    // 1, and the second finds 1 and triggers the report, so reporting waits for
                    // both tasks in either order.
                    if (checkCount >= 1) {
                        LogUtils.logInfoTagged(tag, "wifi all check completed");
                        // shutdown was already called after submitting; shutdownNow here also
                        // interrupts anything still running once both results are in.
                        executor.shutdownNow();
                        reportCheckResult();
                    } else {
                        checkCount++;
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * One parsed /proc/net/arp row, holding the IP address column and the hardware address column.
     */
    private class ArpEntry {
        private String ip;
        private String mac;
    }

    /**
     * Runs one check on a pool thread; checkType picks both the check and the message code.
     */
    class WifiCheckTask implements Callable<Boolean> {
        private int checkType;

        WifiCheckTask(int checkType) {
            this.checkType = checkType;
        }

        @Override
        public Boolean call() throws Exception {
            return runCheck();
        }

        private boolean runCheck() {
            boolean result = false;
            // Message.obtain(handler) sets the target so sendToTarget delivers to the handler; the
            // result is also returned to the FutureTask, but the handler receives it only through
            // this message.
            Message response = Message.obtain(handler);
            switch (this.checkType) {
                case MSG_PWD_CHECK:
                    result = checkPasswordSafe();
                    response.obj = result;
                    response.what = MSG_PWD_CHECK;
                    break;
                case MSG_MIT_CHECK:
                    result = detectArpSpoofing();
                    response.obj = result;
                    response.what = MSG_MIT_CHECK;
                    break;
                default:
                    break;
            }
            LogUtils.logInfoTagged(tag, "send message");
            response.sendToTarget();
            return result;
        }
    }

    private boolean detectArpSpoofing() {
        LogUtils.logInfoTagged(tag, "wifi MIT start check....");

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) return false;

        ArrayList<ArpEntry> arpEntries = readArpEntries();
        boolean areSame = false;

        /*IP*/
        String gatewayIp = NetworkUtil.intToIp(dhcpInfo.gateway);
        String dhcpServerIp = NetworkUtil.intToIp(dhcpInfo.serverAddress);
        int size = arpEntries.size();
        // An empty list from readArpEntries, or a single row, falls through to false.
        if (size > 1) {
            /*find Gateway ip map mac*/
            if (!"".equals(gatewayIp) && !"".equals(dhcpServerIp)) {
                String gatewayMac = "";
                for (ArpEntry entry : arpEntries) {
                    if (gatewayIp.equals(entry.ip)) {
                        // Set when an ARP row for the gateway IP has a mac different from dhcpServerIp.
                        // The last such row wins.
                        areSame = !dhcpServerIp.equals(entry.mac);
                        gatewayMac = entry.mac;
                        LogUtils.logDebugTagged(tag, "ip1: "+gatewayIp+", mac1: "+dhcpServerIp+"\n"+"ip2: "+entry.ip+",mac2: "+entry.mac);
                    }
                }
                if (areSame) {
                    // Each row with a different IP sets areSame, and the loop stops at the first
                    // of those rows sharing gatewayMac.
                    for (ArpEntry entry : arpEntries) {
                        if (!gatewayIp.equals(entry.ip)) {
                            areSame = gatewayMac.equals(entry.mac);
                            if (areSame) break;
                        }
                    }
                }
                LogUtils.logInfoTagged(tag, "wifi MIT: "+areSame);
                return areSame;
            }
        }
        return false;
    }

    /**
     * Returns true when DeviceSettings reports the current network as not secured, which the
     * handler stores as weakPassword.
     */
    private boolean checkPasswordSafe(){
        LogUtils.logInfoTagged(tag, "wifi pwd start check....");
        boolean pwdSecured = checker.isCurrentNetworkSecured();
        LogUtils.logInfoTagged(tag, "wifi pwd: "+pwdSecured);
        return !pwdSecured;
    }

    /**
     * The unlocked test skips the lock once the instance exists, and the locked test stops two
     * racing callers from each building one.
     */
    public static WifiSecurityHelper getInstance(){
        if(instance == null){
            synchronized (instanceLock){
                if(instance == null){
                    instance = new WifiSecurityHelper();
                    return instance;
                }
            }
        }
        return instance;
    }

    @SuppressLint("WifiManagerPotentialLeak")
    private WifiSecurityHelper() {
        // checker is created here so checkPasswordSafe can use it; the block button recreates it
        // only if it is null.
        if (checker==null) {
            checker = new DeviceSettings();
        }
    }

    /**
     * The dao is built here, once the context is known.
     */
    public void setContext(Context context){
        // The dao is built only on the first call, so a later call changes the context used for
        // Wi-Fi, reports and dialogs but keeps the dao made with the first context.
        this.context = context;
        if (dao==null) {
            dao = new WifiSecurityDao(context);
        }
    }

    /**
     * Posts MSG_TIMEOUT to the handler after 15000 ms, that is 15 seconds.
     */
    private void scheduleTimeout() {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_TIMEOUT);
            }
        };
        handler.postDelayed(timeout, 15000);
    }

    /**
     * Returns without checking when the Wi-Fi service, the connection info, the BSSID or the SSID
     * is null, or when the stripped SSID is "0x".
     */
    public void checkWifiSecurity(boolean check) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;

        //check wifi info
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) return;

        /*BSSID*/
        bssid = wifiInfo.getBSSID();
        LogUtils.logInfoTagged(tag, "bbsid: "+bssid);
        if (bssid == null) return;
        ssid = wifiInfo.getSSID();
        if (ssid == null) return;
        // WifiInfo.getSSID wraps a UTF-8 name in double quotes, so a quoted "Home" becomes Home; a
        // name without quotes at both ends is kept as is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        LogUtils.logInfoTagged(tag, "ssid: "+ssid);
        if (ssid.equals("0x")) return;

        this.currentMode = dao.findByBssid(bssid);
        // A stored BSSID is skipped while trusted, ignored or checked within the last day. An
        // unknown BSSID is checked and stored.
        if (this.currentMode!=null) {
            /*如果加锁时间未过期 不检测*/
            if (currentMode.getLockIgnoreTime()>System.currentTimeMillis()||currentMode.isTrust()) {
                LogUtils.logErrorTagged(tag, "no check wifi mode.isTrust="+currentMode.isTrust());
                return;
            }
            /*一天检测一次*/
            LogUtils.logInfoTagged(tag, "mode: "+this.currentMode.getmWifiBBSID());
            // Example: a check 23 hours ago gives an interval within DAY_IN_MILLIS (86,400,000 ms)
            // and returns, while one 25 hours ago goes on to check.
            long lastCheckTime = currentMode.getmWifiConnectedLastTime();
            long interval = System.currentTimeMillis()-lastCheckTime;
            if (interval<=DateUtils.DAY_IN_MILLIS) {
                LogUtils.logErrorTagged(tag, "check wifi stats within one day");
                return;
            }
        }
        {
            // The visit is stored with the current time before the tasks start, so another call
            // within a day returns early even while these checks run.
            saveWifiMode(bssid, currentMode);

            LogUtils.logInfoTagged(tag, "wifi checking....");
            // Reset before the tasks start, because the handler counts results into checkCount and
            // reportCheckResult reads both flags.
            weakPassword = false;
            attacked = false;
            checkCount = 0;

            // A new two-thread pool per check lets both tasks run at once and replaces the
            // executor the handler later shuts down.
            executor = Executors.newFixedThreadPool(2);
            final WifiCheckTask passwordCheckTask = new WifiCheckTask(MSG_PWD_CHECK);
            final WifiCheckTask mitmCheckTask = new WifiCheckTask(MSG_MIT_CHECK);
            FutureTask<Boolean> passwordTask = new FutureTask<>(passwordCheckTask);
            FutureTask<Boolean> mitmTask = new FutureTask<>(mitmCheckTask);

            executor.submit(passwordTask);
            executor.submit(mitmTask);
            // shutdown lets the two submitted tasks run to the end but makes the pool refuse new
            // ones.
            executor.shutdown();
        }
    }

    /**
     * Splits each line of /proc/net/arp on runs of spaces and takes column 0 as the IP and column
     * 3 as the hardware address. The header row is dropped by its "IP" and "type" words, and lines
     * with fewer than four columns are skipped.
     */
    private ArrayList<ArpEntry> readArpEntries() {
        ArrayList<ArpEntry> arplist = new ArrayList<>();
        BufferedReader reader = null;
        try {
            String line;
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = reader.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted.length >= 4) {
                    String ip = splitted[0];
                    String mac = splitted[3];
                    if (!ip.contains("IP") && !mac.contains("type")) {
                        ArpEntry obj = new ArpEntry();
                        obj.ip = ip;
                        obj.mac = mac;
                        arplist.add(obj);
                    }
                }
            }
        } catch (Exception e) {
            // Any read error empties the list, so callers see either all parsed rows or none.
            arplist.clear();
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return arplist;
    }

    /**
     * mode holds the BSSID. A new object carrying only the BSSID and the current time is inserted
     * when no row was found or the found row has another BSSID; otherwise that new object is
     * passed to updateMode in place of localMode.
     */
    private void saveWifiMode(String mode, WifiSecurityMode localMode) {
        LogUtils.logInfoTagged(tag, "saveMode");
        WifiSecurityMode wifiSecurityMode = new WifiSecurityMode();
        wifiSecurityMode.setmWifiBBSID(mode);
        wifiSecurityMode.setmWifiConnectedLastTime(System.currentTimeMillis());
        if (localMode==null||!mode.equals(localMode.getmWifiBBSID())) {
            LogUtils.logInfoTagged(tag, "wifi mode insert");
            dao.insertMode(wifiSecurityMode);
        } else {
            LogUtils.logInfoTagged(tag, "wifi mode update");
            dao.updateMode(wifiSecurityMode);
        }
    }

    /**
     * An attack takes priority: it shows tip type 1 and skips the weak-password tip type 3 even
     * when both checks found a problem. Each finding is recorded in the weekly report.
     */
    private void reportCheckResult() {
        if (attacked) {
            /*发现攻击时回总上报*/
            WeeklyReportManager.getInstance(context).recordWifiSecurity();
            showSecurityTip(1);
            LogUtils.logDebugTagged(tag, "attack");
        } else if (weakPassword) {
            /*发现密码弱时上报*/
            WeeklyReportManager.getInstance(context).recordWifiSecurity();
            showSecurityTip(3);
            LogUtils.logDebugTagged(tag, "weak pwd");
        } else {
            LogUtils.logDebugTagged(tag, "It`s safe");
        }
    }

    /**
     * Schedules the timeout message, then shows the tip as a WifiSecurityPopActivity on Android
     * 8.0 (API 26) and later, passing bssid, ssid and type as extras, or as a MessageDialog built
     * from the application context on older releases.
     */
    private void showSecurityTip(final int type) {
        LogUtils.logInfoTagged(tag, "show wifi security tip");
        scheduleTimeout();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, WifiSecurityPopActivity.class);
            intent.putExtra("bbsid", bssid);
            intent.putExtra("ssid", ssid);
            intent.putExtra("type", type);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
            // not an activity, such as an application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // A dialog still on screen is dismissed first, so this helper shows at most one tip
            // dialog at a time.
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = new MessageDialog(context.getApplicationContext());
            View messageView = tipDialog.setMessageContent(R.layout.I4);
            TextView titleText = (TextView) messageView.findViewById(R.id.Le);
            TextView msgText = (TextView) messageView.findViewById(R.id.Me);
            tipDialog.showAlternateContainer();
            // 1: attack, 2: disconnected, 3: weak password
            switch (type) {
                case 1:
                    tipDialog.applyThemeColor();
                    msgText.setText(LanguageResourceLoader.getString("wifi_attack"));
                    break;
                case 2:
                    msgText.setText(LanguageResourceLoader.getString("wifi_disconnect"));
                    break;
                case 3:
                    // The SSID is formatted into the wifi_unsecured title string.
                    titleText.setText(String.format(LanguageResourceLoader.getString("wifi_unsecured"), ssid));
                    msgText.setText(LanguageResourceLoader.getString("wifi_unsecured_des"));
                    break;
                default:
                    break;
            }
            tipDialog.setNegativeButton(LanguageResourceLoader.getString("trust"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button button) {
                    //用户点击信任，更新信任表的状态为信任状态
                    if (currentMode==null) {
                        // Falls back to a fresh lookup when currentMode is null; if no row exists,
                        // nothing is saved.
                        currentMode = dao.findByBssid(bssid);
                    }
                    if (currentMode!=null) {
                        // A trusted row makes checkWifiSecurity return early for this BSSID on
                        // every later call.
                        currentMode.setTrust(true);
                        dao.updateMode(currentMode);
                    }
                }
            });
            tipDialog.setPositiveButton(LanguageResourceLoader.getString("block"), new MessageDialog.OnButtonClickListener() {
                @Override
                public void onButtonClick(Button button) {
                    // The click is recorded through InstallTracker, then DeviceSettings opens the
                    // Wi-Fi settings, creating checker first if it is null.
                    InstallTracker.recordInstallResult(18, "wifi_dialog_block");
                    if (checker == null) {
                        checker = new DeviceSettings();
                    }
                    checker.openWifiSettings();
                }
            });
            tipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtils.logInfoTagged(tag, "onCancel");

                    if (currentMode==null) {
                        currentMode = dao.findByBssid(bssid);
                    }
                    if (currentMode!=null) {
                        // Example: cancelling at time t stores t + 259,200,000 ms, so
                        // checkWifiSecurity skips this BSSID until 72 hours later, even after more
                        // than a day has passed.
                        currentMode.setLockIgnoreTime(System.currentTimeMillis()+259200000);//72h
                        dao.updateMode(currentMode);
                    }
                }
            });
            tipDialog.show();
        }
    }
}
