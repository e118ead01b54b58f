/*
 * Base fragment for the blocker screens that swaps child fragments into a container with a
 * back-stack entry and removes a given fragment or itself. By default it leaves key events
 * unhandled and allows every page change.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.jalnerel.mobilecare.framework.customview.FreeRockViewPager;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.security.main.BaseSecurityFragment;

public class BlockerBaseFragment extends BaseFragment implements FreeRockViewPager.PageChangeCallback {
    /**
     * Returning false leaves the key event unhandled here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true only when a removal was started. A null fragment, or one already being removed,
     * gives false, so repeated calls do not remove it twice.
     */
    protected boolean dismissFragment(BaseSecurityFragment fragment) {
        if (fragment != null && !fragment.isRemoving()) {
            fragment.removeSelf();
            return true;
        }

        return false;
    }

    protected void replaceFragment(int holderId, BaseSecurityFragment fragment) {
        replaceFragmentWithAnim(holderId, fragment, 0, 0);
    }

    /**
     * Uses the child fragment manager, so holderId must be a container inside this fragment's
     * view. The back-stack entry lets back navigation restore the previous child; replaceFragment
     * passes 0 for both animations.
     */
    protected void replaceFragmentWithAnim(int holderId, BaseSecurityFragment fragment, int enterAnim, int exitAnim) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(enterAnim, exitAnim);
        ft.replace(holderId, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onPrePageChange(int pos) {
        return true;
    }

    public void removeSelf() {
        Activity mActivity = this.getActivity();
        // Skips the transaction when the fragment is detached or its activity is already
        // finishing.
        if (mActivity != null && !mActivity.isFinishing()) {
            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }
}
