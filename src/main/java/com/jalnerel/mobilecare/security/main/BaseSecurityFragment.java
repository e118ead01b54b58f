/*
 * Base fragment for security screens that listens for account type change messages for its whole
 * lifetime. It turns each one into an onAccountTypeChanged call carrying the current advanced flag
 * and passes every other message to onEventIntent. It also wraps child fragment transactions: a
 * child replaces the content of a view and goes on the back stack. A fragment removes itself
 * through the manager that holds it, unless its activity is gone or it is hidden. The key and
 * page-change hooks return false and true by default.
 */
package com.jalnerel.mobilecare.security.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.framework.customview.FreeRockViewPager;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;

public class BaseSecurityFragment extends BaseFragment implements FreeRockViewPager.PageChangeCallback {
    protected FragmentActivity hostActivity;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onPrePageChange(int page) {
        return true;
    }

    /**
     * Uses the child manager, so the new fragment is nested in this one. addToBackStack lets a
     * back press pop it and restore what it replaced. addChildFragment passes 0 for both
     * animations, meaning none.
     */
    protected void addChildFragmentWithAnimation(int viewId, BaseSecurityFragment fragment, int enterAnim, int exitAnim) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        transaction.replace(viewId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void onAccountTypeChanged(boolean isAdvanced) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unsubscribe in onDestroy; the messages arrive in onMessageReceived.
        subscribeMessage("com.jalnerel.mobilecare.event.account_type_change");
        hostActivity = getActivity();
    }

    @Override
    public void onDestroy() {
        unsubscribeMessage("com.jalnerel.mobilecare.event.account_type_change");
        super.onDestroy();
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        if ("com.jalnerel.mobilecare.event.account_type_change".equals(intent.getAction())) {
            onAccountTypeChanged(AccountTypeHelper.getInstance().isAdvanced());
        } else {
            onEventIntent(intent);
        }
    }

    protected void onEventIntent(Intent intent) {
    }

    protected void addChildFragment(int viewId, BaseSecurityFragment fragment) {
        addChildFragmentWithAnimation(viewId, fragment, 0, 0);
    }

    /**
     * Returns false for null or for a fragment already being removed, so repeated calls don't
     * queue a second removal. Otherwise it returns true once removeSelf is called, even if
     * removeSelf then skips the transaction.
     */
    protected boolean removeFragment(BaseSecurityFragment removeFragment) {
        if (removeFragment == null || removeFragment.isRemoving()) {
            return false;
        }
        removeFragment.removeSelf();
        return true;
    }

    public void removeSelf() {
        if (!isActivityGone()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    protected boolean isActivityGone() {
        // Counting a hidden fragment as gone also stops removeSelf from committing while the
        // fragment is hidden.
        return super.isActivityGone() || isHidden();
    }
}
