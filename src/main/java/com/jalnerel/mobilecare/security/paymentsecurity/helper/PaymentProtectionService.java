/*
 * Shows a 50 dp overlay strip across the top of the screen when a listed payment app starts. A
 * clip-drawable progress bar fills across it for about a second, and then the lock icon changes
 * according to whether the app's signature matched. onMessage handles app-start events while the
 * payment guard preference is on: it finds the package in PaymentAppCache, runs the Wi-Fi check
 * when enabled, and starts an AppScanTask on a new thread. The task posts MSG_CHECK, runs a native
 * scan, then posts MSG_SHOW. Overlay views are changed only inside the handler callback,
 * coordinated by the active, progressComplete and showPending flags, and MSG_HIDE removes the
 * overlay a second after the icon changes.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.jni.PapScanHelper;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import wifi.ScanSettings;

public class PaymentProtectionService extends ServiceComponent {

    /**
     * Static set of packages whose next start skips the overlay scan once; onMessage removes a
     * package when it uses up its entry.
     */
    private final static Set<String> pendingPackages = new HashSet<>();
    private Context context;

    /**
     * Set true by destroy; once true, the handler callback ignores every message, including ones
     * already queued.
     */
    private boolean foreground;
    private FrameLayout overlayLayout;
    private ImageView iconView;
    private ClipDrawable clipDrawable;
    private WindowManager windowManager;

    /**
     * active means an overlay was added and not yet hidden, progressComplete that the bar reached
     * 100, and showPending that MSG_SHOW arrived. Whichever of MSG_PROGRESS at 100 or MSG_SHOW
     * comes second applies the lock icon.
     */
    private boolean active;
    private boolean locked;
    private boolean progressComplete;
    private boolean showPending;

    /**
     * Holds the string sent with MSG_SHOW, which AppScanTask fills with the app's label.
     */
    private String currentPackage;
    private ImageView lockIcon;

    /**
     * Starts false, so only app-start events are subscribed and the bundle branch in onMessage is
     * not taken.
     */
    private boolean monitorTopChange = false;

    private final int MSG_CHECK = 0;
    private final int MSG_PROGRESS = 1;
    private final int MSG_SHOW = 2;
    private final int MSG_HIDE = 3;

    /**
     * Created without a Looper argument, so it handles messages on the looper of the thread that
     * constructs the service; every overlay change happens on that one thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (foreground) {
                return false;
            }
            switch (msg.what) {
                case MSG_CHECK:
                    // A new check while an overlay is still up cancels its pending progress and
                    // hide messages and removes it, so only one overlay window exists at a time.
                    if (active) {
                        handler.removeMessages(MSG_PROGRESS);
                        handler.removeMessages(MSG_HIDE);
                        active = false;
                        try {
                            windowManager.removeView(overlayLayout);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // msg.obj is the app label; on success the flags reset and the progress bar
                    // starts from 0.
                    if (addWindow((String) msg.obj)) {
                        locked = true;
                        progressComplete = false;
                        showPending = false;
                        currentPackage = null;
                        active = true;

                        handler.obtainMessage(MSG_PROGRESS, 0, 0).sendToTarget();
                    }
                    break;
                case MSG_HIDE:
                    // Drops the view references so the removed overlay can be collected;
                    // buildOverlay creates fresh ones for the next check.
                    active = false;
                    try {
                        windowManager.removeView(overlayLayout);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    iconView = null;
                    clipDrawable = null;
                    lockIcon = null;
                    break;
                case MSG_PROGRESS:
                    // Progress messages left over after the overlay was hidden stop here.
                    if (!active) {
                        break;
                    }
                    // Each step raises progress by 1 every 10 ms, so going from 0 to 100 takes 101
                    // messages, about a second.
                    applyProgressLevel(msg.arg1);
                    LogUtils.logInfo("PaymentProtectionService progressUpdate: " + msg.arg1);
                    if (msg.arg1 < 100) {
                        msg = handler.obtainMessage(MSG_PROGRESS, msg.arg1 + 1, 0);
                        handler.sendMessageDelayed(msg, 10);
                    }
                    else {
                        progressComplete = true;
                        // If the scan result arrived during the animation, it is applied now that
                        // the bar is full.
                        if (showPending) {
                            updateLockIcon(currentPackage, locked);
                        }
                    }
                    break;
                case MSG_SHOW:
                    if (!active) {
                        break;
                    }
                    // arg1 is 1 when the entry was marked signed; the icon is applied at once only
                    // if the bar has already finished, otherwise MSG_PROGRESS applies it at 100.
                    locked = msg.arg1 == 1;
                    showPending = true;
                    if (msg.obj instanceof String) {
                        currentPackage = (String) msg.obj;
                    }
                    if (progressComplete) {
                        updateLockIcon(currentPackage, locked);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Marks a package so its next matching app-start event skips the overlay scan.
     */
    public static void addPendingPackage(String packageName) {
        PaymentProtectionService.pendingPackages.add(packageName);
    }

    private boolean addWindow(String appLabel) {
        LogUtils.logInfo("PaymentProtectionService addWindow");

        if (!buildOverlay(appLabel)) {
            return false;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // TYPE_SYSTEM_ALERT needs the draw-over-other-apps permission; without it addView throws,
        // and the catch returns false, so MSG_CHECK sets no overlay state.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable and not touchable, so the strip takes no input from the app underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A 50 dp strip pinned to the top-left and spanning the full width.
        params.height = DeviceUtils.dpToPx(50.0F);

        try {
            windowManager.addView(overlayLayout, params);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the lock image for the signed or unsigned result, also replacing the bar image in the
     * unsigned case, then schedules the overlay's removal one second later.
     */
    private void updateLockIcon(String appLabel, boolean locked) {
        if (locked) {
            lockIcon.setImageResource(R.mipmap.b5);
        }
        else {
            lockIcon.setImageResource(R.mipmap.a5);
            iconView.setImageResource(R.color.T0);
        }
        Message msg = handler.obtainMessage(MSG_HIDE);
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Builds the overlay views into fields but does not attach them; addWindow does that. The bar
     * works only if the icon's drawable is a ClipDrawable, and otherwise nothing is stored and no
     * overlay is shown.
     */
    private boolean buildOverlay(String appLabel) {
        final Context context = this.context;
        Resources res = context.getResources();
        FrameLayout layout = new FrameLayout(context);

        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setBackgroundColor(res.getColor(R.color.V0));
        icon.setImageResource(R.drawable.c1);
        layout.addView(icon);

        Drawable drawable = icon.getDrawable();
        if (!(drawable instanceof ClipDrawable)) {
            return false;
        }
        ClipDrawable clipDrawable = (ClipDrawable) drawable;
        // Level 0 clips the whole image, so the bar starts empty.
        clipDrawable.setLevel(0);

        ImageView lock = new ImageView(context);
        lock.setScaleType(ImageView.ScaleType.FIT_XY);
        // A 45 dp square at the right edge, vertically centered, 16 dp in from that edge.
        FrameLayout.LayoutParams lockLayoutParams = new FrameLayout.LayoutParams(
                DeviceUtils.dpToPx(45.0F), DeviceUtils.dpToPx(45.0F), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lockLayoutParams.setMargins(0, 0, DeviceUtils.dpToPx(16.0F), 0);
        lock.setLayoutParams(lockLayoutParams);
        lock.setImageResource(R.mipmap.Z4);
        layout.addView(lock);

        this.overlayLayout = layout;
        this.iconView = icon;
        this.clipDrawable = clipDrawable;
        this.lockIcon = lock;
        return true;
    }

    private void applyProgressLevel(int progress) {
        final ClipDrawable drawable = this.clipDrawable;
        if (drawable != null) {
            // ClipDrawable levels run 0 to 10000, so progress 0 to 100 is scaled by 100; progress
            // 50 gives level 5000, half the bar.
            drawable.setLevel(progress * 100);
        }
    }

    /**
     * Runs on its own thread so the blocking native scan stays off the handler's thread, and
     * reaches the overlay only through handler messages.
     */
    class AppScanTask implements Runnable {

        private PaymentAppCache.AppEntry item;

        public AppScanTask(PaymentAppCache.AppEntry item) {
            this.item = item;
        }

        @Override
        public void run() {
            LogUtils.logInfo("PaymentProtectionService run");
            // Posted before the scan so the overlay and its animation start while the scan runs.
            handler.obtainMessage(MSG_CHECK, item.label).sendToTarget();

            try {
                // Any Throwable, including one from a missing native library, is caught, so
                // MSG_SHOW is still sent and the overlay still completes.
                PapScanHelper.scan1(context);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            // arg1 carries the signed flag as 1 or 0 and obj the label; neither depends on the
            // scan outcome.
            handler.obtainMessage(MSG_SHOW, item.signed ? 1 : 0, 0, item.label).sendToTarget();
        }
    }

    public PaymentProtectionService() {
        super();
    }

    @Override
    public void init(MobileCareService context) {
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Reset here so a component initialized again after destroy handles messages once more.
        foreground = false;

        subscribe("com.jalnerel.mobilecare.event.action_app_start");
        if (monitorTopChange) {
            subscribe("com.jalnerel.mobilecare.event.action_app_change_to_top");
        }
        // AppScanTask's native check needs the library, which only the guard screen loaded
        PapScanHelper.loadPaymentProtectionLibrary();
        LogUtils.logInfo("PaymentProtectionService onCreate");
    }

    @Override
    public void destroy() {
        // Stops the handler from reacting to queued or future messages; an overlay already on
        // screen is not removed here.
        foreground = true;

        unsubscribe("com.jalnerel.mobilecare.event.action_app_start");
        if (monitorTopChange) {
            unsubscribe("com.jalnerel.mobilecare.event.action_app_change_to_top");
        }
    }

    @Override
    public boolean onMessage(Intent intent) {
        LogUtils.logInfo("PaymentProtectionService onReceive");
        // getPaymentApps may rebuild the list here on the calling thread if the cache is gone, and
        // returns null when nothing is listed, in which case nothing happens.
        if (PaymentGuardPrefs.getInstance().isPaymentGuardOn()) {
            String packageName = null;
            if (monitorTopChange
                    && "com.jalnerel.mobilecare.event.action_app_change_to_top".equals(intent.getAction())) {
                final Bundle bundle = intent.getBundleExtra("bundle_param");
                // Top-change events carry the package inside a bundle extra, and app-start events
                // carry it as a plain extra.
                packageName = bundle.getString("param1");
            }
            else {
                packageName = intent.getStringExtra("param1");
            }

            ArrayList<PaymentAppCache.AppEntry> appList = PaymentAppCache.getInstance().getPaymentApps();
            if (appList != null) {
                ScanSettings settings = new ScanSettings();
                // A pending package skips the app scan for this one start and is removed from the
                // set, but still gets the Wi-Fi check.
                if (!pendingPackages.contains(packageName)) {
                    for (PaymentAppCache.AppEntry item : appList) {
                        // Only the first entry matching the started package starts a scan.
                        if (item.packageName.equals(packageName)) {
                            if (settings.isEnabled()) {
                                WifiSecurityHelper.getInstance().setContext(context);
                                WifiSecurityHelper.getInstance().checkWifiSecurity(false);
                            }
                            new Thread(new AppScanTask(item)).start();
                            break;
                        }
                    }
                }
                else {
                    pendingPackages.remove(packageName);
                    if (settings.isEnabled()) {
                        WifiSecurityHelper.getInstance().setContext(context);
                        WifiSecurityHelper.getInstance().checkWifiSecurity(false);
                    }
                }
            }
        }
        return false;
    }
}
