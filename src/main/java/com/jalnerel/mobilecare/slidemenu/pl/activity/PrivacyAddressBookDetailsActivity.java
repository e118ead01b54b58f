/*
 * Shows one private number's messages and call log as two pager tabs, and each fragment gets the
 * number, type and PasswordInfo from the launching intent. On create and on each private call-log
 * or SMS change event, PrivacyDao record counts for the number set a pending flag for each tab
 * that has no records left. When the user leaves a flagged tab or the screen finishes, the
 * matching PrivacyDao removal runs for the number and a result flag is set. finish() turns that
 * flag into RESULT_OK with param1=1 and param2=true. Back presses first leave a fragment's edit
 * mode, and password-verify state is saved and restored through PrivacyPasswordVerifyHelper.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseTableActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.settings.ui.PrivacyPreferenceActivity;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.CallLogFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.PrivacyRecordFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.fragment.SmsListFragment;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyPasswordVerifyHelper;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import java.util.ArrayList;

public class PrivacyAddressBookDetailsActivity extends BaseTableActivity {
    /**
     * These constants index tabFragments and are the tab_index values given to fragments.
     * createPagerAdapter adds the message fragment first and the call-log fragment second, so 0 is
     * messages and 1 is the call log.
     */
    public static final int TAB_CALL_LOG = 1;
    public static final int TAB_MESSAGE = 0;
    private String title;
    private String phoneNumber;
    private int type;
    private PasswordInfo passwordInfo;
    private ArrayList<PrivacyRecordFragment<?>> tabFragments;
    private PrivacyPasswordVerifyHelper stateHelper;
    /**
     * While this is false, tapping the left title image opens the privacy settings screen;
     * setPrivacySettingsSet lets other code change it.
     */
    private boolean privacySettingsSet;
    /**
     * Set when a tab removal runs or through markResultChanged; finish() sets a result only when
     * this is true.
     */
    private boolean resultChanged;
    /**
     * loadPendingChanges sets this when the number has zero or fewer call-log records.
     * saveTabChanges consumes it once, when the call-log tab is left or the screen finishes.
     */
    private boolean hasPendingTab1Save = false;
    /**
     * loadPendingChanges sets this when the number has zero or fewer SMS records. saveTabChanges
     * consumes it once for the message tab.
     */
    private boolean hasPendingTab0Save = false;

    /**
     * Acts only on the tab passed in and only when that tab's flag is set. The flag is cleared, so
     * a repeat call for the same tab does nothing until loadPendingChanges sets it again; indexes
     * other than 0 and 1 do nothing.
     */
    private void saveTabChanges(int tabIndex) {
        switch (tabIndex) {
            case TAB_MESSAGE:
                if (hasPendingTab0Save) {
                    PrivacyDao.getInstance().removeSmsNumber(passwordInfo, phoneNumber);
                    hasPendingTab0Save = false;
                    resultChanged = true;
                }
                break;
            case TAB_CALL_LOG:
                if (hasPendingTab1Save) {
                    PrivacyDao.getInstance().removeCallNumber(passwordInfo, phoneNumber);
                    hasPendingTab1Save = false;
                    resultChanged = true;
                }
                break;
        }
    }

    /**
     * Only 2 yields the SMS list; every other value yields the call-log fragment. The raw argument
     * goes into param1 while tab_index is normalised: createTabFragment(2) stores param1=2 and
     * tab_index=0, and createTabFragment(1) stores param1=1 and tab_index=1.
     */
    private PrivacyRecordFragment<?> createTabFragment(int tabIndex) {
        PrivacyRecordFragment<?> fragment = null;
        Bundle args = new Bundle();
        args.putInt("param1", tabIndex);
        args.putString("param2", phoneNumber);
        args.putInt("param3", type);
        args.putSerializable("param4", passwordInfo);
        if (2 == tabIndex) {
            fragment = new SmsListFragment();
            args.putInt("tab_index", TAB_MESSAGE);
        } else {
            fragment = new CallLogFragment();
            args.putInt("tab_index", TAB_CALL_LOG);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public static Intent createIntent(Context context, String displayName, String phoneNumber, int type, int tabIndex, PasswordInfo passwordInfo) {
        Intent intent = new Intent(context, PrivacyAddressBookDetailsActivity.class);
        intent.putExtra("param1", displayName);
        intent.putExtra("param2", phoneNumber);
        intent.putExtra("param3", type);
        intent.putExtra("param4", passwordInfo);
        intent.putExtra("tab_index", tabIndex);
        return intent;
    }

    /**
     * Recomputed on create and on every change event. A flag can therefore drop back to false if
     * records reappear before its tab is left.
     */
    private void loadPendingChanges() {
        PrivacyDao dao = PrivacyDao.getInstance();
        this.hasPendingTab1Save = dao.countCallRecords(this.passwordInfo, this.phoneNumber) <= 0;
        this.hasPendingTab0Save = dao.countSmsRecords(this.passwordInfo, this.phoneNumber) <= 0;
    }

    public void setPrivacySettingsSet(boolean privacySettingsSet) {
        this.privacySettingsSet = privacySettingsSet;
    }

    @Override
    protected Object getTitleData() {
        return this.title;
    }

    @Override
    public void onPageSelected(int position) {
        // The tab read from currentTab is saved and taken out of edit mode before
        // super.onPageSelected receives the new position.
        saveTabChanges(this.currentTab);
        ((PrivacyRecordFragment<?>) this.tabFragments.get(this.currentTab)).exitEditMode();
        super.onPageSelected(position);
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        String event = intent.getAction();
        if ("com.jalnerel.mobilecare.event.privacy_private_calllog_changed".equals(event) || "com.jalnerel.mobilecare.event.privacy_private_sms_changed".equals(event)) {
            loadPendingChanges();
        }
    }

    @Override
    protected void onLeftImageClick() {
        if (!this.privacySettingsSet) {
            Intent intent = new Intent(this, PrivacyPreferenceActivity.class);
            intent.putExtra("param1", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    }

    public void finish() {
        // Leaving through finish does not pass through onPageSelected, so the visible tab's
        // pending removal is applied here. If onCreate exits early, both flags are still false and
        // nothing is removed.
        saveTabChanges(this.currentTab);
        if (this.resultChanged) {
            Intent data = new Intent();
            data.putExtra("param1", 1);
            data.putExtra("param2", true);
            // -1 is Activity.RESULT_OK.
            setResult(-1, data);
        }
        super.finish();
    }

    public void onBackPressed() {
        // A back press first leaves the current fragment's edit mode; only a press with no edit
        // mode active closes the screen.
        PrivacyRecordFragment<?> fragment = (PrivacyRecordFragment) this.tabFragments.get(this.currentTab);
        if (fragment.inEditMode) {
            fragment.exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        this.stateHelper = new PrivacyPasswordVerifyHelper(this);
        this.title = intent.getStringExtra("param1");
        this.phoneNumber = intent.getStringExtra("param2");
        // Falls back to 1 when the extra is missing; the value is only forwarded to the fragments
        // as param3.
        this.type = intent.getIntExtra("param3", 1);
        this.passwordInfo = (PasswordInfo) intent.getSerializableExtra("param4");
        // Without a number or PasswordInfo there is nothing to query, so the screen closes before
        // tabs, event registrations or counts are set up.
        if (TextUtils.isEmpty(this.phoneNumber) || this.passwordInfo == null) {
            finish();
            return;
        }
        this.privacySettingsSet = false;
        this.resultChanged = false;
        initTabs(R.layout.b3);
        this.tabStrip.setTabPaddingLeftRight(DeviceUtils.dpToPx(50.0f));
        this.leftImage.setImageResource(R.mipmap.w4);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("privacy_locker_settings"));
        this.leftImage.setVisibility(View.VISIBLE);
        registerMessage("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
        registerMessage("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
        // Runs after the event registrations, so the first flags reflect the records stored when
        // the screen opens.
        loadPendingChanges();
    }

    protected void onDestroy() {
        // stateHelper and tabFragments can be null when onCreate exits early, which is why they
        // are checked.
        if (this.stateHelper != null) {
            this.stateHelper.onDestroy();
        }
        unregisterMessage("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
        unregisterMessage("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
        if (this.tabFragments != null) {
            this.tabFragments.clear();
        }
        super.onDestroy();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (this.stateHelper != null) {
            this.stateHelper.onRestoreInstanceState(savedInstanceState);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.stateHelper != null) {
            this.stateHelper.onSaveInstanceState(outState);
        }
    }

    protected PagerAdapter createPagerAdapter() {
        String[] tabTitles = new String[]{getLocalizedString("message_str"), getLocalizedString("junkfile_type_call_log_str")};
        // List order fixes the tab indexes to SMS at 0 and call log at 1, which matches the titles
        // array.
        this.tabFragments = new ArrayList();
        this.tabFragments.add(createTabFragment(2));
        this.tabFragments.add(createTabFragment(1));
        return createTabAdapter(tabTitles, this.tabFragments);
    }

    /**
     * Lets other code make finish() report a change even when no tab removal ran.
     */
    public void markResultChanged() {
        this.resultChanged = true;
    }
}
