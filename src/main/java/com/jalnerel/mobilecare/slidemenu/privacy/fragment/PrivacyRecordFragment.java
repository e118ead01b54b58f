/*
 * Shows the call-log or SMS records stored for one contact number under a PasswordInfo, loading
 * them from PrivacyDao in a background task into a selectable RecordAdapter whose view holders and
 * row binding come from subclasses. Arguments param1 to param4 fix the record type, number, page
 * index and password. Delete and restore run on plain threads, report progress through a Handler
 * that drives a progress dialog, and then on the UI thread either finish the host activity when no
 * records remain for the number or reload the list. Change events for private call logs and
 * messages reload the list without the indicator, and edit mode switches the rebound button and
 * the bottom view.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import calllog.CallLogDao;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockSpringProgressView;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.ReboundImageView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.SmsStore;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyAddressBookDetailsActivity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.services.CallLogInterceptionService;
import com.jalnerel.mobilecare.slidemenu.pl.services.SmsInterceptionService;

import java.util.ArrayList;
import java.util.List;

public abstract class PrivacyRecordFragment<VH extends BaseRecyclerAdapter.BaseViewHolder> extends BaseFragment implements
        FreeRockRecyclerView.OnItemClickListener,
        SelectableAdapter.OnChoiceListener {

    /**
     * Values of param1: loadRecords queries call records for 1 and message records for 2, while
     * click and dialog code treat every value other than 1 as SMS.
     */
    public static final int TYPE_CALL_LOG = 1;
    public static final int TYPE_SMS = 2;

    /**
     * Set once in onCreate from the arguments and read by the load, delete, restore and click
     * code.
     */
    private int recordType;
    private String contactNumber;
    /**
     * Read from param3; only page 1 removes the contact number from the store after its last
     * record is deleted or restored.
     */
    private int pageIndex;
    private PasswordInfo passwordInfo;

    private FreeRockRecyclerView recyclerView;
    protected RecordAdapter adapter;
    private TextView emptyText;
    protected ReboundImageView reboundButton;
    protected View loadingView;
    private LoadingIndicator loadingHelper;
    private Button deleteButton;
    protected Button restoreButton;
    private CheckBox selectAllBox;
    /**
     * True while the list shows selection controls; set by enterEditMode and cleared by
     * exitEditMode, which every hideLoading call reaches.
     */
    public boolean inEditMode;

    private MessageDialog progressDialog;
    private FreeRockSpringProgressView progressBar;
    private TextView progressText;

    /**
     * Time of the last posted progress message, read and written by postProgress on the worker
     * threads to throttle updates.
     */
    private long lastProgressTime;
    /**
     * Created without a Looper argument, this handler binds to the Looper of the thread that
     * constructs the fragment, so worker threads can post progress to it; it shows arg2 as the
     * percent and ignores arg1, the progress type.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Updates arriving before showProgressDialog has set both views are dropped.
                if (progressBar != null && progressText != null) {
                    progressBar.setProgress(msg.arg2);
                    progressText.setText(msg.arg2 + "%");
                }
            }
        }
    };


    public abstract VH createItemViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

    /**
     * Called for each row through RecordAdapter.bindItem.
     */
    public abstract void bindItem(VH holder, int position, PrivacyDao.PrivacyRecord privacyRecord, boolean inEdit, boolean checked);

    /**
     * Called at the end of every load with the same list given to the adapter, which is null for
     * an unknown record type.
     */
    protected abstract void onRecordsLoaded(List<PrivacyDao.PrivacyRecord> privacyRecords);

    @Override
    public void onCheckedPositionChanged(int checkedPosition) {

    }

    @Override
    public void onCheckedCountChanged(int checkedCount) {
        // With 5 items, 5 checked ticks the select-all box and labels the button delete(5); 3
        // checked clears the box and shows delete(3); 0 checked disables both buttons and restores
        // the plain label.
        if (checkedCount == adapter.getItemCount()) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }
        if (checkedCount > 0) {
            deleteButton.setEnabled(true);
            deleteButton.setText(getStringByKey("delete") + "(" + checkedCount + ")");
            restoreButton.setEnabled(true);
        } else {
            deleteButton.setText(getStringByKey("delete"));
            deleteButton.setEnabled(false);
            restoreButton.setEnabled(false);
        }
    }

    /**
     * Lets subclasses supply item views without their own adapter: holder creation and row binding
     * are forwarded to the fragment's abstract methods, while selection state comes from
     * SelectableAdapter.
     */
    protected class RecordAdapter extends SelectableAdapter<PrivacyDao.PrivacyRecord, VH> {

        public RecordAdapter(Context context) {
            super(context);
        }

        @Override
        public VH createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return createItemViewHolder(parent, viewType, inflater);
        }

        @Override
        public void bindItem(VH holder, int position, PrivacyDao.PrivacyRecord item, boolean checked) {
            PrivacyRecordFragment.this.bindItem(holder, position, item, checked, inEditMode);
        }
    }

    @Override
    public void onItemClick(FreeRockRecyclerView recyclerView, View itemView, int position, long itemId) {
        // toggle the item's checked status.
        adapter.selectItem(position);
    }

    /**
     * Shows the rebound button, hides the bottom view and rebinds all rows so they drop their
     * edit-mode look; the selection itself is not cleared here.
     */
    public void exitEditMode() {
        inEditMode = false;
        reboundButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when this call switches edit mode on; the selection is cleared first,
     * which is why delete and restore start disabled.
     */
    protected synchronized boolean enterEditMode(View itemView) {
        if (!inEditMode) {
            inEditMode = true;
            adapter.clearSelection();
            reboundButton.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            deleteButton.setEnabled(false);
            restoreButton.setEnabled(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the host activity busy and shows the loading indicator, with the bottom view hidden
     * while loading.
     */
    protected void showLoading() {
        setActivityBusy(true);
        loadingHelper.show();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Also leaves edit mode, so every finished load, delete or restore returns the list to its
     * normal state.
     */
    protected void hideLoading() {
        setActivityBusy(false);
        loadingHelper.hide();
        exitEditMode();
    }

    @Override
    protected void onMessageReceived(Intent event) {
        String action = event.getAction();
        // Reloads without the loading indicator, so a change event refreshes the list in place.
        if ("com.jalnerel.mobilecare.event.privacy_private_calllog_changed".equals(action)
                || "com.jalnerel.mobilecare.event.privacy_private_sms_changed".equals(action)) {
            loadRecords(false);
        }
    }

    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        // O4, ac, ad and Q5 are the delete button, restore button, select-all box and rebound
        // button bound in onViewCreated.
        if (id == R.id.O4) {
            // Deletion only asks for confirmation here; performDelete runs from the dialog.
            showDeleteConfirm();
        } else if (id == R.id.ac) {
            // restore...
            performRestore();
        } else if (id == R.id.ad) {
            // The select-all box toggles: when every item is already selected it clears the
            // selection, otherwise it selects all.
            if (adapter.getSelectedCount() == adapter.getItemCount()) {
                adapter.clearSelection();
            } else {
                adapter.selectAll();
            }
        } else if (id == R.id.Q5) {
            // call/send sms
            if (recordType == TYPE_CALL_LOG) {
                // Type 1 dials the contact number; any other type opens an SMS to it.
                MediaHelper.dialNumber(getActivity(), contactNumber);
            } else {
                MediaHelper.sendSms(getActivity(), contactNumber);
            }
        }
    }

    private void performDelete() {

        // Works on the list returned by getAllItems; a null or empty list returns before the
        // activity is marked busy or a dialog is shown.
        final List<PrivacyDao.PrivacyRecord> selected = adapter.getAllItems();

        if (selected == null || selected.isEmpty()) {
            return;
        }

        setActivityBusy(true);
        if (recordType == TYPE_CALL_LOG) {
            this.showProgressDialog(getStringByKey("delete_call_log"));
        } else {
            this.showProgressDialog(getStringByKey("delete_sms"));
        }

        // Deletion runs on a plain thread; every view change goes back through runOnUiThread or
        // the progress handler.
        new Thread() {
            @Override
            public void run() {
                // Type 1 marks a delete; posting 0 puts the bar at its start before the store
                // call.
                postProgress(1, 0);
                PrivacyDao dao = PrivacyDao.getInstance();
                final boolean success = dao.deleteCallRecords(passwordInfo, selected);

                // The contact number itself is removed only on page 1, after a successful delete
                // that left no records for it.
                if (success && pageIndex == 1 && !dao.hasRecordInTableB(passwordInfo, contactNumber)) {
                    // remove the contact number since no records remain for it.
                    dao.removeContactNumber(passwordInfo, contactNumber);
                }

                // Posting 100 always passes the throttle in postProgress, so the bar reaches its
                // end before the dialog closes.
                postProgress(1, 100);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        hideLoading();
                        // On success the host is told the result changed, and the store is queried
                        // again on the UI thread to choose between closing the page and reloading
                        // with the indicator.
                        if (success) {
                            ((PrivacyAddressBookDetailsActivity) getActivity()).markResultChanged();
                            showToast(getStringByKey("delete_success_str"));
                            // close the page when no records are left for this number.
                            if (!dao.hasRecordInTableB(passwordInfo, contactNumber)) {
                                getActivity().finish();
                            } else {
                                loadRecords(true);
                            }
                        } else {
                            showToast(getStringByKey("delete_failed_str"));
                            // Runs after hideLoading, so the buttons end up enabled with edit mode
                            // already left.
                            deleteButton.setEnabled(true);
                            restoreButton.setEnabled(true);
                        }
                    }
                });
            }
        } .start();
    }

    private void performRestore() {

        // Like performDelete, it acts on getAllItems and returns early when that list is null or
        // empty.
        final List<PrivacyDao.PrivacyRecord> selected = adapter.getAllItems();

        if (selected == null || selected.isEmpty()) {
            return;
        }

        setActivityBusy(true);

        if (recordType == TYPE_CALL_LOG) {
            this.showProgressDialog(getStringByKey("restore_call_log"));
        } else {
            this.showProgressDialog(getStringByKey("restore_sms"));
        }

        new Thread() {
            @Override
            public void run() {
                // write the selected records back to the system first.
                final ArrayList<PrivacyDao.PrivacyRecord> restoreList = buildRestoreList(selected);
                PrivacyDao dao = PrivacyDao.getInstance();

                // Success is judged by whether any record was written back; once at least one was,
                // the whole list handed in is deleted from the private store, and on page 1 the
                // contact number goes too when no records remain.
                if (!restoreList.isEmpty()) {
                    dao.deleteCallRecords(passwordInfo, selected);

                    if (pageIndex == 1 && !dao.hasRecordInTableB(passwordInfo, contactNumber)) {
                        // remove the contact number since no records remain for it.
                        dao.removeContactNumber(passwordInfo, contactNumber);
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        hideLoading();
                        if (restoreList.size() > 0) {
                            ((PrivacyAddressBookDetailsActivity) getActivity()).markResultChanged();
                            showToast(getStringByKey("restore_success_str"));
                            // close the page when no records are left for this number.
                            if (!dao.hasRecordInTableB(passwordInfo, contactNumber)) {
                                getActivity().finish();
                            } else {
                                loadRecords(true);
                            }

                        } else {
                            showToast(getStringByKey("restore_failed_str"));
                            deleteButton.setEnabled(true);
                            restoreButton.setEnabled(true);
                        }
                    }
                });
            }
        } .start();
    }

    /**
     * Queries by record type in the background and swaps the result into the adapter; showLoading
     * only controls whether the indicator appears, since onPostExecute always calls hideLoading,
     * which also leaves edit mode.
     */
    private void loadRecords(final boolean showLoading) {
        new BackgroundTask<Void, Void, List<PrivacyDao.PrivacyRecord>>() {
            @Override
            protected void onPreExecute() {
                if (showLoading) {
                    showLoading();
                }
            }

            @Override
            protected List<PrivacyDao.PrivacyRecord> doInBackground(Void... params) {
                PrivacyDao dao = PrivacyDao.getInstance();
                if (recordType == TYPE_CALL_LOG) {
                    return dao.queryCallRecordsByNumber(passwordInfo, contactNumber);
                }
                if (recordType == TYPE_SMS) {
                    return dao.queryMessageRecordsByNumber(passwordInfo, contactNumber);
                }
                // Any type other than 1 or 2 yields null, which is handed to adapter.setItems and
                // onRecordsLoaded unchanged.
                return null;
            }

            @Override
            protected void onPostExecute(List<PrivacyDao.PrivacyRecord> result) {
                hideLoading();
                adapter.setItems(result);
                // A count of 0 hides the list and replaces the initial no-contact text from
                // onViewCreated with the type-specific empty hint.
                if (adapter.getItemCount() <= 0) {
                    // show hint...
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    if (recordType == TYPE_CALL_LOG) {
                        emptyText.setText(getStringByKey("privacy_no_calllog_tips"));
                    } else {
                        emptyText.setText(getStringByKey("privacy_no_sms_tips"));
                    }
                } else {
                    // show the details...
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
                // The subclass hook runs last, after the adapter and visibility are updated.
                onRecordsLoaded(result);
            }
        } .execute();
    }

    private void showDeleteConfirm() {
        MessageDialog dialog = new MessageDialog(getActivity());
        if (recordType == TYPE_CALL_LOG) {
            dialog.setMessageText(getStringByKey("privacy_call_log_delete_tips"));
        } else {
            dialog.setMessageText(getStringByKey("privacy_sms_delete_tips"));
        }
        dialog.setTitle(getStringByKey("delete"));
        dialog.applyThemeColor();
        // The positive button is labeled cancel and has no listener; the negative button, labeled
        // continue, is the one that starts performDelete.
        dialog.setPositiveButton(getStringByKey("cancel"), null);
        dialog.setNegativeButton(getStringByKey("continue_str"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                performDelete();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments param1 to param4 carry record type, contact number, page index and the
        // serialized PasswordInfo.
        if (getArguments() != null) {
            recordType = getArguments().getInt("param1");
            contactNumber = getArguments().getString("param2");
            pageIndex = getArguments().getInt("param3");
            passwordInfo = (PasswordInfo) getArguments().getSerializable("param4");
        }
        // A missing number or password finishes the host activity and returns before subscribing
        // to change events.
        if (TextUtils.isEmpty(contactNumber) || passwordInfo == null) {
            getActivity().finish();
            return;
        }
        subscribeMessage("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
        subscribeMessage("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.y3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the recycler view to this fragment for item clicks and the adapter for choice
        // events, then sets up the rebound button, edit controls and empty text before the first
        // load.
        recyclerView = (FreeRockRecyclerView) findViewInView(view, R.id.x9);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setOnItemClickListener(this);
        adapter = new RecordAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setChoiceListener(this);
        emptyText = (TextView) findViewInView(view, R.id.qa);
        emptyText.setText(getStringByKey("privacy_no_contact_tips"));
        reboundButton = (ReboundImageView) findClickableInView(view, R.id.Q5);
        reboundButton.setVisibility(View.VISIBLE);
        reboundButton.attachToRecyclerView(recyclerView);
        reboundButton.carryWord(findViewInView(view, R.id.privacy_record_button_word));

        loadingHelper = new LoadingIndicator(view);
        loadingView = findViewInView(view, R.id.Y3);
        loadingView.setVisibility(View.GONE);
        deleteButton = (Button) findClickableInView(view, R.id.O4);
        deleteButton.setText(getStringByKey("delete"));
        restoreButton = (Button) findClickableInView(view, R.id.ac);
        restoreButton.setText(getStringByKey("restore_str"));
        selectAllBox = (CheckBox) findClickableInView(view, R.id.ad);
        selectAllBox.setChecked(false);
        // Controls start idle, with nothing selected, edit mode off and the bottom view hidden,
        // before loadRecords fills the list with the indicator shown.
        inEditMode = false;
        loadRecords(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        reboundButton.resume();
    }


    @Override
    public void onDestroy() {
        // Both events are unsubscribed even when onCreate returned before subscribing.
        unsubscribeMessage("com.jalnerel.mobilecare.event.privacy_private_calllog_changed");
        unsubscribeMessage("com.jalnerel.mobilecare.event.privacy_private_sms_changed");
        reboundButton.release();
        super.onDestroy();
    }

    /**
     * The fragment must sit in PrivacyAddressBookDetailsActivity; any other host throws
     * ClassCastException here and in the success paths of delete and restore.
     */
    private void setActivityBusy(boolean busy) {
        ((PrivacyAddressBookDetailsActivity) getActivity()).setPrivacySettingsSet(busy);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog(String title) {
        // Any earlier dialog is dismissed first, so this method leaves at most one progress dialog
        // open.
        dismissProgressDialog();
        // show progress view here.
        progressDialog = new MessageDialog(this.getActivity());
        progressDialog.setTitle(title);
        // Made non-cancelable; dismissProgressDialog closes it from the worker's UI callback.
        progressDialog.setCancelable(false);
        View view = progressDialog.setMessageContent(R.layout.V0);

        progressBar = view.findViewById(R.id.Xi);
        progressBar.setBackgroundColor(getColorById(R.color.x0));
        progressBar.setProgressColor(getColorById(R.color.h1));
        // A max of 100 matches the percent values posted through the handler.
        progressBar.setMax((float) 100);
        progressBar.setProgress(0);

        TextView textView = view.findViewById(R.id.tj);
        textView.setText(getStringByKey("completed"));
        // Kept in fields so the progress handler can update bar and label from its messages.
        progressText = view.findViewById(R.id.Ui);
        progressDialog.show();
    }

    /**
     * Runs on the restore thread: it hands all call logs and messages to the interception
     * services, then inserts each record back through CallLogDao and SmsStore, keeping those whose
     * insert returned a positive id and posting type 2 progress after each record.
     */
    private ArrayList<PrivacyDao.PrivacyRecord> buildRestoreList(List<PrivacyDao.PrivacyRecord> input) {
        ArrayList<PrivacyDao.PrivacyRecord> restoreSet = new ArrayList<>();
        CallLogDao callDao = new CallLogDao();
        SmsStore smsDao = new SmsStore();

        ArrayList<CallLogInfo> callLogs = new ArrayList<>();
        ArrayList<ShortMessageInfo> smsList = new ArrayList<>();

        // Collect the call logs and messages of the selected records.
        for (PrivacyDao.PrivacyRecord item : input) {
            // Null records are skipped in this collection pass.
            if (item == null) {
                continue;
            }
            if (item.callLog != null) {
                callLogs.add(item.callLog);
            }
            if (item.shortMessage != null) {
                smsList.add(item.shortMessage);
            }
        }

        // Pass them to the interception services before writing them back.
        if (!callLogs.isEmpty()) {
            CallLogInterceptionService.addCallLogs(callLogs);
            callLogs.clear();
        }

        if (!smsList.isEmpty()) {
            SmsInterceptionService.addSmsRecords(smsList);
            smsList.clear();
        }

        boolean hasDeleteSms = false;
        int index = 1;
        int totalCount = input.size();
        for (PrivacyDao.PrivacyRecord item : input) {
            // A record whose call log and message both insert is added once for each, so the
            // result can hold it twice.
            if (item.callLog != null && callDao.insertCallLog(item.callLog) > 0L) {
                restoreSet.add(item);
            }
            if (item.shortMessage != null && smsDao.insertMessage(item.shortMessage) > 0L) {
                restoreSet.add(item);
                hasDeleteSms = true;
            }

            // hold back 100% while restored messages still need the final step below
            int percent = index * 100 / totalCount;
            // With 3 records the percents are 33, 66 and 100, since integer division rounds down;
            // if any message was restored the last becomes 99.
            if (percent == 100 && hasDeleteSms) {
                percent = 99;
            }
            postProgress(2, percent);
            index++;
        }
        if (hasDeleteSms){
            // Called once after the loop, only when at least one message insert succeeded.
            smsDao.deleteAll();
        }

        return restoreSet;
    }


    /** Posts a progress change at most every 200 ms; 100 is always posted. */
    private void postProgress(int type, int progress) {
        long currentTime = System.currentTimeMillis();
        // A call 50 ms after the last post is dropped and one 250 ms after it is posted; the
        // timestamp field is shared by both worker threads without locking.
        if (currentTime - lastProgressTime >= 200 || progress == 100) {
            lastProgressTime = currentTime;
            // Sent with what 1, arg1 the type and arg2 the percent, which the handler shows.
            progressHandler.obtainMessage(1, type, progress).sendToTarget();
        }
    }
}
