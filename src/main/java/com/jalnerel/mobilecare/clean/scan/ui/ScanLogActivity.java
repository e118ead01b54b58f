/*
 * Lists saved scan logs newest first and lets the user open one, or select several and delete
 * them. onCreate wires a multi-choice LogAdapter to the select-all and delete buttons, then asks
 * AsyncListHelper to load. The listCallback's loadItems rebuilds logEntries from the log
 * directory, and onLoadFinish hands that same list to the adapter. Deleting removes the selected
 * files in a BackgroundTask and then calls loadData again, so the list is always rebuilt from disk
 * rather than edited in place.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ScanLogger;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.CheckableItemAdapter;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AsyncListHelper;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanLogActivity extends BaseActivity {

    protected LoadingIndicator progressHelper;
    protected TextView emptyView;
    protected ListView listView;

    /**
     * One list object shared by AsyncListHelper, the callback and the adapter; loadItems clears
     * and refills it rather than replacing it, so all three keep seeing the same entries.
     */
    protected ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();

    protected AsyncListHelper listHelper;
    protected String logName;
    private ScanLogActivity.LogAdapter adapter;
    private Button selectAllButton;
    private Button deleteButton;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("scan_log");
    }

    @Override
    protected void onBackClick() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews(R.layout.M3);

        progressHelper = new LoadingIndicator(this);
        emptyView = (TextView) findViewById(R.id.C5);
        emptyView.setText(this.getLocalizedString("no_scan_log_tip"));
        listView = (ListView) findViewById(R.id.Oi);
        selectAllButton = (Button) findClickableView(R.id.N3);
        deleteButton = (Button) findClickableView(R.id.H3);
        selectAllButton.setText(getLocalizedString("select_all_item_str"));
        deleteButton.setText(getLocalizedString("delete"));
        // Delete starts disabled and is enabled only by onCheckedCountChanged once at least one
        // entry is checked.
        deleteButton.setEnabled(false);
        adapter = new LogAdapter(this);
        adapter.setChoiceMode(CheckableItemAdapter.ChoiceMode.CHOICE_MODE_MULTIPLE);
        adapter.setChoiceListener(new CheckableItemAdapter.ChoiceListener() {
            @Override
            public void onCheckedPositionChanged(int position) {

            }

            @Override
            public void onCheckedCountChanged(int selectedCount) {
                // With nothing selected, the first button offers select-all; otherwise it offers
                // cancel-all. viewOnClick makes the same choice using getSelectedCount.
                if (selectedCount == 0) {
                    selectAllButton.setText(getLocalizedString("select_all_item_str"));
                    deleteButton.setEnabled(false);
                } else {
                    selectAllButton.setText(getLocalizedString("cancel_all_item_str"));
                    deleteButton.setEnabled(true);
                }
            }
        });
        listHelper = new AsyncListHelper(this, listView, logEntries, R.layout.L3, listCallback, adapter);
        listHelper.loadData();
    }

    AsyncListHelper.ListCallback listCallback = new AsyncListHelper.ListCallback() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the detail screen with the log's full file path as "param1" and its formatted
            // day as "param2".
            LogEntry logEntry = logEntries.get(position);
            Intent intent = new Intent();
            intent.setClass(ScanLogActivity.this, ScanLogDetailActivity.class);
            intent.putExtra("param1", logEntry.file.getPath());
            intent.putExtra("param2", logEntry.date);
            LogUtils.logInfo(logEntry.file.getPath());
            LogUtils.logInfo(logEntry.date);
            startActivity(intent);
        }

        @Override
        public void onViewCreated(View view) {
        }

        @Override
        public Object loadItem(int position) {
            return null;
        }

        @Override
        public void bindView(int position, View view) {
        }

        @Override
        public void onLoadStart() {
            progressHelper.show();
        }

        @Override
        public void onItemLoaded(Object item) {
        }

        @Override
        public void onLoadFinish() {
            progressHelper.hide();
            // With no entries, select-all is disabled and the empty tip is shown instead.
            if (logEntries.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                selectAllButton.setEnabled(false);
            } else {
                emptyView.setVisibility(View.GONE);
                selectAllButton.setEnabled(true);
            }
            adapter.setItems(logEntries);
        }

        @Override
        public void loadItems() {
            // Clearing first makes each reload, including the one after a delete, start from what
            // is on disk now.
            logEntries.clear();
            ScanLogger scanLogger = new ScanLogger();
            String[] fileList = scanLogger.listLogNames();
            // When the logger returns no name array, the list stays empty and onLoadFinish shows
            // the empty view.
            if (fileList == null)
                return;
            File logFileDir = scanLogger.getLogDir();
            for (String filePath : fileList) {
                LogEntry logEntry = new LogEntry();
                logEntry.file = new File(logFileDir, filePath);
                logEntry.lastModified = logEntry.file.lastModified();
                logEntry.date = DateHelper.formatMillis(logEntry.lastModified, "yyyy-MM-dd");
                // The numeric type comes from the file name prefix via parseLogPrefix, so the
                // label follows the name and not the file's contents.
                logEntry.typeCode = scanLogger.parseLogPrefix(filePath);

                // log type is taken from the file name prefix
                switch (logEntry.typeCode) {
                    // Codes 0 and 1 share the main-scan label; 2 is PC, 3 is auto, and any other
                    // code falls back to "other".
                    case 0:
                    case 1:
                        logEntry.type = getLocalizedString("scan_log_type_main");
                        break;
                    case 2:
                        logEntry.type = getLocalizedString("scan_log_type_pc");
                        break;
                    case 3:
                        logEntry.type = getLocalizedString("scan_log_type_auto");
                        break;
                    default:
                        logEntry.type = getLocalizedString("scan_log_type_other");
                        break;
                }
                logEntries.add(logEntry);
            }
            try {
                // The system property is set before sorting. If the sort throws, the exception is
                // swallowed and the entries keep directory order.
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(logEntries, new LogTimeComparator());
            } catch (Exception e) {
            }
        }

    };


    @Override
    protected void viewOnClick(View view) {

        if (view.getId() == R.id.N3) {
            // The button toggles: with no selection it checks every entry, and with any selection
            // it clears all, even when only some were checked.
            if (adapter.getSelectedCount() == 0) {
                adapter.selectAll();
            } else {
                adapter.clearSelection();
            }

        } else if (view.getId() == R.id.H3) {
            // The file deletion runs off the UI thread with the adapter's selected entries. An
            // empty or null selection returns false, but the list is still reloaded in
            // onPostExecute.
            new BackgroundTask<List<ScanLogActivity.LogEntry>, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    progressHelper.show();
                }

                @Override
                protected Boolean doInBackground(List<ScanLogActivity.LogEntry>... params) {
                    List<ScanLogActivity.LogEntry> logEntries = params[0];
                    if (logEntries == null || logEntries.isEmpty()) {
                        return false;
                    }
                    for (ScanLogActivity.LogEntry logEntry : logEntries) {
                        logEntry.file.delete();
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    progressHelper.hide();
                    listHelper.loadData();
                }

            }.execute(adapter.getSelectedItems());

        }
    }

    /**
     * One log file as shown in a row. lastModified is kept in milliseconds for sorting, date is
     * that time formatted as "yyyy-MM-dd", and typeCode/type are the prefix code and its label.
     */
    class LogEntry {
        public File file;
        public String date;
        public long lastModified;
        public String type;
        public int typeCode;
    }

    /**
     * Orders entries by descending lastModified, so the newest comes first: 200 against 100
     * returns -1. Comparing the values directly, instead of casting their difference to int, keeps
     * large millisecond gaps from changing sign.
     */
    class LogTimeComparator implements Comparator<LogEntry> {
        @Override
        public int compare(LogEntry lhs, LogEntry rhs) {
            long time1 = lhs.lastModified;
            long time2 = rhs.lastModified;
            if (time1 == time2) {
                return 0;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    class LogAdapter extends CheckableItemAdapter<LogEntry> {
        public LogAdapter(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("InflateParams")
        public View createCheckableView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, boolean isSelected) {
            LogItemHolder holder = null;
            // A reused row keeps its holder in the tag. A convertView without one falls through to
            // a fresh inflate.
            if (convertView != null) {
                holder = (LogItemHolder) convertView.getTag();
            }
            if (holder == null) {
                convertView = inflater.inflate(R.layout.L3, null);
                holder = new LogItemHolder();
                holder.dateText = (TextView) findView(convertView, R.id.tj);
                holder.typeText = (TextView) findView(convertView, R.id.dj);
                holder.checkIcon = (ImageView) findView(convertView, R.id.m4);
                convertView.setTag(holder);
            }
            LogEntry logEntry = getItem(position);
            holder.dateText.setText(logEntry.date);
            holder.typeText.setText(logEntry.type);
            // The icon pair reflects the isSelected flag that CheckableItemAdapter passes in for
            // this position.
            if (isSelected) {
                holder.checkIcon.setImageResource(R.mipmap.w2);
            } else {
                holder.checkIcon.setImageResource(R.mipmap.v2);
            }
            // The listener is replaced on each bind, so a recycled row toggles its current
            // position and not the one it first showed.
            holder.checkIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    select(position);
                }
            });
            return convertView;
        }

        class LogItemHolder {
            TextView dateText;
            TextView typeText;
            ImageView checkIcon;
        }
    }


}
