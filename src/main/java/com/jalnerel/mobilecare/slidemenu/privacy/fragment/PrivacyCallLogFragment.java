/*
 * Hosts the private-contacts list, which a PrivateContactsController builds inside this fragment's
 * root view, and wires the activity's top and bottom icons to it. onViewCreated captures the two
 * icons and the root view. The controller is created either by startLocker or by
 * onPermissionResult after every requested permission is granted, and reloadList then fills it.
 * Until the controller exists, each handler that needs it does nothing, and back presses go
 * unconsumed. onResume sets up the icons according to the activity's static selectedTab. Password
 * changes are forwarded to the controller, and onDestroy unregisters its listeners.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivateContactsController;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyCallLogFragment extends PasswordFragmentBase {

    private ImageView topIcon;
    private ImageView bottomIcon;

    private View rootView;
    /**
     * Stays null until startLocker runs or permissions are granted. Every use of it checks for
     * null first.
     */
    private PrivateContactsController lockHelper;
    /**
     * Becomes false when a permission result includes a denial.
     */
    private boolean permissionsGranted = true;

    public static PrivacyCallLogFragment newInstance(PasswordInfo passwordInfo) {
        PrivacyCallLogFragment fragment = new PrivacyCallLogFragment();
        Bundle bundle = createArguments(passwordInfo, 4);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * rootView must already be set by onViewCreated. Each call replaces any existing controller
     * with a new one.
     */
    public void startLocker() {
        lockHelper = new PrivateContactsController( (BaseActivity) getActivity(), rootView, passwordInfo,
                0);
        lockHelper.reloadList();
    }

    @Override
    public void onPasswordChanged(PasswordInfo passwordInfo) {
        // The info is stored even when no controller exists yet, so a controller created later is
        // built with the latest passwordInfo.
        this.passwordInfo = passwordInfo;
        if (lockHelper != null) {
            lockHelper.setPasswordInfo(passwordInfo);
            // Reloads the entries with the same 0 argument the controller was constructed with.
            lockHelper.loadEntries(0);
        }
    }

    @Override
    public void stopScan() {
    }

    @Override
    public void startScan() {
        // Any open action panel is hidden before the private-number page opens.
        if (lockHelper != null) {
            lockHelper.hideActionPanelIfShown();
            lockHelper.openPrivateNumberPage();
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            // ng and og are the top and bottom icons captured in onViewCreated.
            case R.id.ng:
                startScan();
                break;
            case R.id.og:
                if (lockHelper != null) {
                    lockHelper.hideActionPanelIfShown();
                    lockHelper.openAddPage();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only when a controller exists. The superclass is not called.
        if (lockHelper != null) {
            lockHelper.onActivityResultHandled(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press only when hideActionPanelIfShown returns true. Otherwise the
        // host handles it.
        return lockHelper != null && lockHelper.hideActionPanelIfShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tip text is set on the inflated view itself, unlike the activity-level lookups in
        // onViewCreated.
        View view = inflater.inflate(R.layout.s3, container, false);
        ((TextView)view.findViewById(R.id.ib)).setText(getStringByKey("privacy_locker_contacts_sms_tip"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logInfo("privacy calllog   onResume");
        // The top icon image changes only while the contacts tab is selected.
        if (PrivacyLockerActivity.selectedTab == PrivacyLockerActivity.TAB_CONTACTS) {
            topIcon.setImageResource(R.mipmap.k);
        }
        // On every resume the bottom icon (the add button) gets its image and listener, and shows
        // only while this tab is current.
        bottomIcon.setImageResource(R.mipmap.i);
        ((TextView) getActivity().findViewById(R.id.fwui_right_word)).setText(getStringByKey("add"));
        // The bottom icon gets the base class's shared clickListener again on each resume.
        bottomIcon.setOnClickListener(clickListener);
        bottomIcon.setVisibility(PrivacyLockerActivity.selectedTab == PrivacyLockerActivity.TAB_CONTACTS ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // The controller's listeners are unregistered before the fragment is torn down.
        if(lockHelper!=null)
            lockHelper.unregisterListeners();
        super.onDestroy();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both icons belong to the activity, not this fragment. The bottom icon starts hidden
        // until onResume decides whether to show it.
        topIcon = (ImageView) getActivity().findViewById(R.id.ng);
        bottomIcon = (ImageView) getActivity().findViewById(R.id.og);
        bottomIcon.setVisibility(View.GONE);
        rootView = view;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean onPermissionResult(int requestCode, String[] permissions, int permission, boolean[] result) {
        // A null or empty result array is ignored, and only a permission value of 4 is handled.
        // Every entry must be true: for example, {true, false} breaks out of the loop with granted
        // false.
        if (result != null && result.length > 0) {
            if(permission == 4){
                boolean granted = true;
                for (boolean isGranted : result) {
                    if (!isGranted) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    //获取权限成功。加载锁定列表
                    lockHelper = new PrivateContactsController( (BaseActivity) getActivity(), rootView, passwordInfo,
                                0);
                    lockHelper.reloadList();
                } else {
                    permissionsGranted = false;
                }
            }
        }
        // Always returns the superclass's answer, whichever branch ran.
        return super.onPermissionResult(requestCode, permissions, permission, result);
    }
}
