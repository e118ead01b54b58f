/*
 * Lists the entries of scan log files and lets the user open the full text of any entry that has a
 * details link. onInitData takes one of two paths. If the "param1" extra is present, it parses the
 * file named there. Otherwise a new thread asks ScanLogger for the latest logs of kinds 0 and 1,
 * keeps both only when their modification times lie within about five seconds, and signals
 * filesReadyHandler, which sets the screen title to the file date and starts LoadLogTask.
 * LoadLogTask fills the shared logEntries list through parseLog, sorts it by title in descending
 * order and hands it to LogAdapter. Tapping a row's details link stores that entry's text in the
 * ConfigHolder singleton and starts ScanLogItemDetailsActivity, which reads it back.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ScanLogger;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.ConfigHolder;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScanLogDetailActivity extends BaseActivity {

    private ListView listView;
    private LogAdapter adapter;
    private TextView emptyView;
    private LoadingIndicator loadingIndicator;
    /**
     * parseLog appends to this list, while LogAdapter and ItemClickListener read it by position;
     * it is sorted once, before the adapter exists, so bound positions match what the rows show.
     */
    private ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();
    private LayoutInflater inflater;
    /**
     * Localized label words set in registerEvents and substituted by localizeLabel; they must be
     * set before parseLog runs, since String.replace throws on a null replacement.
     */
    private String cacheLabel;
    private String taskLabel;
    private String privacyLabel;
    private String junkApkLabel;
    private String residualLabel;
    private String junkFilesLabel;
    private String thumbnailLabel;
    private String deletedLabel;

    /**
     * Latest kind-0 and kind-1 logs found by the loader thread; whenever filesReady is true, at
     * least one of them is non-null.
     */
    private File primaryFile;
    /**
     * Selects the source in LoadLogTask.doInBackground: true parses primaryFile and secondaryFile,
     * false parses the path passed to execute.
     */
    private boolean filesReady = false;
    private File secondaryFile = null;


    final private Handler filesReadyHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (ScanLogDetailActivity.this.isFinishing()) {
                return;
            }
            // Never null here, because the loader thread returns without posting when both files
            // are missing; primaryFile's date wins when both were kept.
            File logTargetFile = primaryFile != null ? primaryFile : secondaryFile;
            long time = logTargetFile.lastModified();
            String text = DateHelper.formatMillis(time, "yyyy-MM-dd");
            titleView.setText(text);
            // The arguments are ignored because filesReady is already true.
            new LoadLogTask().execute(null, null);
        }
    };


    /**
     * Each ViewHolder owns one listener, and getView rebinds it on every call, so a recycled row
     * opens the entry it now shows; the Intent is built on the first tap and reused.
     */
    private class ItemClickListener implements  View.OnClickListener {
        private Intent intent;
        private int position;
        @Override
        public void onClick(View v) {
            // path holds the entry's full accumulated text as built by parseLog, not a file
            // location; that text is what the details screen displays.
            String path = logEntries.get(position).path;
            if (StringUtils.isEmpty(path)) {
                return;
            }
            if (intent == null) {
                intent = new Intent(ScanLogDetailActivity.this, ScanLogItemDetailsActivity.class);
            }
            // The text is passed through the ConfigHolder singleton rather than an Intent extra,
            // so a later tap overwrites it.
            ConfigHolder.getInstance().setValue(path);
            startActivity(intent);
        }
        /**
         * Only the position is kept; the view holder argument is unused.
         */
        public void bind(int position, ViewHolder viewHolder) {
            this.position = position;
        }
    }

    class ViewHolder {
        TextView titleView;
        TextView detailView;
        ItemClickListener clickListener;
        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.ij);
            detailView = (TextView) view.findViewById(R.id.jj);
            detailView.setText(getLocalizedString("details"));
            clickListener = new ItemClickListener();
        }
    }

    class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return logEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row gets a ViewHolder stored as its tag; a recycled row fetches that holder
            // back instead of looking up its views again.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.X1, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            LogEntry logEntry = logEntries.get(position);
            viewHolder.clickListener.bind(position, viewHolder);
            viewHolder.titleView.setText(logEntry.content);
            // Only entries from a non-primary log show the details link; a recycled primary row
            // may keep an old listener, but its link is hidden.
            if (!logEntry.isPrimary) {
                viewHolder.detailView.setVisibility(View.VISIBLE);
                viewHolder.detailView.setOnClickListener(viewHolder.clickListener);

            } else {
                viewHolder.detailView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    class LogEntryComparator implements Comparator<LogEntry> {
        @Override
        public int compare(LogEntry entry1, LogEntry entry2) {
            // Sorts by title in descending order, e.g. titles "b" and "a" come out as "b" then
            // "a"; entries from both files are merged into this one order.
            return entry2.title.compareTo(entry1.title);
        }
    }


    /**
     * One separator-closed block of a log file: title is its first line, path its full text,
     * content its first six or seven lines trimmed, lineCount its number of lines, and isPrimary
     * the kind of file it came from.
     */
    class LogEntry {
        String title;
        String path;
        String content;
        int lineCount;
        boolean isPrimary;
    }

    /**
     * Swaps the English label at the start of a line for the localized word, e.g. "Cache: 12"
     * becomes cacheLabel followed by ": 12". Only the first matching prefix applies, but replace
     * changes every occurrence of that word in the line; null or empty lines are returned
     * unchanged.
     */
    private String localizeLabel(String line) {
        if (line == null || line.length() == 0) {
            return line;
        }
        if (line.startsWith("Cache:")) {
            line = line.replace("Cache", cacheLabel);
        } else if (line.startsWith("Task:")) {
            line = line.replace("Task", taskLabel);
        } else if (line.startsWith("Privacy Record:")) {
            line = line.replace("Privacy Record", privacyLabel);
        } else if (line.startsWith("Junk APK:")) {
            line = line.replace("Junk APK", junkApkLabel);
        } else if (line.startsWith("Junkfiles:")) {
            line = line.replace("Junkfiles", junkFilesLabel);
        } else if (line.startsWith("ResidualFiles:")) {
            line = line.replace("ResidualFiles", residualLabel);
        } else if (line.startsWith("Thumbnails:")) {
            line = line.replace("Thumbnails", thumbnailLabel);
        } else if (line.startsWith("Deleted:")) {
            line = line.replace("Deleted", deletedLabel);
        }
        return line;
    }



    private void parseLog(File file) {
        LogUtils.logDebug("readFile");
        // Files whose names begin with "0" are primary; their summary covers seven lines, other
        // files six.
        boolean isPrimary = file.getName().startsWith(String.valueOf(0));
        final int totalLine = isPrimary ? 7 : 6;
        LogUtils.logInfo(""+totalLine);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            int lineCount = 0;
            String allLines = "";
            LogEntry entry = null;
            String summary = "";
            // an entry is closed by a "param1" line; its first line is the title
            while ((line = br.readLine()) != null) {
                line = localizeLabel(line);
                // The line is tested after localizing; "param1" matches no label prefix, so it
                // passes through unchanged. Resetting lineCount to -1 and blanking the line makes
                // the increment below give 0. The next entry's text then starts with a blank line,
                // and no entry is created for it. Lines after the last separator never become an
                // entry.
                if ("param1".equals(line)) {
                    LogUtils.logInfo("add data");
                    entry.path = allLines;
                    entry.lineCount = lineCount;
                    entry.content = summary.trim();
                    entry.isPrimary = isPrimary;
                    logEntries.add(entry);
                    lineCount = -1;
                    allLines = "";
                    summary = "";
                    line = "";
                }
                LogUtils.logDebug("line: " + line);
                lineCount++;
                // The first real line of the file, or after a separator, creates the entry and
                // becomes its title.
                if (lineCount == 1) {
                    entry = new LogEntry();
                    entry.title = line;
                }
                allLines = allLines + line + "\n";
                if (lineCount == totalLine) {
                    // the lines read so far form the summary shown in the list
                    summary = allLines;
                }
            }
        } catch (Exception | Error ex) {
            // Any failure stops reading this file, but entries already added stay in logEntries
            // and are still listed.
            LogUtils.logInfo(ex.getMessage());
        } finally {
            IoUtils.closeQuietly(br);
        }
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        cacheLabel = getLocalizedString("scan_log_cache");
        taskLabel = getLocalizedString("scan_log_task");
        privacyLabel = getLocalizedString("scan_log_privacy");
        junkApkLabel = getLocalizedString("scan_log_junk_apk");
        residualLabel = getLocalizedString("junkfile_type_app_residual_file_str");
        junkFilesLabel = getLocalizedString("scan_type_junkfiles_str");
        deletedLabel = getLocalizedString("scan_log_deleted");
        thumbnailLabel = getLocalizedString("junkfile_type_thumbnail_file_str");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        initViews(R.layout.J3);
        emptyView = (TextView) findViewById(R.id.Cf);
        listView = (ListView) findViewById(R.id.x9);
        loadingIndicator = new LoadingIndicator(this);
        inflater = LayoutInflater.from(this);
        // "param1" names a single log file to parse and "param2" supplies the title; without it,
        // the latest logs are located on a new thread.
        if (getIntent().hasExtra("param1")) {
            new LoadLogTask().execute(getIntent().getStringExtra("param1"));
            titleView.setText(getIntent().getStringExtra("param2"));
        } else {
            new Thread() {
                @Override
                public void run() {
                    ScanLogger logger = new ScanLogger();
                    primaryFile = logger.findLatestLog(0);
                    secondaryFile = logger.findLatestLog(1);

                    if (primaryFile == null && secondaryFile == null) {
                        return;
                    }
                    // A missing file counts as time 0, so the existing file is the one kept. Times
                    // are compared in whole seconds after integer division: a 6500 ms gap gives 6
                    // and drops the older file, while 5999 ms gives 5 and keeps both.
                    long timePri = primaryFile == null ? 0 : primaryFile.lastModified();
                    long timeSec = secondaryFile == null ? 0 : secondaryFile.lastModified();
                    // logs written more than five seconds apart: keep only the newer one
                    if (Math.abs((timePri - timeSec)/1000) > 5) {
                        if (timePri > timeSec) {
                            secondaryFile = null;
                        } else {
                            primaryFile = null;
                        }
                    }
                    // Set before posting so that the task started by filesReadyHandler takes the file
                    // branch.
                    filesReady = true;
                    filesReadyHandler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    /**
     * Shows the loading indicator, fills logEntries, then hides the indicator and either lists the
     * entries or shows the empty view.
     */
    class LoadLogTask extends BackgroundTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            loadingIndicator.show();
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... args) {
            if (filesReady) {
                if (primaryFile != null) {
                    parseLog(primaryFile);
                }
                if (secondaryFile != null) {
                    parseLog(secondaryFile);
                }
            } else {
                parseLog(new File(args[0]));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            loadingIndicator.hide();
            if (logEntries != null && logEntries.size() > 0) {
                LogUtils.logDebug("mLogList: " + logEntries.size());
                // Sorting before the adapter is created means the positions bound in getView refer
                // to the sorted list.
                Collections.sort(logEntries, new LogEntryComparator());
                adapter = new LogAdapter();
                listView.setAdapter(adapter);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Empties the list and resets the ConfigHolder value that item taps set, which leaves
        // nothing for the details screen to show.
        if (logEntries != null) {
            logEntries.clear();
        }
        ConfigHolder.getInstance().setValue(null);
        super.onDestroy();
    }
}
