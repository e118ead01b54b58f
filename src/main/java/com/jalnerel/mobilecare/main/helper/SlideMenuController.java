/*
 * Builds and drives the side drawer menu: a DrawerLayout panel with a two-button header and an
 * animated expandable list of rows. The constructor finds the views, wires click and drawer
 * listeners, and hands the rows from buildMenuItems to the inner MenuAdapter. The adapter draws
 * three kinds of row: an account header, dividers and plain icon-and-title rows. A row click
 * dispatches on the item's intent, icon resource and action, usually records an InstallTracker
 * event, starts an activity or opens a store page, then closes the drawer. The host calls refresh,
 * updateTexts and refreshRecommendBear (the last also runs on every drawer open) to rebuild the
 * rows, and handleKeyEvent to route keys.
 */
package com.jalnerel.mobilecare.main.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.LicenseCodeDialog;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.account.helper.PurchaseChecker;
import com.jalnerel.mobilecare.account.ui.AccountManagerActivity;
import com.jalnerel.mobilecare.feedback.FeedbackActivity;
import com.jalnerel.mobilecare.framework.customview.AnimatedExpandableListView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleFrameLayout;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleImageView;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleLinearLayout;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleRelativeLayout;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NotificationUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.settings.ui.MobileCarePreferenceActivity;
import com.jalnerel.mobilecare.settings.ui.CallPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.about.AboutActivity;
import com.jalnerel.mobilecare.slidemenu.appmanager.ui.AppManagerActivity;
import com.jalnerel.mobilecare.slidemenu.backup.RestoreContactsActivity;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotifySetActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.NewFeatureTipPreferences;

import app.account.AccountConfig;
import recommend.AdSwitchChecker;

import java.util.ArrayList;

public class SlideMenuController implements View.OnClickListener {
    /**
     * Host activity: supplies the drawer views and resources and starts every menu target.
     */
    private Activity activity;
    private DrawerLayout drawerLayout;
    private AnimatedExpandableListView expandableList;
    /**
     * The drawer child passed to every open, close and isDrawerOpen call, so all of them act on
     * the same panel.
     */
    private View drawerContent;
    private TextView licenseTitle;
    /**
     * Header holding both buttons; hidden while accountManager.isTypeOne() is true, and
     * re-evaluated in refresh.
     */
    private View licenseContainer;
    private TextView getMoreText;
    private MenuAdapter menuAdapter;
    /**
     * Last seen value of AdSwitchChecker.isRecommendBearEnabled(); starts false and only
     * refreshRecommendBear flips it, when the two differ.
     */
    private Boolean recommendBear = false;
    /**
     * Persisted tip flags: getGroupView reads them to highlight titles, and click handlers clear
     * them for the clicked row or action.
     */
    private NewFeatureTipPreferences menuStateDao;
    /**
     * Runs the purchase status check for the first header button; its allowed callback opens the
     * license code dialog.
     */
    private PurchaseChecker accountLoginHelper;
    /**
     * Singleton read on every call, so header visibility and account rows follow the account state
     * at the moment they are built.
     */
    private AccountConfig accountManager = AccountConfig.getInstance();

    public SlideMenuController(Activity activity, ImageView menuBtn) {
        this.activity = activity;
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.n5);
        drawerContent = activity.findViewById(R.id.Fd);
        expandableList = (AnimatedExpandableListView) ViewUtils.findViewAs(drawerContent, R.id.ja);
        licenseContainer = ViewUtils.findViewAs(drawerContent, R.id.tb);
        licenseContainer.setVisibility(accountManager.isTypeOne() ? View.GONE : View.VISIBLE);
        Resources resource = activity.getResources();
        // Both header buttons use this class as their listener; onClick tells them apart by view
        // id.
        RippleFrameLayout licenseLayout = ViewUtils.findViewAs(licenseContainer, R.id.F5);
        licenseLayout.setRippleColor(resource.getColor(R.color.I1));
        licenseLayout.setOnClickListener(this);
        licenseTitle = ViewUtils.findViewAs(licenseLayout, R.id.E5);
        // Texts come from LanguageResourceLoader keys and are copied into the views, so
        // updateTexts must set them again after a language change.
        licenseTitle.setText(resolveString("license_title"));
        RippleFrameLayout btnPurchase = ViewUtils.findViewAs(licenseContainer, R.id.i6);
        btnPurchase.setRippleColor(resource.getColor(R.color.I1));
        btnPurchase.setOnClickListener(this);
        getMoreText = ViewUtils.findViewAs(btnPurchase, R.id.h6);
        getMoreText.setText(resolveString("get_more"));
        menuStateDao = new NewFeatureTipPreferences();

        // The menu button also routes to onClick, where its id falls to the default branch and
        // toggles the drawer.
        menuBtn.setEnabled(true);
        menuBtn.setImageResource(R.mipmap.C6);
        if (menuBtn instanceof RippleImageView) {
            ((RippleImageView) menuBtn).setCircleRipple(true);
        }
        menuBtn.setOnClickListener(this);
        // Only onDrawerOpened reacts. It rechecks the recommendation switch each time it fires.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerClosed(View view) {

            }

            @Override
            public void onDrawerOpened(View view) {
                refreshRecommendBear();
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
        // buildMenuItems runs once here; refresh, updateTexts and refreshRecommendBear later
        // replace the whole list rather than patching rows.
        menuAdapter = new MenuAdapter(activity, buildMenuItems());
        // Removes the list's built-in expand indicator; plain rows also hide their own arrow view.
        expandableList.setGroupIndicator(null);
        expandableList.setAdapter(menuAdapter);
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Rows with no children are handled as leaves and consume the click; rows with
                // children skip to the expand toggle below.
                MenuItem menuItem = menuAdapter.getGroup(groupPosition);
                if (menuItem.children == null || menuItem.children.isEmpty()) {
                    // Rows with an intent start an activity; rows without one are dispatched on
                    // action. Example: the rate row has a null intent and action ACTION_RATE,
                    // which equals ACTION_LINK, so it opens the market page. A divider has
                    // neither, so its click only closes the drawer.
                    if (menuItem.intent != null) {
                        // Rows are recognised by iconRes alone. A row that matches no branch, such
                        // as settings or the account header (iconRes 0), starts its intent without
                        // recording an event.
                        if (menuItem.iconRes == R.mipmap.R6) {
                            // App Manager
                            InstallTracker.recordInstallResult(19, "app_manager");
                        } else if (menuItem.iconRes == R.mipmap.S6) {
                            // Battery Saver
                            InstallTracker.recordInstallResult(22, "battery_saver");
                            menuAdapter.notifyDataSetChanged();
                        } else if (menuItem.iconRes == R.mipmap.T6) {
                            // Call Blocker
                            InstallTracker.recordInstallResult(23, "call_blocker");
                        } else if (menuItem.iconRes == R.mipmap.V6) {
                            // Power Booster
                            InstallTracker.recordInstallResult(7, "booster_to_power_booster");
                        } else if (menuItem.iconRes == R.mipmap.W6) {
                            // Privacy Lock
                            InstallTracker.recordInstallResult(24, "privacy_lock");
                        } else if (menuItem.iconRes == R.mipmap.I6) {
                            // Privacy advisor
                            InstallTracker.recordInstallResult(25, "privacy_advisor");
                        } else if (menuItem.iconRes == R.mipmap.K6) {
                            // Cloud Backup
                            InstallTracker.recordInstallResult(26, "restore");
                        } else if ((menuItem.iconRes) == R.mipmap.Q6) {
                            // Clears the swipe-menu tip before closeDrawer redraws the rows, so
                            // getGroupView drops that row's highlight.
                            menuStateDao.setSwipeMenuTip(false);
                            InstallTracker.recordInstallResult(125, "click_swipe_menu");
                        }

                        // Checked apart from the tracker chain because this row's launch depends
                        // on notification access.
                        if (menuItem.iconRes == R.mipmap.U6) {
                            //notify activity
                            menuStateDao.setNotifyCleanTip(false);
                            // The tip flag is cleared and the event recorded even when access is
                            // missing and the activity does not start.
                            InstallTracker.recordInstallResult(114, "slide_notify_clean_click");
                            if (NotificationUtils.hasNotificationAccess(activity)) {
                                activity.startActivity(menuItem.intent);
                            }
                            else {
                                // Without access the target is not started; the user has to click
                                // the row again after granting access.
                                NotificationUtils.requestNotificationAccess();
                            }
                        }
                        else {
                            activity.startActivity(menuItem.intent);
                        }
                        // Passing 0, 0 turns off the enter and exit animations for rows whose
                        // action equals ACTION_RESERVED (value 1, the same value as
                        // ACTION_ACCOUNT).
                        if (menuItem.action == MenuItem.ACTION_RESERVED) {
                            activity.overridePendingTransition(0, 0);
                        }
                    } else if (menuItem.action == MenuItem.ACTION_LINK) {
                        IntentLauncher.openAppInMarket(activity);

                    } else if (menuItem.action == MenuItem.ACTION_SHARE) {
                        IntentLauncher.openFacebookPage(activity);

                    } else if (menuItem.action == MenuItem.ACTION_DOWNLOAD_CLEANER) {
                        // ACTION_DOWNLOAD_CLEANER shares the value 4 with ACTION_OPEN_ACTIVITY,
                        // but here it is compared against action, not type, so a row typed
                        // ACTION_OPEN_ACTIVITY reaches this branch only if its action is also 4.
                        menuStateDao.setCleanerTip(false);
                        InstallTracker.recordInstallResult(142, "side_cleaner_rec_download");
                        AdSwitchChecker adSwitchChecker = new AdSwitchChecker();
                        // Stores the click time through AdSwitchChecker before leaving for the
                        // store page.
                        adSwitchChecker.setCleanerClickTime(System.currentTimeMillis());
                        IntentLauncher.openMarketForPackage("com.jalnerel.amccleaner.booster&referrer=utm_source%3Damcpopup");
                    }
                    // Every leaf click ends here: the drawer closes and the rows redraw, so any
                    // tip flag cleared above shows as unhighlighted.
                    closeDrawer();
                    return true;
                }

                // Groups with children toggle their expansion
                if (expandableList.isGroupExpanded(groupPosition)) {
                    // Both calls animate through AnimatedExpandableListView; returning true keeps
                    // the list from also running its default, unanimated toggle.
                    expandableList.collapseGroupAnimated(groupPosition);
                } else {
                    expandableList.expandGroupAnimated(groupPosition);
                }
                return true;
            }
        });
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Closes the drawer before launching, whereas group clicks close it after.
                closeDrawer();
                MenuItem menuItem = menuAdapter.getChild(groupPosition, childPosition);
                if(menuItem.intent != null) {
                    // addFlags acts on the stored intent, so every click adds CLEAR_TOP again;
                    // adding it twice leaves the flags unchanged.
                    menuItem.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(menuItem.intent);
                }
                // Returning false leaves the click unconsumed, so the list's own child-click
                // handling still runs.
                return false;
            }
        });

        accountLoginHelper = new PurchaseChecker(activity);
        // onAllowed logs to purchase.log and opens LicenseCodeDialog; onBlocked leaves the screen
        // unchanged.
        accountLoginHelper.setResultCallback(new PurchaseChecker.CheckCallback() {
            @Override
            public void onAllowed() {
                LogUtils.appendLog("SlideMenu LCH show Code Insert Window", LogUtils.getLogFile("purchase.log", false));
                new LicenseCodeDialog(activity).showDialog();
            }

            @Override
            public void onBlocked() {

            }
        });

    }

    private String resolveString(String key) {
        // Looks the key up through LanguageResourceLoader rather than Android string resources.
        return LanguageResourceLoader.getString(key);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerContent);
    }

    @Override
    public void onClick(View v) {
        // Only three views are given this listener: the two header frames and the menu button. Any
        // id other than the two header ids is therefore the menu button.
        switch (v.getId()) {
            case R.id.F5: // btnAccount
                closeDrawer();
                // The drawer closes first; the check's result comes back through the callback set
                // in the constructor, which may show the license code dialog.
                accountLoginHelper.checkPurchaseStatus(activity);
                break;
            case R.id.i6: // btn purchase
                // Records the trial-button event, then hands the purchase flow to the PremiumGate
                // singleton.
                InstallTracker.recordInstallResult(29, "btn_get_trial");
                closeDrawer();
                PremiumGate.getInstance().checkPurchase();
                break;

            default: // menu btn
                // Toggles: an open drawer is closed, a closed one opened.
                if (drawerLayout.isDrawerOpen(drawerContent)) {
                    drawerLayout.closeDrawer(drawerContent);
                } else {
                    drawerLayout.openDrawer(drawerContent);
                }
                break;
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerContent);
        // Redraws the rows on every close, so highlights cleared by a click (for example
        // setSwipeMenuTip(false)) are gone the next time the drawer opens.
        menuAdapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerContent);
    }

    /**
     * Rebuilds the rows because the cloud backup row and the account header depend on login state
     * and backup time; call it after the account changes.
     */
    public void refresh() {
        licenseContainer.setVisibility(accountManager.isTypeOne() ? View.GONE : View.VISIBLE);
        menuAdapter.setMenuItems(buildMenuItems());
        menuAdapter.notifyDataSetChanged();
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Key routing for the host: while the drawer is open, any key passed in closes it and is
     * consumed; otherwise MENU opens it. Example: BACK with the drawer open closes it and returns
     * true; BACK with it closed returns false, so the host handles it.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (isDrawerOpen()) {
            closeDrawer();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openDrawer();
            return true;
        }
        return false;
    }

    /**
     * Row titles are resolved once in buildMenuItems, so the rows must be rebuilt as well as the
     * two header texts.
     */
    public void updateTexts() {
        licenseTitle.setText(resolveString("license_title"));
        getMoreText.setText(resolveString("get_more"));
        menuAdapter.setMenuItems(buildMenuItems());
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * One drawer row. type picks the view that getGroupView builds (ACTION_ACCOUNT for the header,
     * ACTION_DIVIDER, anything else a plain row), and action picks the click path when intent is
     * null. Several constants share values, so their meaning depends on which field they are
     * compared with.
     */
    private static class MenuItem {
        static final int ACTION_ACCOUNT = 1;
        static final int ACTION_NONE = 0;
        static final int ACTION_RESERVED = 1;
        static final int ACTION_LINK = 2;
        static final int ACTION_SHARE = 3;
        static final int ACTION_OPEN_ACTIVITY = 4;
        static final int ACTION_DOWNLOAD_CLEANER = 4;
        static final int ACTION_DIVIDER = 5;
        public static final int ACTION_RATE = ACTION_LINK;
        public static final int ACTION_SETTINGS = ACTION_SHARE;

        public String title;
        /**
         * Drawable id shown on the row, also used by the group click handler to choose a tracker
         * event; 0 leaves the icon slot empty.
         */
        int iconRes;
        /**
         * Null for rows handled by action; when set, the same instance is reused on every click.
         */
        Intent intent;
        int action = ACTION_NONE;
        public int type;

        /**
         * Sub-rows shown when the group expands; null or empty makes the row a leaf.
         */
        ArrayList<MenuItem> children;
    }

    /**
     * Builds the rows in display order: account header at index 0, four feature rows, a cloud
     * backup row only when isCloudBackupAvailable() is true, a divider, then rate, settings,
     * feedback and about, giving 10 or 11 rows. The header must stay at index 0 because its
     * container replays a click on position 0.
     */
    private ArrayList<MenuItem> buildMenuItems() {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        Activity context = activity;
        MenuItem user = new MenuItem();
        user.intent = new Intent(context, AccountManagerActivity.class);
        // setFlags replaces all flags while later rows use addFlags; on a fresh Intent both leave
        // CLEAR_TOP as the only flag.
        user.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The header row sets no title or icon; its view comes from buildAccountView.
        user.type = MenuItem.ACTION_ACCOUNT;
        menuItems.add(user);

        MenuItem app = new MenuItem();
        app.title = resolveString("app_manager");
        app.iconRes =  R.mipmap.R6;
        app.intent = new Intent(context, AppManagerActivity.class);
        app.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(app);

        MenuItem privacy = new MenuItem();
        privacy.title = resolveString("privacy");
        privacy.iconRes = R.mipmap.W6;
        privacy.intent = new Intent(context, PrivacyLockerActivity.class);
        privacy.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        privacy.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(privacy);

        MenuItem notifyClean = new MenuItem();
        notifyClean.title = resolveString("notify_clean_title");
        notifyClean.iconRes =  R.mipmap.U6;
        notifyClean.intent = new Intent(context, NotifySetActivity.class);
        notifyClean.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyClean.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(notifyClean);

        MenuItem caller = new MenuItem();
        caller.title = resolveString("slide_menu_caller_title");
        caller.iconRes = R.mipmap.T6;
        caller.intent = new Intent(context, CallPreferenceActivity.class);
        caller.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        caller.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(caller);

        // Inserted before the divider, so when present it moves every later row down one position.
        if(isCloudBackupAvailable()) {
            MenuItem backup = new MenuItem();
            backup.title = resolveString("cloud_backup");
            backup.iconRes =  R.mipmap.K6;
            backup.intent = new Intent(context, RestoreContactsActivity.class);
            backup.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backup.type = MenuItem.ACTION_OPEN_ACTIVITY;
            menuItems.add(backup);
        }

        MenuItem divider = new MenuItem();
        divider.type = MenuItem.ACTION_DIVIDER;
        menuItems.add(divider);

        MenuItem rate = new MenuItem();
        rate.title = resolveString("menu_rate_us");
        rate.iconRes =R.mipmap.J6;
        rate.intent = null;
        // With no intent, the click handler falls through to the action check; ACTION_RATE equals
        // ACTION_LINK, so a click opens the market page.
        rate.action = MenuItem.ACTION_RATE;
        rate.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(rate);
        MenuItem settings = new MenuItem();
        settings.title = resolveString("menu_settings");
        settings.iconRes = R.mipmap.X6;
        settings.intent = new Intent(context, MobileCarePreferenceActivity.class);
        // Carries NEW_TASK as well as CLEAR_TOP, while the other rows carry CLEAR_TOP only.
        settings.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settings.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        settings.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(settings);
        MenuItem feedback = new MenuItem();
        feedback.title = resolveString("seeting_feedback");
        feedback.iconRes = R.mipmap.H6;
        feedback.intent = new Intent(context, FeedbackActivity.class);
        feedback.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        feedback.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(feedback);
        MenuItem about = new MenuItem();
        about.title = resolveString("setting_other_about");
        about.iconRes =  R.mipmap.G6;
        about.intent = new Intent(context, AboutActivity.class);
        about.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        about.type = MenuItem.ACTION_OPEN_ACTIVITY;
        menuItems.add(about);
        return menuItems;
    }

    /**
     * Gives true only when logged in with a backup time above 0, and never when both the channel
     * check and the region check report restricted. Example: logged in with backup time 0 gives
     * false; logged out gives false whatever the backup time.
     */
    private boolean isCloudBackupAvailable() {
        if(DeviceUtils.isRestrictedChannel() && DeviceUtils.isRestrictedRegion()) {
            return false;
        }
        if(accountManager.isLoggedIn())
        {
            AccountConfig accountManager = AccountConfig.getInstance();
            return accountManager.getBackupTime() > 0;
        }
        return false;
    }

    /**
     * Runs on every drawer open and rebuilds the rows only when the switch differs from the cached
     * recommendBear. Example: cached false and switch true flips the cache to true and rebuilds;
     * the next open with the switch still true does nothing.
     */
    public void refreshRecommendBear() {
        AdSwitchChecker adSwitchChecker = new AdSwitchChecker();
        if(adSwitchChecker.isRecommendBearEnabled() != recommendBear.booleanValue())
        {
            LogUtils.logError("simplemon -> onRecommendBearChange");
            // Flips rather than assigns; the check above ensures the flip yields the switch's
            // current value.
            recommendBear = !recommendBear;
            menuAdapter.setMenuItems(buildMenuItems());
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Feeds menuItems to the animated list: each item is a group, and its children come from
     * MenuItem.children.
     */
    class MenuAdapter extends AnimatedExpandableListView.AnimatedExpandableAdapter {

        final int typeZero = 0;
        final int typeAccount = 1;

        ArrayList<MenuItem> menuItems;
        LayoutInflater inflater;
        /**
         * Ripple color for plain rows, read once when the adapter is built.
         */
        int highlightColor;

        MenuAdapter(Context context, ArrayList<MenuItem> menuItems) {
            this.menuItems = menuItems;
            inflater = LayoutInflater.from(context);
            Resources resources = activity.getResources();
            highlightColor = resources.getColor(R.color.J1);
        }

        @Override
        public int getGroupChildCount(int groupPosition) {
            ArrayList<MenuItem> subMenu = getGroup(groupPosition).children;
            // A null children list counts as zero, matching the leaf test in the group click
            // handler.
            return subMenu == null ? 0 : subMenu.size();
        }

        @Override
        public int getGroupCount() {
            return menuItems.size();
        }

        @Override
        public MenuItem getGroup(int groupPosition) {
            return menuItems.get(groupPosition);
        }

        @Override
        public MenuItem getChild(int groupPosition, int childPosition) {
            ArrayList<MenuItem> subMenu = getGroup(groupPosition).children;
            // Gives null when the group has no children list; the list asks only for positions
            // reported by getGroupChildCount.
            return subMenu == null ? null : subMenu.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0 and hasStableIds is false, so the list tracks rows by position, not by
            // id.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            MenuItem menuItem = getGroup(groupPosition);
            // Header and divider views are inflated fresh on every call and never reuse
            // convertView, so styling done in buildAccountView cannot carry over to another row.
            if (menuItem.type == MenuItem.ACTION_ACCOUNT) {
                convertView = buildAccountView(parent, groupPosition);

            } else if(menuItem.type == MenuItem.ACTION_DIVIDER) {
                convertView = inflater.inflate(R.layout.k4, parent, false);
            } else {
                ViewHolder holder = null;
                // A recycled view is reused only if its tag is a ViewHolder; otherwise a new plain
                // row view is inflated.
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof ViewHolder) {
                        holder = (ViewHolder) tag;
                    }
                }
                if (holder == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.g2, parent, false);
                    holder.container = ViewUtils.findViewAs(convertView, R.id.xc);
                    holder.icon = ViewUtils.findViewAs(convertView, R.id.J6);
                    holder.title = ViewUtils.findViewAs(convertView, R.id.Hf);
                    holder.arrow = ViewUtils.findViewAs(convertView, R.id.V0);
                    convertView.setTag(holder);
                }
                holder.container.setRippleColor(highlightColor);
                // A positive value means a resource was set; 0 makes the icon INVISIBLE rather
                // than GONE, so the title keeps its position.
                if (menuItem.iconRes > 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(menuItem.iconRes);
                } else {
                    holder.icon.setVisibility(View.INVISIBLE);
                }
                holder.title.setText(menuItem.title);

                // Highlights the title while the matching tip flag is on, and clears the
                // background otherwise so a recycled row does not keep an old highlight.
                if((menuItem.iconRes) == R.mipmap.Q6) {
                    if (menuStateDao.isSwipeMenuTip()) {
                        holder.title.setBackgroundResource(R.drawable.m1);
                    } else {
                        ViewUtils.setBackgroundDrawable(holder.title, null);
                    }
                }

                if(menuItem.iconRes == R.mipmap.K3) {
                    if (menuStateDao.isCleanerTipEnabled()) {
                        holder.title.setBackgroundResource(R.drawable.m1);
                    } else {
                        ViewUtils.setBackgroundDrawable(holder.title, null);
                    }
                }

                // The arrow is hidden on every plain row, including groups that have children.
                holder.arrow.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public View getGroupChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof ViewHolder) {
                    holder = (ViewHolder) tag;
                }
            }
            if (holder == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.g2, parent, false);
                holder.container = ViewUtils.findViewAs(convertView, R.id.xc);
                holder.icon = ViewUtils.findViewAs(convertView, R.id.J6);
                holder.title = ViewUtils.findViewAs(convertView, R.id.Hf);
                holder.arrow = ViewUtils.findViewAs(convertView, R.id.V0);
                convertView.setTag(holder);
            }
            MenuItem menuItem = getChild(groupPosition, childPosition);
            // Child rows set the icon without the visibility toggle used for group rows.
            holder.icon.setImageResource(menuItem.iconRes);
            holder.title.setText(menuItem.title);
            holder.arrow.setVisibility(View.INVISIBLE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Builds the header row: email and plan state when logged in, otherwise a login prompt or
         * an activation tip.
         */
        private View buildAccountView(ViewGroup parent, final int pos) {
            View convertView = inflater.inflate(R.layout.h2, parent, false);
            TextView email = ViewUtils.findViewAs(convertView, R.id.d);
            TextView expire = ViewUtils.findViewAs(convertView, R.id.p);
            ImageView type = ViewUtils.findViewAs(convertView,  R.id.J6);
            Resources resources = activity.getResources();
            final RippleLinearLayout myAccountContainer = ViewUtils.findViewAs(convertView, R.id.e);
            myAccountContainer.setRippleColor(resources.getColor(R.color.F1));
            myAccountContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replays a click on flat position 0, the account header. The group click
                    // handler then starts AccountManagerActivity and closes the drawer, the same
                    // as tapping the row.
                    expandableList.performItemClick(expandableList, 0, getGroupId(pos));
                }
            });
            AccountConfig userAccount = accountManager;
            if (userAccount.isLoggedIn()) {
                email.setText(userAccount.loadAccountInfo(false).email);
                // Type one or two shows a plan icon and an expiry line; any other logged-in
                // account shows the basic-user label.
                if (userAccount.isTypeOne() || userAccount.isTypeTwo()) {

                    if(userAccount.isTypeOne()) {
                        type.setImageResource(R.mipmap.E6);
                    }else {
                        type.setImageResource(R.mipmap.F6);
                    }
                    String expireTime;
                    // A non-positive expire time gives an empty string, so the payment_expires
                    // template is filled with "" instead of a date.
                    if(userAccount.getExpireTime() > 0){
                        expireTime = DateHelper.formatDateOnly(userAccount.getExpireTime());
                    } else {
                        expireTime = "";
                    }
                    String expiredStr = String.format(resolveString("payment_expires"), expireTime);
                    expire.setText(expiredStr);
                } else {
                    type.setImageResource(R.mipmap.D6);
                    expire.setText(resolveString("payment_type") + resolveString("payment_basic_user"));
                }
            } else {
                // A logged-out type-three account turns the header into a centered, bold,
                // multi-line tip with no icon, no padding and no expiry line.
                if(userAccount.isTypeThree()) {
                    type.setVisibility(View.GONE);
                    myAccountContainer.setPadding(0, 0, 0, 0);
                    myAccountContainer.setBackgroundColor(resources.getColor(R.color.G1));
                    myAccountContainer.setRippleColor(resources.getColor(R.color.H1));
                    email.setGravity(Gravity.CENTER_HORIZONTAL);
                    email.getPaint().setFakeBoldText(true);
                    email.setSingleLine(false);
                    email.setText(resolveString("slide_menu_account_active_tips"));
                    expire.setVisibility(View.GONE);
                } else {
                    email.setText(resolveString("menu_no_login_tip"));
                    expire.setText(resolveString("payment_type") + resolveString("payment_basic_user"));
                }
            }
            return convertView;
        }

        /**
         * Keeps a plain row's child views in its tag, so a recycled row skips the view lookups.
         */
        class ViewHolder {
            RippleRelativeLayout container;
            ImageView icon;
            ImageView arrow;
            TextView title;
            int itemType;
        }

        /**
         * Replaces the list reference, so the list passed in becomes the adapter's live data.
         */
        public void setMenuItems(ArrayList<MenuItem> menuItems) {
            this.menuItems = menuItems;
            notifyDataSetChanged();
        }
    }

}
