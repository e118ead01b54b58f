/*
 * Runs a screen that lists private contact entries from PrivacyDao. It loads the entries on a
 * background task, binds them through an inner selectable adapter, and opens add and detail pages
 * whose results come back through onActivityResultHandled. It can also add numbers, import call
 * logs and SMS, and delete or restore entries behind a progress dialog. Worker threads report
 * progress through updateProgress, which throttles and posts to uiHandler, and completion returns
 * to the UI thread. The constructor registers for two EventCenter events, and unregisterListeners
 * must be called to remove them and cancel a running load.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import calllog.CallLogDao;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.FreeRockSpringProgressView;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.MessageDialog.OnButtonClickListener;
import com.jalnerel.mobilecare.framework.customview.lollipop.LollipopDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleRelativeLayout;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter.BaseViewHolder;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.ContactBatchBuilder;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.SmsStore;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyAddressBookAddActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyAddressBookAddFromNumberActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyAddressBookDetailsActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyAddressBookNoContentActivity;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyAddressPrivacyNumberActivity;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao.PrivacyContactRecord;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao.PrivacyRecord;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyMoveHelper.MoveProgressListener;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyMoveHelper.MoveResult;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.Contact;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactPhone;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.services.CallLogInterceptionService;
import com.jalnerel.mobilecare.slidemenu.pl.services.SmsInterceptionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Controller for managing private contacts/call logs/SMS.
 */
public class PrivateContactsController implements FreeRockRecyclerView.OnItemClickListener, MessageListener, View.OnClickListener {

    /**
     * Type values passed to confirmDelete and on to filterPrivateEntries. TYPE_NONE selects the
     * phone-number delete message and the plain removeContactRecord path.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CALL_LOG = 1;
    public static final int TYPE_SMS = 2;
    public static final int TYPE_CONTACT = 3;

    /**
     * Compared with listType in loadEntries (marked contacts only) and with the delete type in
     * filterPrivateEntries. It shares the value 1 with TYPE_CALL_LOG.
     */
    public static final int TYPE_SINGLE = 1;

    /**
     * Request codes of the pages this controller opens.
     */
    private final int REQUEST_PRIVATE_NUMBER = 1;
    /**
     * Each code is matched in onActivityResultHandled. REQUEST_DETAILS is also reused when a
     * details page reopens itself with new values.
     */
    private final int REQUEST_ADD = 2;
    private final int REQUEST_DETAILS = 3;
    private final int REQUEST_ADD_FROM_NUMBER = 4;

    /**
     * Host screen, used for dialogs, intents, resources and the isFinishing guards that skip UI
     * work once it is closing.
     */
    protected BaseActivity activity;
    /**
     * Fixed by the constructor. reloadList passes it to loadEntries, and updateEmptyState checks
     * it against 0 to pick the empty tips.
     */
    private int listType;
    /**
     * Passed to every PrivacyDao call and to every page opened. setPasswordInfo replaces it for
     * later loads only.
     */
    protected PasswordInfo passwordInfo;

    protected FreeRockRecyclerView recyclerView;
    protected View emptyView;
    private TextView tipFirst;
    private TextView tipSecond;
    protected PrivateEntryAdapter adapter;
    /**
     * Performs the call-log and SMS moves and calls back progress and completion on the worker
     * thread that started them.
     */
    private PrivacyMoveHelper importer;

    private PopupListener popupListener;

    private LoadingIndicator loadingHelper;
    /**
     * True from the start of a load or import until its completion handler runs, so isImporting
     * also reports true while the list is only loading.
     */
    private boolean importing;
    /**
     * Set after any change to private data and read through isDataChanged. Only the constructor
     * sets it back to false.
     */
    private boolean dataChanged;
    /**
     * The latest load task, kept so unregisterListeners can cancel it.
     */
    private BackgroundTask<Void, Void, ArrayList<PrivateEntry>> loadTask;

    private View actionPanel;
    private View actionSheet;
    private RippleRelativeLayout callButton;
    private RippleRelativeLayout messageButton;
    private RippleRelativeLayout deleteButton;

    /**
     * Each showProgress replaces the dialog and its bar and percent views, and uiHandler writes
     * into whichever views are current.
     */
    private MessageDialog progressDialog;
    private FreeRockSpringProgressView progressBar;
    private TextView progressPercent;
    /**
     * Time of the last progress message actually posted, used by updateProgress to throttle
     * updates to one per 200 ms.
     */
    private long lastProgressTime;

    /**
     * Adapter position saved by a long press, read by the action panel buttons in onClick. It
     * stays -1 until the first long press.
     */
    private int selectedPosition;

    public PrivateContactsController(BaseActivity activity, View rootView, PasswordInfo password, int type) {
        this.activity = activity;
        listType = type;
        importing = false;
        dataChanged = false;
        adapter = new PrivateEntryAdapter(activity);
        importer = new PrivacyMoveHelper(activity);
        passwordInfo = password;

        emptyView = rootView.findViewById(R.id.S8);
        tipFirst = (TextView) rootView.findViewById(R.id.wg);
        // The tips start as the numbers tips; updateEmptyState switches them when the list turns
        // out empty.
        tipFirst.setText(translate("privacy_number_tips_1"));
        tipSecond = (TextView) rootView.findViewById(R.id.xg);
        tipSecond.setText(translate("privacy_number_tips_2"));
        recyclerView = (FreeRockRecyclerView) rootView.findViewById(R.id.Tb);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOnItemClickListener(this);
        adapter = new PrivateEntryAdapter(activity);
        recyclerView.setAdapter(adapter);

        loadingHelper = new LoadingIndicator(rootView);

        // Must run after the views are found, because the panel listeners are this controller.
        initActionPanel(rootView);

        // Either event reaches onMessageReceived, which reloads the list. Both registrations hold
        // a reference to this controller until unregisterListeners removes them.
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.privacy_private_calllog_changed", this);
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.privacy_private_sms_changed", this);
    }

    /**
     * Check whether the target is null or empty.
     */
    protected boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Check whether the target is null or empty.
     */
    protected boolean isEmptyArray(long[] array) {
        // A zero-length array counts as empty, just like null, so callers skip imports of no ids.
        return array == null || array.length <= 0;
    }

    /**
     * Check whether importing is running.
     *
     * @return true if running, false otherwise
     */
    public boolean isImporting() {
        return importing;
    }

    /**
     * Reload private entries.
     */
    public void reloadList() {
        // Uses the type given at construction, whatever type an earlier direct loadEntries call
        // used.
        loadEntries(listType);
    }

    /**
     * Load private entries.
     */
    public void loadEntries(final int type) {
        // Set before the task starts, so isImporting is true as soon as this returns.
        importing = true;
        loadTask = new BackgroundTask<Void, Void, ArrayList<PrivateEntry>>() {

            @Override
            protected void onPreExecute() {
                loadingHelper.show();
                emptyView.setVisibility(View.GONE);
            }

            @Override
            protected ArrayList<PrivateEntry> doInBackground(Void... params) {
                ArrayList<PrivateEntry> result = new ArrayList<PrivateEntry>();
                PrivacyDao dao = PrivacyDao.getInstance();
                ArrayList<PrivacyContactRecord> records;
                // TYPE_SINGLE loads only marked contacts; every other type loads all contact
                // records.
                if (type == TYPE_SINGLE) {
                    records = dao.queryMarkedContacts(passwordInfo);
                } else {
                    records = dao.queryContactRecords(passwordInfo);
                }
                // Returns the empty list, and onPostExecute then shows the empty view.
                if (isEmptyCollection(records)) {
                    return result;
                }
                // These records are paired with contacts by phone number below. Each one that
                // matches is consumed.
                ArrayList<PrivacyRecord> latests = dao.queryLatestBlockedRecords(passwordInfo);
                ArrayList<PrivateEntry> entries = new ArrayList<PrivateEntry>();
                final int contactTotal = records.size();
                // Contacts are walked from the end. Their final order comes from the sort, not
                // from this loop.
                for (int i = contactTotal - 1; i >= 0; i--) {
                    PrivacyContactRecord record = records.get(i);

                    PrivateEntry entry = null;
                    boolean matched = false;
                    // Checked on each pass because matched records are removed from latests, so
                    // the list can run empty partway through.
                    final boolean queryLatest = !isEmptyCollection(latests);
                    if (queryLatest) {
                        final int size = latests.size();
                        for (int j = size - 1; j >= 0; j--) {
                            PrivacyRecord one = latests.get(j);
                            // Only the first record found from the end with the same number is
                            // used; the break stops the search.
                            if (MediaHelper.isSamePhoneNumber(one.number, record.number)) {
                                // A record with a date of -1 or less matches but attaches nothing,
                                // so the contact falls through to fillRecordDetails below.
                                if (one.date > -1) {
                                    record.callLog = one.callLog;
                                    record.shortMessage = one.shortMessage;
                                    // This entry comes out checked only if countRecords returns
                                    // more than 0, because the PrivateEntry constructor clears
                                    // checked otherwise.
                                    entry = new PrivateEntry(record, true, dao.countRecords(passwordInfo, record.number));
                                    matched = true;
                                }
                                // The matched record is removed even when its date was rejected,
                                // so it can pair with at most one contact.
                                latests.remove(j);
                                break;
                            }
                        }
                    }

                    // Fallback for contacts without a usable match: a successful fillRecordDetails
                    // gives an unchecked entry with count 0, and a failed one drops the contact
                    // from the list.
                    if ((!matched || entry == null) && dao.fillRecordDetails(passwordInfo, record)) {
                        entry = new PrivateEntry(record);
                    }
                    if (entry != null) {
                        // The photo is looked up here on the background thread, so binding never
                        // queries contacts.
                        entry.setAvatar(ContactReader.getContactPhoto(activity, record.number));
                        entries.add(entry);
                    }
                }
                records.clear();
                if (!isEmptyCollection(result)) {
                    Collections.sort(result, new RecentFirstComparator());
                }
                if (!isEmptyCollection(entries)) {
                    // Sorted newest first by RecentFirstComparator, then appended to the result
                    // that is returned.
                    Collections.sort(entries, new RecentFirstComparator());
                    result.addAll(entries);
                    entries.clear();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<PrivateEntry> result) {
                // When the activity is closing, the indicator, the importing flag and the adapter
                // are all left untouched.
                if (activity.isFinishing()) {
                    return;
                }
                loadingHelper.hide();
                importing = false;
                adapter.setItems(result);
                // Chooses between the list and the empty view with its tips.
                updateEmptyState(!isEmptyCollection(result));
            }
        };
        loadTask.execute();
    }

    /**
     * The host activity must forward its results here. Each branch acts only on RESULT_OK with
     * non-null data, and the payload comes from extras named param1 to param5.
     */
    public void onActivityResultHandled(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PRIVATE_NUMBER: { // Private number page
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean changed = data.getBooleanExtra("param1", false);
                    if (changed) {
                        dataChanged = true;
                        reloadList();
                    }
                }
                break;
            }
            case REQUEST_ADD: { // Add page
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Defaults to -2 so a missing extra falls through to default. The value -1
                    // means the add page asked for the private number page instead.
                    int actionId = data.getIntExtra("param1", -2);
                    switch (actionId) {
                        case PrivacyAddressBookAddActivity.MODE_PHONE_NUMBERS: { // Add from call log and SMS
                            ArrayList<String> numbers = data.getStringArrayListExtra("param2");
                            if (!isEmptyCollection(numbers)) {
                                // Numbers picked on the add page have their call logs and SMS
                                // moved as a whole, using progress type 1.
                                importCallLogAndSms(numbers);
                            }
                            break;
                        }
                        case PrivacyAddressBookAddActivity.MODE_CALL_LOGS: { // add from call logs
                            long[] callLogs = data.getLongArrayExtra("param2");
                            if (!isEmptyArray(callLogs)) {
                                importCallLogs(callLogs);
                            }
                            break;
                        }
                        case PrivacyAddressBookAddActivity.MODE_MESSAGES: { // add from SMS
                            long[] sms = data.getLongArrayExtra("param2");
                            if (!isEmptyArray(sms)) {
                                importSms(sms);
                            }
                            break;
                        }
                        case -1: {
                            openPrivateNumberPage();
                            break;
                        }
                        default: break;
                    }
                }
                break;
            }
            case REQUEST_DETAILS: { // Details page
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int success = data.getIntExtra("param1", -1);
                    // A success of 1 reloads only when the page reports a removal. A success of 2
                    // always reloads and then reopens the details page with the returned name,
                    // number, type (default 2) and option (default 0). It uses the same request
                    // code, so that page's result also comes back here.
                    if (success == 1) {
                        boolean removed = data.getBooleanExtra("param2", false);
                        if (removed) {
                            dataChanged = true;
                            reloadList();
                        }
                    } else if (success == 2) {
                        dataChanged = true;
                        reloadList();
                        String name = data.getStringExtra("param2");
                        String number = data.getStringExtra("param3");
                        int type = data.getIntExtra("param4", 2);
                        int bothOption = data.getIntExtra("param5", 0);
                        Intent intent = PrivacyAddressBookDetailsActivity.createIntent(activity, name, number, type, bothOption, passwordInfo);
                        startActivityFor(intent, requestCode);
                    }
                }
                break;
            }
            case REQUEST_ADD_FROM_NUMBER: { // Add from number page
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // This page returns its numbers in param2 only. They are first added as
                    // contacts and then offered for import.
                    ArrayList<String> phoneNumbers = data.getStringArrayListExtra("param2");
                    if (!isEmptyCollection(phoneNumbers)) {
                        importPhoneNumbers(phoneNumbers);
                    }
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Finds the panel views, wires their clicks to onClick and sets the translated button texts.
     */
    private void initActionPanel(View rootView) {
        actionPanel = rootView.findViewById(R.id.X9);
        actionPanel.setOnClickListener(this);
        actionSheet = actionPanel.findViewById(R.id.B4);
        callButton = (RippleRelativeLayout) actionPanel.findViewById(R.id.o9);
        callButton.setOnClickListener(this);
        ((TextView) callButton.findViewById(R.id.Re)).setText(translate("privacy_call_up"));
        messageButton = (RippleRelativeLayout) actionPanel.findViewById(R.id.q9);
        messageButton.setOnClickListener(this);
        ((TextView) messageButton.findViewById(R.id.bf)).setText(translate("privacy_send_messages"));
        deleteButton = (RippleRelativeLayout) actionPanel.findViewById(R.id.p9);
        deleteButton.setOnClickListener(this);
        ((TextView) deleteButton.findViewById(R.id.Se)).setText(translate("delete"));
        selectedPosition = -1;
        // The panel is briefly visible so it gets one layout pass. The listener then removes
        // itself and hides the panel, so it starts hidden but already measured for the relative
        // slide animations.
        actionPanel.setVisibility(View.VISIBLE);
        actionPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewUtils.removeLayoutListener(actionPanel, this);
                actionPanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shown after numbers were added. Cancel only reloads the list. Import moves those numbers'
     * call logs and SMS, and showImportResult reloads when that finishes.
     */
    private void showImportPrompt(final List<String> selectedPhoneNumber) {
        LollipopDialog dialog = new LollipopDialog(activity);
        dialog.setMessage(translate("privacy_add_private_success_tips"));
        dialog.setNegativeButton(translate("cancel"), new OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                reloadList();
            }
        });
        dialog.setPositiveButton(translate("import_str"), new OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                importCallLogAndSms(selectedPhoneNumber);
            }
        });
        dialog.showDialog();
    }

    /**
     * Add the selected phone numbers to the private list.
     *
     * @param selectedPhoneNumber selected phone numbers
     */
    protected void importPhoneNumbers(final List<String> selectedPhoneNumber) {
        // Adds each number as a private contact record on a background thread. A non-zero
        // updateContactRecord result counts as added. The list is not reloaded here; that waits
        // for the prompt.
        BackgroundTask<Void, Void, ArrayList<String>> task = new BackgroundTask<Void, Void, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                showProgress(translate("privacy_add_private_phone_number"));
            }

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> success = new ArrayList<String>();
                PrivacyDao dao = PrivacyDao.getInstance();
                for (String number : selectedPhoneNumber) {
                    String name = MediaHelper.getContactName(number);
                    // Falls back to the number itself when no contact name is found, so every
                    // record gets a non-empty label.
                    if (TextUtils.isEmpty(name)) {
                        name = number;
                    }
                    if (dao.updateContactRecord(passwordInfo, number, name, null) != 0) {
                        success.add(number);
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                dismissProgress();
                if (isEmptyCollection(result)) {
                    // onImportStateChanged is an empty hook in this class and receives whether any
                    // number was added.
                    onImportStateChanged(false);
                } else {
                    onImportStateChanged(true);
                    dataChanged = true;
                    showImportPrompt(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Show action panel.
     */
    private void showActionPanel(int position) {
        // Saves the long-pressed position for the buttons and brings the panel above its siblings.
        // It fades the panel in and slides the sheet up. The buttons stay disabled for the 300 ms
        // slide and are re-enabled when it ends, so taps during the animation are ignored.
        selectedPosition = position;
        actionPanel.setVisibility(View.VISIBLE);
        ViewParent parent = actionPanel.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.bringChildToFront(actionPanel);
        }
        // Fades from 0 to the panel's current alpha; with alpha 1.0 that is a full 0-to-1 fade.
        Animation alphaAnim = new AlphaAnimation(0.0f, actionPanel.getAlpha());
        alphaAnim.setDuration(300L);
        actionPanel.startAnimation(alphaAnim);

        // The Y delta goes from one full sheet height below its place back to 0, so the sheet
        // slides up from under the bottom edge.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(300L);
        animation.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                callButton.setEnabled(true);
                messageButton.setEnabled(true);
                deleteButton.setEnabled(true);
            }
        });
        actionSheet.startAnimation(animation);
        callButton.setEnabled(false);
        messageButton.setEnabled(false);
        deleteButton.setEnabled(false);
        if (popupListener != null) {
            popupListener.onShowStart();
        }
    }

    /**
     * Hide action panel.
     */
    private void hideActionPanel() {
        // The panel stays unclickable until the slide-out ends, so a tap on it cannot start
        // another hide meanwhile. At the end it is set GONE and popupListener.onDismiss runs.
        actionPanel.setClickable(false);
        Animation alphaAnim = new AlphaAnimation(actionPanel.getAlpha(), 0.0f);
        alphaAnim.setDuration(300L);
        actionPanel.startAnimation(alphaAnim);

        // Slides the sheet down by its own height, the reverse of showActionPanel.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(300L);
        animation.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                actionPanel.setClickable(true);
                actionPanel.setVisibility(View.GONE);
                if (popupListener != null) {
                    popupListener.onDismiss();
                }
            }
        });
        actionSheet.startAnimation(animation);
        // The buttons stay disabled once hidden; the next showActionPanel re-enables them after
        // its animation.
        callButton.setEnabled(false);
        messageButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    /**
     * Opens the dialer for the entry's number when the adapter returns an entry with a record at
     * that position; otherwise it does nothing.
     */
    protected void dialEntry(int position) {
        PrivateEntry entry = adapter.getItem(position);
        if (entry != null && entry.record != null) {
            MediaHelper.dialNumber(activity, entry.record.number);
        }
    }

    protected void sendMessageTo(int position) {
        PrivateEntry entry = adapter.getItem(position);
        if (entry != null && entry.record != null) {
            MediaHelper.sendSms(activity, entry.record.number);
        }
    }

    /**
     * Asks before deleting. A negative position deletes every adapter item, and any other position
     * deletes the single entry there. The delete mode passed on is always 1, and type goes on to
     * filterPrivateEntries.
     */
    public void confirmDelete(final int position, final int type) {
        LollipopDialog dialog = new LollipopDialog(activity);
        dialog.applyDefaultStyle();
        dialog.setMessageGravity(Gravity.CENTER);
        if (type == TYPE_NONE) {
            // The blank lines pad the centred message inside the dialog.
            dialog.setMessage("\n" + translate("privacy_elete_phone_number_tips") + "\n");
        } else {
            dialog.setMessage("\n" + translate("privacy_delete_private_number_tips") + "\n");
        }
        dialog.setTitleText(translate("delete"));
        dialog.setNegativeButton(translate("cancel"), null);
        dialog.setPositiveButton(translate("continue_str"), new OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                if (position < 0) {
                    deleteEntries(1, adapter.getAllItems(), type);
                } else {
                    ArrayList<PrivateEntry> selectedEntries = new ArrayList<PrivateEntry>();
                    PrivateEntry selected = adapter.getItem(position);
                    if (selected != null) {
                        selectedEntries.add(selected);
                        deleteEntries(1, selectedEntries, type);
                    }
                }
            }
        });
        dialog.showDialog();
    }

    /**
     * Delete private entries.
     *
     * @param type the type, 1: delete, 2: restore
     * @param list The entries to delete
     */
    private void deleteEntries(final int type, final List<PrivateEntry> list, final int dialogType) {
        // Runs a delete (mode 1) or restore (mode 2) on a background thread. The helpers return
        // the entries they handled, taken out of the list passed in. Those entries are then
        // removed from the adapter, and an empty or null result is reported as failure.
        BackgroundTask<Void, Void, List<PrivateEntry>> task = new BackgroundTask<Void, Void, List<PrivateEntry>>() {

            @Override
            protected void onPreExecute() {
                if (type == 1) {
                    showProgress(translate("delete_private_phone_number"));
                } else {
                    showProgress(translate("restore_private_phone_number"));
                }
            }

            @Override
            protected List<PrivateEntry> doInBackground(Void... params) {
                if (type == 1) {
                    return filterPrivateEntries(list, dialogType);
                } else if (type == 2) {
                    return deleteLinkedRecords(list);
                }
                // Any other mode returns null, which onPostExecute treats as a failure.
                return null;
            }

            @Override
            protected void onPostExecute(List<PrivateEntry> result) {
                dismissProgress();
                if (isEmptyCollection(result)) {
                    onDeleteFinished(type, false);
                } else {
                    List<PrivateEntry> currentList = adapter.getItems();
                    for (PrivateEntry entry : result) {
                        // Removal goes by equals, and PrivateEntry does not override it, so only
                        // the very same entry objects leave the adapter list.
                        currentList.remove(entry);
                    }
                    // The helpers return the list they were given, so this also clears that caller
                    // list.
                    result.clear();
                    adapter.clearSelection();
                    onDeleteFinished(type, true);
                }
            }
        };
        task.execute();
    }

    /**
     * On failure shows the failure toast. On success marks the data changed, then shows the empty
     * view when no items remain or refreshes the list otherwise. The empty tips are not updated
     * here.
     */
    protected void onDeleteFinished(int type, boolean success) {
        if (!success) {
            showToast(translate("delete_failed_str"));
        } else {
            dataChanged = true;
            if (adapter.getItemCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the list or the empty view with its tips.
     */
    protected void updateEmptyState(boolean hasItems) {
        // The tips depend on listType: type 0 shows one no-contact tip, and other types show both
        // number tips.
        if (hasItems) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (listType == 0) {
                tipFirst.setText(translate("privacy_no_contact_tips"));
                tipSecond.setVisibility(View.GONE);
            } else {
                tipFirst.setText(translate("privacy_number_tips_1"));
                tipSecond.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void restoreEntries() {
        // Mode 2 restores every entry; the delete type of 0 is ignored on the restore path.
        deleteEntries(2, adapter.getAllItems(), 0);
    }

    /**
     * Import call logs.
     */
    protected void importCallLogs(long[] ids) {
        showProgress(translate("privacy_import_calllog"));
        importing = true;
        new Thread() {

            public void run() {
                importer.moveCallLogs(ids, passwordInfo, new MoveProgressListener() {

                    @Override
                    public void onProgress(float progress) {
                        updateProgress(2, (int) progress);
                    }

                    @Override
                    public void onComplete(MoveResult result) {
                        onImportFinished(2, result);
                    }
                });
            }
        }.start();
    }

    /**
     * Import SMS.
     */
    protected void importSms(long[] ids) {
        // Same flow as importCallLogs for SMS ids, with type 3 for progress and result.
        showProgress(translate("privacy_import_sms"));
        importing = true;
        new Thread() {

            public void run() {
                importer.moveSms(ids, passwordInfo, new MoveProgressListener() {

                    @Override
                    public void onProgress(float progress) {
                        updateProgress(3, (int) progress);
                    }

                    @Override
                    public void onComplete(MoveResult result) {
                        onImportFinished(3, result);
                    }
                });
            }
        }.start();
    }

    /**
     * Import call logs and SMS.
     */
    protected void importCallLogAndSms(final List<String> numbers) {
        // Moves every call log and SMS of the given numbers, with type 1. The same type codes
        // select the counters in showImportResult.
        showProgress(translate("privacy_import_calllog_sms"));
        importing = true;
        new Thread() {

            public void run() {
                importer.moveNumbers(numbers, passwordInfo, new MoveProgressListener() {

                    @Override
                    public void onProgress(float progress) {
                        updateProgress(1, (int) progress);
                    }

                    @Override
                    public void onComplete(MoveResult result) {
                        onImportFinished(1, result);
                    }
                });
            }
        }.start();
    }

    /**
     * Update progress.
     *
     * @param type the type
     * @param percent the percent of total progress
     */
    private void updateProgress(int type, final int percent) {
        // Called from worker threads. Drops any update that comes within 200 ms of the last posted
        // one, except 100. For example, 30% at t=1000 is posted, 45% at t=1150 is dropped, and
        // 100% at t=1160 is posted. The message carries the type in arg1 and the percent in arg2,
        // and the handler uses only arg2.
        long now = System.currentTimeMillis();
        if (now - lastProgressTime < 200 && percent != 100) {
            return;
        }
        lastProgressTime = now;
        Message message = uiHandler.obtainMessage(1, type, percent);
        message.sendToTarget();
    }

    /**
     * onComplete may run on the mover's worker thread, so all state and UI changes go through
     * runOnUiThread.
     */
    private void onImportFinished(final int type, final MoveResult result) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                importing = false;
                dismissProgress();
                showImportResult(type, result);
            }
        });
    }

    /**
     * Picks counters by type. For example, type 1 with callLogTotal 3, smsTotal 2, callLogMoved 0
     * and smsMoved 2 gives total 5 and moved 2, so the list reloads and any result message is
     * shown. A total of 0 shows a toast and reloads. A non-zero total with nothing moved shows the
     * failure dialog and does not reload.
     */
    protected void showImportResult(int type, MoveResult result) {
        int moveTotal = 0;
        int movedCount = 0;
        if (type == 1) { // call logs and SMS
            moveTotal = result.callLogTotal + result.smsTotal;
            movedCount = result.callLogMoved + result.smsMoved;
        } else if (type == 2) { // call logs
            moveTotal = result.callLogTotal;
            movedCount = result.callLogMoved;
        } else if (type == 3) { // SMS
            moveTotal = result.smsTotal;
            movedCount = result.smsMoved;
        }
        if (moveTotal == 0) { // no records matched
            dataChanged = true;
            showToast(translate("privacy_phone_number_no_record_tips"));
            loadEntries(listType);
        } else if (movedCount == 0) {
            showMessageDialog(translate("privacy_record_import_failed_tips"));
        } else { // had been moved
            dataChanged = true;
            if (!TextUtils.isEmpty(result.message)) {
                showMessageDialog(result.message);
            }
            loadEntries(listType);
        }
    }

    /**
     * Deletes the entries from the private list; returns the entries that were removed.
     */
    private List<PrivateEntry> filterPrivateEntries(List<PrivateEntry> entries, int type) {
        // Runs on the delete background thread and walks from the end, so remove(i) never shifts
        // an index still to be visited. Progress is (total - i) * 100 / total; with 4 entries that
        // is 25 at i=3 and 100 at i=0, and the 100 always passes the throttle. Null entries and
        // failed removals are dropped, so the returned list holds only removed entries.
        if (isEmptyCollection(entries)) {
            return entries;
        }
        PrivacyDao dao = PrivacyDao.getInstance();
        final int total = entries.size();
        for (int i = total - 1; i >= 0; i--) {
            int percent = (total - i) * 100 / total;
            updateProgress(-1, percent);
            PrivateEntry entry = entries.get(i);
            boolean success = false;
            if (entry != null) {
                // For a single-marked list, a number that countTableBRecords still counts is only
                // re-marked by record id. Otherwise its number is removed from the contact record.
                if (type == TYPE_SINGLE) {
                    int count = dao.countTableBRecords(passwordInfo, entry.record.number);
                    if (count > 0) {
                        success = dao.markRecordAsCall(passwordInfo, entry.record.id);
                    } else {
                        success = dao.removeContactRecordNumber(passwordInfo, entry.record);
                    }
                } else {
                    success = dao.removeContactRecord(passwordInfo, entry.record);
                }
            }
            if (!success) {
                entries.remove(i);
            }
        }
        return entries;
    }

    /**
     * Restores linked call logs, messages and contacts, then removes the entries from the private list;
     * returns the restored entries.
     */
    private List<PrivateEntry> deleteLinkedRecords(List<PrivateEntry> entries) {
        // Restores on the background thread. First it hands the call log and SMS attached to each
        // entry at load time to the interception services. Then, for each entry from the end, it
        // writes every private record for the number back through CallLogDao or SmsStore and
        // deletes each one written. An entry stays in the returned list only when all of its
        // records were restored and its number was removed from the private list.
        if (isEmptyCollection(entries)) {
            return entries;
        }
        ContactBatchBuilder contactBatch = new ContactBatchBuilder();
        CallLogDao callLogDao = new CallLogDao();
        SmsStore smsStore = new SmsStore();
        PrivacyDao dao = PrivacyDao.getInstance();
        ArrayList<CallLogInfo> callLogs = new ArrayList<CallLogInfo>();
        ArrayList<ShortMessageInfo> smsList = new ArrayList<ShortMessageInfo>();
        for (PrivateEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            PrivacyContactRecord record = entry.record;
            if (record == null) {
                continue;
            }
            if (record.callLog != null) {
                callLogs.add(record.callLog);
            }
            if (record.shortMessage != null) {
                smsList.add(record.shortMessage);
            }
        }
        if (!callLogs.isEmpty()) {
            CallLogInterceptionService.addCallLogs(callLogs);
            callLogs.clear();
        }
        if (!smsList.isEmpty()) {
            SmsInterceptionService.addSmsRecords(smsList);
            smsList.clear();
        }
        // Walks from the end so entries.remove(i) leaves the unvisited indexes in place.
        final int total = entries.size();
        for (int i = total - 1; i >= 0; i--) {
            PrivateEntry entry = entries.get(i);
            if (entry == null) {
                continue;
            }
            PrivacyContactRecord record = entry.record;
            if (record == null) {
                continue;
            }
            ArrayList<PrivacyRecord> linked = dao.queryAllRecordsByNumber(passwordInfo, record.number);
            // A null result skips every later step for this entry, including the contact save and
            // the removal.
            if (linked == null) {
                continue;
            }
            if (!isEmptyCollection(linked)) {
                final int size = linked.size();
                for (int j = size - 1; j >= 0; j--) {
                    PrivacyRecord one = linked.get(j);
                    if (one != null) {
                        if (one.callLog != null) {
                            // A failed insert, shown by a negative id, skips both the private
                            // delete and linked.remove, so the record stays in linked and blocks
                            // removal of the entry below.
                            if (callLogDao.insertCallLog(one.callLog) < 0L) {
                                continue;
                            }
                        } else if (one.shortMessage != null && smsStore.insertMessage(one.shortMessage) < 0L) {
                            continue;
                        }
                        // Records with neither a call log nor an SMS are deleted without any
                        // insert.
                        dao.deleteCallRecordById(passwordInfo, one.id);
                    }
                    linked.remove(j);
                    // Progress is the entry fraction times the record fraction. For example, with
                    // 2 entries, i=1, 4 records and j=3, it is 0.5 × 0.25 × 100 = 12. The last
                    // record of the last entry (i=0, j=0) gives 100.
                    int percent = (int) (((total - i) * 1.0f / total * (size - j) * 1.0f / size) * 100);
                    updateProgress(-2, percent);
                }
            }
            // For type 2 the number is saved as a system contact. When none is attached, a contact
            // with a single phone of type 1 is built from the number. A negative id or an
            // exception skips the removal below.
            if (record.type == 2) {
                if (record.contact == null) {
                    record.contact = new Contact();
                    ContactPhone contactPhone = new ContactPhone();
                    contactPhone.value = record.number;
                    contactPhone.type = 1;
                    record.contact.phone.add(contactPhone);
                }
                try {
                    if (contactBatch.saveContact(record.contact) < 0L) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // Removes the number from the private list only when linked is empty; an entry that is
            // not fully restored and removed is taken out of the returned list.
            if (!isEmptyCollection(linked) || !dao.removeContactRecordNumber(passwordInfo, record)) {
                entries.remove(i);
            }
        }
        return entries;
    }

    /**
     * UI Handler.
     */
    private Handler uiHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The views exist only after showProgress; until then, updates are dropped.
                    if (progressBar == null || progressPercent == null) {
                        return;
                    }
                    progressBar.setProgress(msg.arg2);
                    progressPercent.setText(msg.arg2 + "%");
                    break;
                default: break;
            }
        }
    };

    /**
     * The field keeps the dismissed dialog, and later progress messages still write into its
     * views.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Show progress.
     * @param title dialog title
     */
    protected void showProgress(String title) {
        // Closes any earlier dialog first, so only one progress dialog is shown at a time. It
        // cannot be cancelled, and the bar runs from 0 to 100 while uiHandler updates it and the
        // percent text.
        dismissProgress();
        progressDialog = new MessageDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(false);
        View ctView = progressDialog.setMessageContent(R.layout.V0);
        progressBar = (FreeRockSpringProgressView) ctView.findViewById(R.id.Xi);
        progressBar.setBackgroundColor(getColorById(R.color.x0));
        progressBar.setProgressColor(getColorById(R.color.h1));
        progressBar.setMax(100.0f);
        progressBar.setProgress(0.0f);
        TextView progressTitle = (TextView) ctView.findViewById(R.id.tj);
        progressTitle.setText(translate("completed"));
        progressPercent = (TextView) ctView.findViewById(R.id.Ui);
        progressDialog.show();
    }

    /**
     * Show message dialog.
     */
    private void showMessageDialog(String msg) {
        // Does nothing once the activity is finishing. The same text is used as both the title and
        // the body, and the dialog can be cancelled.
        if (activity.isFinishing()) {
            return;
        }
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setCancelable(true);
        messageDialog.setTitleText(msg);
        TextView messageView = new TextView(activity);
        messageView.setTextColor(getColorById(R.color.B));
        messageView.setTextSize(14.0f);
        messageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ViewUtils.setTextSafely(messageView, msg);
        messageDialog.setMessageContent(messageView);
        messageDialog.setPositiveButton(translate("ok"), null);
        messageDialog.show();
    }

    /**
     * Returns true when it started hiding, so the caller can treat the event as handled. The panel
     * stays VISIBLE during the slide-out, so a second call in that time starts another hide.
     */
    public boolean hideActionPanelIfShown() {
        int visibility = actionPanel.getVisibility();
        if (visibility == View.VISIBLE) {
            hideActionPanel();
            return true;
        }
        return false;
    }

    /**
     * Removes both event registrations made in the constructor and cancels the current load task,
     * if any.
     */
    public void unregisterListeners() {
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.privacy_private_calllog_changed", this);
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.privacy_private_sms_changed", this);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    public void setPopupListener(PopupListener listener) {
        popupListener = listener;
    }

    /**
     * Told when the action panel starts to show and when its hide animation has finished.
     */
    public interface PopupListener {

        public void onShowStart();

        public void onDismiss();
    }

    /**
     * Reports whether any add, import, delete or restore changed private data since construction.
     */
    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * Passes the password info as param1; the result returns under REQUEST_ADD.
     */
    public void openAddPage() {
        Intent intent = new Intent(activity, PrivacyAddressBookAddActivity.class);
        intent.putExtra("param1", passwordInfo);
        startActivityFor(intent, REQUEST_ADD);
    }

    public void openAddFromNumberPage() {
        Intent intent = new Intent(activity, PrivacyAddressBookAddFromNumberActivity.class);
        intent.putExtra("param1", passwordInfo);
        startActivityFor(intent, REQUEST_ADD_FROM_NUMBER);
    }

    public void openPrivateNumberPage() {
        startActivityFor(PrivacyAddressPrivacyNumberActivity.createIntent(activity, passwordInfo), REQUEST_PRIVATE_NUMBER);
    }

    /**
     * Every page in this class is started through here, so a subclass can route launches
     * elsewhere.
     */
    protected void startActivityFor(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onMessageReceived(Intent intent) {
        reloadList();
    }

    @Override
    public void onItemClick(FreeRockRecyclerView recyclerView, View view, int position, long id) {
        PrivateEntry entry = adapter.getItem(position);
        if (entry != null && entry.record != null) {
            PrivacyContactRecord record = entry.record;
            if (record.callLog == null && record.shortMessage == null) {
                Intent intent = PrivacyAddressBookNoContentActivity.createIntent(activity, record.label,
                        record.number, record.type, passwordInfo);
                startActivityFor(intent, REQUEST_DETAILS);
            } else {
                int addToContact = record.callLog != null ? 1 : 0;
                Intent intent = PrivacyAddressBookDetailsActivity.createIntent(activity, record.label, record.number,
                        record.type, addToContact, passwordInfo);
                startActivityFor(intent, REQUEST_DETAILS);
            }
        }
    }

    /**
     * Entry for sorting by date.
     */
    private class RecentFirstComparator implements Comparator<PrivateEntry> {

        @Override
        public int compare(PrivateEntry one, PrivateEntry two) {
            long oneTime = 0L;
            if (one.record.callLog != null) {
                oneTime = one.record.callLog.mCallDate;
            }
            if (one.record.shortMessage != null) {
                oneTime = one.record.shortMessage.date;
            }
            long twoTime = 0L;
            if (two.record.callLog != null) {
                twoTime = two.record.callLog.mCallDate;
            }
            if (two.record.shortMessage != null) {
                twoTime = two.record.shortMessage.date;
            }
            if (oneTime > twoTime) {
                return -1;
            } else if (oneTime < twoTime) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Private entry.
     */
    protected class PrivateEntry {

        public PrivacyContactRecord record;
        public boolean checked;
        public int count;
        public Bitmap avatar;

        public PrivateEntry(PrivacyContactRecord record) {
            this(record, false, 0);
        }

        public void setAvatar(Bitmap avatar) {
            this.avatar = avatar;
        }

        /**
         * checked is forced false when count is 0 or less; for example, (record, true, 0) yields
         * an unchecked entry.
         */
        public PrivateEntry(PrivacyContactRecord record, boolean selected, int count) {
            this.record = record;
            this.count = count;
            checked = count <= 0 ? false : selected;
        }
    }

    /**
     * Adapter of private entries
     */
    private class PrivateEntryAdapter extends SelectableAdapter<PrivateEntry, PrivateEntryHolder>
            implements View.OnLongClickListener {

        public PrivateEntryAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindItem(PrivateEntryHolder viewHolder, int position, PrivateEntry item, boolean selected) {
            if (item.avatar != null) {
                viewHolder.avatarView.setImageBitmap(item.avatar);
            } else {
                if (item.record.type == 1) {
                    viewHolder.avatarView.setImageResource(R.mipmap.n5);
                } else {
                    viewHolder.avatarView.setImageResource(R.mipmap.o5);
                }
            }
            if (item.checked) {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText(String.valueOf(item.count));
                viewHolder.summaryView.setTextColor(getColorById(R.color.w0));
            } else {
                viewHolder.countView.setVisibility(View.GONE);
                viewHolder.summaryView.setTextColor(getColorById(R.color.o0));
            }
            viewHolder.nameView.setText(item.record.label);
            if (item.record.callLog != null) {
                int type = item.record.callLog.mCallType;
                String dateText = PrivacyHelperBase.formatTime(item.record.callLog.mCallDate);
                viewHolder.dateView.setText(dateText);
                switch (type) {
                    case 2: {
                        viewHolder.summaryView.setText(translate("privacy_outgoing_call"));
                        break;
                    }
                    case 1: {
                        viewHolder.summaryView.setText(translate("privacy_incoming_call"));
                        break;
                    }
                    case 3: {
                        viewHolder.summaryView.setText(translate("privacy_missed_call"));
                        break;
                    }
                    default: {
                        viewHolder.summaryView.setText(translate("privacy_missed_call"));
                        break;
                    }
                }
            } else if (item.record.shortMessage != null) {
                String dateText = PrivacyHelperBase.formatTime(item.record.shortMessage.date);
                viewHolder.dateView.setText(dateText);
                viewHolder.summaryView.setText(item.record.shortMessage.body);
            } else {
                viewHolder.dateView.setText("");
                viewHolder.summaryView.setText(translate("privacy_no_records_found"));
            }
            // The position is kept as a tag so onLongClick can find the row; it is reset on every
            // bind.
            viewHolder.rootView.setTag(position);
            viewHolder.rootView.setOnLongClickListener(this);
        }

        @Override
        public PrivateEntryHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            View v = inflater.inflate(R.layout.c3, parent, false);
            PrivateEntryHolder viewHolder = new PrivateEntryHolder(v, this);
            return viewHolder;
        }

        @Override
        public void onItemClick(View view, int position) {
            PrivateContactsController.this.onItemClick(recyclerView, view, position, getItemId(position));
        }

        @Override
        public boolean onLongClick(View v) {
            // Reads the tag set in bindItem. An out-of-range position returns false, so the long
            // press is not consumed.
            int position = (Integer) v.getTag();
            if (position < 0 || position >= getItemCount()) {
                return false;
            }

            showActionPanel(position);

            return true;
        }
    }

    protected static class PrivateEntryHolder extends BaseViewHolder {

        public View rootView;
        public ImageView avatarView;
        public TextView countView;
        public TextView nameView;
        public TextView dateView;
        public TextView summaryView;

        public PrivateEntryHolder(View v, PrivateEntryAdapter adapter) {
            super(v, adapter);
            // rootView is found as the clickable view, and bindItem attaches the long-click
            // listener to it.
            rootView = findClickableView(v, R.id.xc);
            avatarView = (ImageView) findView(v, R.id.X7);
            countView = (TextView) findView(v, R.id.ch);
            nameView = (TextView) findView(v, R.id.Hf);
            dateView = (TextView) findView(v, R.id.M4);
            summaryView = (TextView) findView(v, R.id.Q4);
        }
    }

    protected String translate(String key) {
        // Keys are looked up through LanguageResourceLoader, not through Android string resources.
        return LanguageResourceLoader.getString(key);
    }

    protected int getColorById(int id) {
        return activity.getResources().getColor(id);
    }

    /**
     * Only later loads and actions use the new value; the list is not reloaded.
     */
    public void setPasswordInfo(PasswordInfo passwordInfo) {
        this.passwordInfo = passwordInfo;
    }

    @Override
    public void onClick(View v) {
        // Tapping the panel backdrop only hides it. Each button acts on selectedPosition from the
        // last long press and then hides the panel. Delete opens its confirmation first.
        int id = v.getId();
        if (id == R.id.X9) { // hide action panel
            hideActionPanel();
        } else if (id == R.id.o9) { // call up
            dialEntry(selectedPosition);
            hideActionPanel();
        } else if (id == R.id.q9) { // send message
            sendMessageTo(selectedPosition);
            hideActionPanel();
        } else if (id == R.id.p9) { // delete
            confirmDelete(selectedPosition, TYPE_NONE);
            hideActionPanel();
        }
    }

    public void showToast(String message) {
        // Does nothing once the activity is finishing. Otherwise it shows a long toast near the
        // bottom.
        if (activity.isFinishing()) {
            return;
        }
        CustomToast customToast = new CustomToast(activity);
        customToast.setMessageText(message);
        customToast.setDuration(Toast.LENGTH_LONG);
        customToast.showBottom(50);
    }

    protected PopupWindow showPopupWindow(View parentView, View contentView) {
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set because PopupWindow needs one for outside touches to
        // dismiss it. The window is returned so the caller can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        return popupWindow;
    }

    /**
     * Empty hook that importPhoneNumbers calls with whether any number was added.
     */
    protected void onImportStateChanged(boolean show) {}
}
