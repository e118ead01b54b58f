/*
 * Shows a searchable, checkable list of one content type, chosen by the int extra "param1", and
 * returns the confirmed rows as an activity result. The five types are contacts, recent calls,
 * recent messages, call-log records and SMS records. onAfterCreate loads rows on a worker thread
 * through RecentContactLoader into the shared items list, then on the UI thread either hands them
 * to the inner SelectAdapter or shows an empty tip. The adapter binds each SelectItem according to
 * contentType, and its choice callbacks enable the confirm button once any row is checked. Typing
 * in the search field rebuilds the adapter's rows from items by substring match. On confirm, types
 * 1 to 3 return phone numbers in "param2", and types 4 and 5 return a long array of record ids
 * there.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyHelperBase;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.RecentContactLoader;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick contacts, call logs or messages to hide.
 */
public class PrivacyHideContentSelectActivity extends BaseContactAndSMSActivity
        implements FreeRockRecyclerView.OnItemClickListener, SelectableAdapter.OnChoiceListener {
    /**
     * Values of contentType, read from the "param1" extra and echoed back in the result's
     * "param1". Types 1 to 3 return phone numbers and types 4 and 5 return record ids.
     */
    public static final int TYPE_CONTACTS = 1;

    public static final int TYPE_CALL_LOGS = 2;

    public static final int TYPE_SMS_LOGS = 3;

    public static final int TYPE_HIDE_CALL_LOG = 4;

    public static final int TYPE_HIDE_MESSAGES = 5;

    private FreeRockRecyclerView recyclerView;

    private RecentContactLoader dataSource;

    private TextView titleView4;

    private LoadingIndicator loader;

    private SelectAdapter adapter;

    private TextView emptyTipView;

    private Button cancelButton;

    private Button confirmButton;

    private RelativeLayout searchBar;

    private EditText searchEdit;

    private InputMethodManager inputMethodManager;

    private ImageView searchIcon;

    /**
     * One of the TYPE_ constants; it decides the title, which loader call fills the list, how rows
     * are bound and which result is built. It is set in registerEvents and defaults to
     * TYPE_CONTACTS.
     */
    private int contentType;

    /**
     * Full, unfiltered list filled once by the worker thread in onAfterCreate. filterItems always
     * scans this list rather than the adapter's current rows, so shortening the query brings
     * earlier rows back.
     */
    private List<SelectItem> items = new ArrayList<SelectItem>();

    /**
     * Refilters on every edit, passing the whole current text as the query; the other two
     * callbacks do nothing.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.filterItems(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected String getTitleData() {
        // Any contentType outside the five constants leaves the title as an empty string.
        String titleString = "";
        switch (contentType) {
            case TYPE_CONTACTS:
                titleString = getLocalizedString("from_contacts");
                break;
            case TYPE_CALL_LOGS:
                titleString = getLocalizedString("from_call_logs");
                break;
            case TYPE_HIDE_CALL_LOG:
                titleString = getLocalizedString("hide_call_log");
                break;
            case TYPE_SMS_LOGS:
                titleString = getLocalizedString("from_sms_logs");
                break;
            case TYPE_HIDE_MESSAGES:
                titleString = getLocalizedString("hide_messages");
                break;
        }

        return titleString;
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // getTitleData, which onInitData calls, reads contentType, so it has to be set first for
        // the title to match. A missing intent or a missing extra both give TYPE_CONTACTS.
        Intent intent = getIntent();
        if (intent == null) {
            contentType = TYPE_CONTACTS;
        } else {
            contentType = intent.getIntExtra("param1", TYPE_CONTACTS);
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        setContentView(R.layout.p3);
        titleView4 = findViewById(R.id.sg);
        titleView4.setText(getTitleData());
        searchBar = findViewById(R.id.rg);
        // The search bar stays hidden until the search icon is clicked, which then shows it in
        // place of the title.
        searchBar.setVisibility(View.GONE);
        searchEdit = findViewById(R.id.qg);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.addTextChangedListener(searchWatcher);
        inputMethodManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        searchIcon = (ImageView) findClickableView(R.id.pg);
        searchIcon.setVisibility(View.VISIBLE);

        loader = new LoadingIndicator(this);

        recyclerView = findViewById(R.id.x9);
        adapter = new SelectAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this);
        adapter.setChoiceListener(this);

        emptyTipView = findViewById(R.id.qa);

        findClickableView(R.id.kg);

        cancelButton = (Button) findClickableView(R.id.V3);
        cancelButton.setText(getLocalizedString("cancel"));
        confirmButton = (Button) findClickableView(R.id.W3);
        confirmButton.setText(getLocalizedString("ok"));

        // Confirm starts disabled and is re-enabled only by onCheckedCountChanged once at least
        // one row is checked.
        confirmButton.setEnabled(false);
        confirmButton.setTextColor(getThemeColor(R.color.o0));

        dataSource = new RecentContactLoader(this);
    }

    @Override
    protected void onAfterCreate() {
        // Disables the buttons and the search icon while loading. Cancel and search are re-enabled
        // on the UI thread afterwards, but confirm stays disabled until a row is checked.
        loader.show();
        confirmButton.setEnabled(false);
        confirmButton.setTextColor(getThemeColor(R.color.o0));
        cancelButton.setEnabled(false);
        cancelButton.setTextColor(getThemeColor(R.color.o0));
        searchIcon.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                // Checked only once at the start, so finishing while the reads below run does not
                // stop them.
                if (isFinishing()) {
                    return;
                }

                // The two hide types load full records (CallLogInfo, ShortMessageInfo), while the
                // other three load ContactItem rows from different loader calls. Each source list
                // is cleared after its elements are wrapped, and items keeps its own references to
                // them.
                if (contentType == TYPE_HIDE_CALL_LOG) {
                    List<CallLogInfo> calllogs = dataSource.readCallLogs();
                    if (calllogs != null && !calllogs.isEmpty()) {
                        for (CallLogInfo info : calllogs) {
                            items.add(new SelectItem(info));
                        }
                        calllogs.clear();
                    }
                } else if (contentType == TYPE_HIDE_MESSAGES) {
                    List<ShortMessageInfo> messages = dataSource.readSms();
                    if (messages != null && !messages.isEmpty()) {
                        for (ShortMessageInfo info : messages) {
                            items.add(new SelectItem(info));
                        }
                        messages.clear();
                    }
                } else {
                    List<RecentContactLoader.ContactItem> contacts = null;
                    if (contentType == TYPE_CONTACTS) {
                        contacts = dataSource.getContacts();
                    } else if (contentType == TYPE_CALL_LOGS) {
                        contacts = dataSource.getRecentCalls();
                    } else if (contentType == TYPE_SMS_LOGS) {
                        contacts = dataSource.getRecentMessages();
                    }

                    if (contacts != null && !contacts.isEmpty()) {
                        for (RecentContactLoader.ContactItem contact : contacts) {
                            items.add(new SelectItem(contact));
                        }
                        contacts.clear();
                    }
                }

                // Views may only be changed on the UI thread, so the loaded result is applied
                // here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no rows, the list is hidden and a type-specific tip is shown.
                        // Confirm then can never be enabled, so only cancel or the view with id kg
                        // can leave the screen.
                        if (items.isEmpty()) {
                            emptyTipView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            if (contentType == TYPE_CONTACTS) {
                                emptyTipView.setText(getLocalizedString("no_contact_tips"));
                            } else if (contentType == TYPE_CALL_LOGS || contentType == TYPE_HIDE_CALL_LOG) {
                                emptyTipView.setText(getLocalizedString("no_calllog_tips"));
                            } else if (contentType == TYPE_SMS_LOGS || contentType == TYPE_HIDE_MESSAGES) {
                                emptyTipView.setText(getLocalizedString("no_sms_tips"));
                            }
                        } else {
                            // Gives the adapter the loaded rows; later searches replace them with
                            // filtered lists built from items.
                            adapter.setItems(items);
                            emptyTipView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // update adapter
                            adapter.notifyDataSetChanged();
                        }

                        cancelButton.setEnabled(true);
                        cancelButton.setTextColor(getThemeColor(R.color.B));

                        searchIcon.setEnabled(true);
                        loader.hide();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onItemClick(FreeRockRecyclerView recyclerView, View view, int position, long id) {
        // Selection is handled inside SelectableAdapter.selectItem, and count changes come back
        // through onCheckedCountChanged below.
        adapter.selectItem(position);
    }

    @Override
    public void onCheckedPositionChanged(int position) {
    }

    @Override
    public void onCheckedCountChanged(int checkedCount) {
        // Example: checking a first row gives a count of 1, which enables confirm with the color
        // used for enabled text. Unchecking it gives 0 and restores the disabled state set in
        // onInitData.
        if (checkedCount > 0) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(getThemeColor(R.color.B));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getThemeColor(R.color.o0));
        }
    }

    @Override
    protected void viewOnClick(View v) {
        int vId = v.getId();
        if (vId == R.id.kg) {
            finish();
        } else if (vId == R.id.pg) {
            // Replaces the title and icon with the search bar, focuses the field and opens the
            // soft keyboard. Nothing in this class hides the bar again.
            titleView4.setVisibility(View.GONE);
            searchIcon.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();

            inputMethodManager.showSoftInput(searchEdit, 0);
        } else if (vId == R.id.V3) {
            finish();
        } else if (vId == R.id.W3) {
            // Number results carry a String list in "param2". The activity finishes only when that
            // list is non-empty; otherwise the click does nothing.
            if (contentType == TYPE_CONTACTS
                    || contentType == TYPE_CALL_LOGS
                    || contentType == TYPE_SMS_LOGS) {
                ArrayList<String> phones = adapter.getSelectedNumbers();
                if (phones != null && !phones.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("param1", contentType);
                    intent.putStringArrayListExtra("param2", phones);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else if (contentType == TYPE_HIDE_CALL_LOG
                    || contentType == TYPE_HIDE_MESSAGES) {
                // Record results carry a long array in "param2". getSelectedIds returns null
                // instead of an empty array, and in that case the activity stays open.
                long[] ids = adapter.getSelectedIds();
                if (ids != null && ids.length > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("param1", contentType);
                    intent.putExtra("param2", ids);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

    }

    /**
     * Holds the six views of one row inflated from R.layout.o3; the binders below show or hide
     * them per content type.
     */
    private static class SelectViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        public ImageView iconView;
        public ImageView checkView;

        public TextView nameView;
        public TextView detailView;
        public TextView timeView;
        public TextView countView;

        public SelectViewHolder(View itemView, SelectAdapter adapter) {
            super(itemView, adapter);
            this.iconView = (ImageView) findView(itemView, R.id.J6);
            this.checkView = (ImageView) findView(itemView, R.id.k4);
            this.nameView = (TextView) findView(itemView, R.id.Hf);
            this.detailView = (TextView) findView(itemView, R.id.za);
            this.timeView = (TextView) findView(itemView, R.id.M4);
            this.countView = (TextView) findView(itemView, R.id.Ff);
        }
    }

    /**
     * Wraps a single source object per row, and at first only the field matching the constructor
     * is set. For the hide types, the binders later add a derived contactItem. After that,
     * filterItems matches on the contactItem branch instead of the raw record.
     */
    private class SelectItem {
        RecentContactLoader.ContactItem contactItem;
        CallLogInfo callLog;
        ShortMessageInfo smsInfo;

        public SelectItem(RecentContactLoader.ContactItem contactItem) {
            this.contactItem = contactItem;
        }

        public SelectItem(CallLogInfo callLogInfo) {
            this.callLog = callLogInfo;
        }

        public SelectItem(ShortMessageInfo smsInfo) {
            this.smsInfo = smsInfo;
        }
    }

    private class SelectAdapter extends SelectableAdapter<SelectItem, SelectViewHolder> {
        public SelectAdapter(Context context) {
            super(context);
        }

        /**
         * For contact rows, uses a default image when the contact has no photo and hides the time
         * and count views.
         */
        private void bindContactItem(SelectViewHolder holder, SelectItem item) {
            Drawable photo = item.contactItem.photo;
            if (photo == null) {
                holder.iconView.setImageResource(R.mipmap.n5);
            } else {
                holder.iconView.setImageDrawable(photo);
            }
            holder.nameView.setText(item.contactItem.displayName);
            holder.detailView.setText(item.contactItem.number);
            holder.timeView.setVisibility(View.GONE);
            holder.countView.setVisibility(View.GONE);
        }

        /**
         * Used for recent calls directly and for call-log records through bindCallLogRecord, so
         * contactItem must be set before this runs. The detail line is the helper's date text, or
         * a month-day pattern if that text is empty, then two spaces and the hour:minute time.
         */
        private void bindCallLogItem(SelectViewHolder holder, SelectItem item) {
            holder.iconView.setVisibility(View.GONE);
            holder.nameView.setText(item.contactItem.displayName);
            holder.timeView.setVisibility(View.INVISIBLE);
            holder.countView.setVisibility(View.INVISIBLE);
            // formatDateTime decides the date text; the fallback below only covers an empty or
            // null result.
            String date = PrivacyHelperBase.formatDateTime(item.contactItem.date, true);
            if (TextUtils.isEmpty(date)) {
                date = DateHelper.formatMillis(item.contactItem.date, "MM-dd");
            }
            String time = DateHelper.formatMillis(item.contactItem.date, "HH:mm");
            holder.detailView.setText(date + "  " + time);
        }

        private void bindSmsItem(SelectViewHolder holder, SelectItem item) {
            holder.iconView.setVisibility(View.GONE);
            // Picks a "from" or "to" prefix by comparing the stored type with the CallLog.Calls
            // incoming and outgoing constants. For any other value the name text is not set here.
            if (item.contactItem.callType == CallLog.Calls.INCOMING_TYPE) {
                holder.nameView.setText(getLocalizedString("privacy_sms_be_from") + item.contactItem.displayName);
            } else if (item.contactItem.callType == CallLog.Calls.OUTGOING_TYPE) {
                holder.nameView.setText(getLocalizedString("privacy_sms_send_to") + item.contactItem.displayName);
            }
            holder.detailView.setText(item.contactItem.body);
            // A date of zero or less hides the time view instead of formatting it.
            if (item.contactItem.date > 0) {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(PrivacyHelperBase.formatTime(item.contactItem.date));
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
            holder.countView.setVisibility(View.GONE);
        }

        /**
         * On first bind, builds a ContactItem from the CallLogInfo and stores it on the item, so
         * later binds and searches reuse it. An empty call name falls back to the number, so an
         * unnamed call shows its number as the name.
         */
        private void bindCallLogRecord(SelectViewHolder holder, SelectItem selectItem) {
            if (selectItem.contactItem == null) {
                selectItem.contactItem = new RecentContactLoader.ContactItem();
                selectItem.contactItem.number = selectItem.callLog.mCallNumber;
                if (TextUtils.isEmpty(selectItem.callLog.mCallName)) {
                    selectItem.contactItem.displayName = selectItem.contactItem.number;
                } else {
                    selectItem.contactItem.displayName = selectItem.callLog.mCallName;
                }
                selectItem.contactItem.callType = selectItem.callLog.mCallType;
                selectItem.contactItem.date = selectItem.callLog.mCallDate;
            }
            bindCallLogItem(holder, selectItem);
            holder.iconView.setVisibility(View.GONE);
        }

        /**
         * On first bind, builds and caches a ContactItem from the ShortMessageInfo, copying the
         * body as well. An empty sender name falls back to the address, and the SMS type is stored
         * as callType so bindSmsItem can choose the prefix.
         */
        private void bindSmsRecord(SelectViewHolder holder, SelectItem selectItem) {
            if (selectItem.contactItem == null) {
                selectItem.contactItem = new RecentContactLoader.ContactItem();
                selectItem.contactItem.number = selectItem.smsInfo.address;
                if (TextUtils.isEmpty(selectItem.smsInfo.person)) {
                    selectItem.contactItem.displayName = selectItem.contactItem.number;
                } else {
                    selectItem.contactItem.displayName = selectItem.smsInfo.person;
                }
                selectItem.contactItem.callType = selectItem.smsInfo.type;
                selectItem.contactItem.date = selectItem.smsInfo.date;
                selectItem.contactItem.body = selectItem.smsInfo.body;
            }
            bindSmsItem(holder, selectItem);
            holder.iconView.setVisibility(View.GONE);
        }

        /**
         * Builds a new list from the full items, matching with case-sensitive String.contains.
         * Rows that have a contactItem match on display name or body, raw call logs match on call
         * name, and raw messages match on person or body. Example: the query "An" keeps "Anna" but
         * not "anna". An empty query keeps every row whose matched text is non-empty, because
         * contains with an empty string is true.
         */
        public void filterItems(CharSequence constraint) {
            List<SelectItem> filtedItems = new ArrayList<>();
            for (SelectItem item : PrivacyHideContentSelectActivity.this.items) {
                if (item.contactItem != null) {
                    if ((!TextUtils.isEmpty(item.contactItem.displayName)
                            && item.contactItem.displayName.contains(
                            constraint))
                            || (!TextUtils.isEmpty(item.contactItem.body) && item.contactItem.body.contains(
                            constraint))) {
                        filtedItems.add(item);
                    }
                } else if (item.callLog != null) {
                    // Writes the number into an empty call name on the record itself, so the
                    // change stays for later searches.
                    if (TextUtils.isEmpty(item.callLog.mCallName)) {
                        item.callLog.mCallName = item.callLog.mCallNumber;
                    }
                    if (!TextUtils.isEmpty(item.callLog.mCallName) && item.callLog.mCallName.contains(constraint)) {
                        filtedItems.add(item);
                    }
                } else if (item.smsInfo != null) {
                    if (TextUtils.isEmpty(item.smsInfo.person)) {
                        // Likewise copies the address into an empty person field on the message
                        // record, so that name matching has text to test.
                        item.smsInfo.person = item.smsInfo.address;
                    }
                    if (!TextUtils.isEmpty(item.smsInfo.person) && item.smsInfo.person.contains(constraint)) {
                        filtedItems.add(item);
                    } else if (!TextUtils.isEmpty(item.smsInfo.body) && item.smsInfo.body.contains(constraint)) {
                        filtedItems.add(item);
                    }
                }
            }
            // Replaces only the adapter's rows; the full items list is left unchanged.
            setItems(filtedItems);
        }


        /**
         * Walks getAllItems and takes the id of each row whose raw record matches contentType,
         * then copies the ids into a primitive array. Example: ids 7, 9 and 12 give an array of 7,
         * 9, 12; no ids give null, and any other contentType also gives null.
         */
        public long[] getSelectedIds() {
            List<Long> ids = new ArrayList<>();
            List<SelectItem> all = getAllItems();
            if (contentType == TYPE_HIDE_CALL_LOG) {
                for (SelectItem item : all) {
                    if (item.callLog != null) {
                        ids.add(item.callLog.calllogId);
                    }
                }
            } else if (contentType == TYPE_HIDE_MESSAGES) {
                for (SelectItem item : all) {
                    if (item.smsInfo != null) {
                        ids.add(item.smsInfo.smsId);
                    }
                }
            }

            if (!ids.isEmpty()) {
                int size = ids.size();
                long[] result = new long[size];
                for (int i = 0; i < size; i++) {
                    result[i] = ids.get(i);
                }
                return result;
            }
            return null;
        }

        /**
         * Takes the number of each row from getAllItems that has a contactItem. For the three
         * contact-based types every loaded row has one. The result is never null, but it is empty
         * when no row qualifies.
         */
        public ArrayList<String> getSelectedNumbers() {
            ArrayList<String> phones = new ArrayList<>();
            List<SelectItem> all = getAllItems();
            for (SelectItem item : all) {
                if (item.contactItem != null) {
                    phones.add(item.contactItem.number);
                }
            }
            return phones;
        }

        @Override
        public void bindItem(SelectViewHolder holder, int position, SelectItem data, boolean checked) {
            // Dispatches on contentType, and any value outside the five constants binds no text.
            // The check image below is set for every type, based on the checked flag passed in by
            // SelectableAdapter.
            switch (contentType) {
                case TYPE_CONTACTS:
                    bindContactItem(holder, data);
                    break;
                case TYPE_CALL_LOGS:
                    bindCallLogItem(holder, data);
                    break;
                case TYPE_HIDE_CALL_LOG:
                    bindCallLogRecord(holder, data);
                    break;
                case TYPE_SMS_LOGS:
                    bindSmsItem(holder, data);
                    break;
                case TYPE_HIDE_MESSAGES:
                    bindSmsRecord(holder, data);
                    break;
            }
            if (checked) {
                holder.checkView.setImageResource(R.mipmap.w2);
            } else {
                holder.checkView.setImageResource(R.mipmap.v2);
            }
        }

        @Override
        public SelectViewHolder createViewHolder(ViewGroup container, int position, LayoutInflater inflater) {
            // Every row, whatever the content type, is inflated from the same layout, with the
            // binders toggling its views.
            View view = inflater.inflate(R.layout.o3, container, false);
            return new SelectViewHolder(view, this);
        }
    }
}
