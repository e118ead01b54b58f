/*
 * Base for fragments that list items for the current password: reloadList runs queryItems in the
 * background task's doInBackground, calling showLoading before it and showItems after, the latter
 * skipped once isActivityGone reports the activity gone. A password change stores the new
 * PasswordInfo in the inherited field and reloads with clean set and isHidden false. onCreate
 * fetches the PrivacyFileDao singleton into passwordDao for subclasses.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyLockerActivity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import java.util.List;

public abstract class PrivacyPasswordListFragment<E, VH extends BaseRecyclerAdapter.BaseViewHolder> extends
        PasswordFragmentBase implements
        FreeRockRecyclerView.OnItemClickListener, PrivacyLockerActivity.PasswordListener {

    protected PrivacyFileDao passwordDao;

    /**
     * clean only selects whether showLoading animates; isHidden is passed unchanged to queryItems.
     */
    public void reloadList(final boolean clean, final boolean isHidden) {

        new BackgroundTask<Void, Void, List<E>>() {
            @Override
            protected void onPreExecute() {
                showLoading(clean);
            }

            @Override
            protected List<E> doInBackground(Void... params) {
                return queryItems(isHidden);
            }

            @Override
            protected void onPostExecute(List<E> result) {
                if (!isActivityGone()) {
                    showItems(result);
                }
            }
        }.execute();

    }

    protected abstract void showLoading(boolean animation);

    protected abstract void showItems(List<E> items);

    protected abstract List<E> queryItems(boolean isHidden);

    @Override
    public void onPasswordChanged(PasswordInfo passwordInfo) {
        // The field is assigned before reloadList starts the background query.
        this.passwordInfo = passwordInfo;
        // reload the list.
        reloadList(true, false);
    }

    @Override
    public void stopScan() {
    }

    @Override
    public boolean onBackPressed() {
        // Returns false in every case; the same holds for onKeyDown.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.passwordDao = PrivacyFileDao.getInstance();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Starts the activity through the hosting activity rather than the fragment, so the result is
     * delivered to the activity's onActivityResult; any exception, including one from a null
     * activity, is caught and ignored.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            this.getActivity().startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }
}
