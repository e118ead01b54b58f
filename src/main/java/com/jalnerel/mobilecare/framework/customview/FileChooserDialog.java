/*
 * Dialog that lists the entries of a directory, starting at rootDir, and lets the user step into
 * subdirectories and back up, never above rootDir. The first listing is filled through the
 * AsyncListHelper callbacks. Each later move goes through navigate, which starts a ScanThread that
 * scans into its own list and posts it to handler, so after the first load items is replaced only
 * in the handler callback, on the thread that built the dialog. currentDir, scanThread and items
 * are shared by the click handlers, navigate and that callback.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.AsyncListHelper;
import com.jalnerel.mobilecare.framework.util.AsyncListHelper.ListCallback;
import com.jalnerel.mobilecare.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog for browsing the files below a root directory.
 *
 */
public class FileChooserDialog extends MessageDialog {
    private TextView emptyView;
    private File rootDir;
    private File currentDir;
    private TextView pathView;
    private View upButton;
    private LoadingIndicator loadingHelper;
    private ListView listView;
    private AsyncListHelper adapter;
    /**
     * Message codes for handler: MODE_ONE carries a finished scan list in obj, MODE_TWO marks the
     * start of a scan.
     */
    private final int MODE_ONE = 1;
    private final int MODE_TWO = 2;
    /**
     * Backing list shared with the adapter; rows are bound straight from it by position.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Most recent scan; an earlier one is flagged cancelled when a new navigation starts.
     */
    private ScanThread scanThread = null;

    public FileChooserDialog(Context context, File rootDir) {
        super(context, R.layout.h1);

        this.rootDir = rootDir;
        currentDir = rootDir;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dialog size is 80% of screen width by 50% of height, e.g. 864 by 960 on a 1080 by 1920
        // display.
        int width = (int) (dm.widthPixels * 0.8f);
        int height = (int) (dm.heightPixels * 0.5f);
        layoutParams = new LinearLayout.LayoutParams(width, height);

        emptyView = (TextView) rootView.findViewById(R.id.C5);
        pathView = (TextView) rootView.findViewById(R.id.xf);
        pathView.setText(this.rootDir.getPath());
        upButton = bindClick(rootView, R.id.d7);
        bindClick(rootView, R.id.K3);
        loadingHelper = new LoadingIndicator(rootView);
        listView = (ListView) rootView.findViewById(R.id.Ni);
        adapter = new AsyncListHelper(context, listView, items, R.layout.F0, adapterCallback);
        // The first load runs through adapterCallback, whose loadItems scans rootDir into items.
        adapter.loadData();
        // Up stays hidden at rootDir, where the up click does nothing.
        upButton.setVisibility(View.INVISIBLE);
    }

    private View bindClick(View rootView, int id) {
        View view = rootView.findViewById(id);
        view.setOnClickListener(navClickListener);
        return view;
    }

    private View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.K3:
                    dismiss();
                    break;
                case R.id.d7:
                    // At rootDir the up click is ignored, so the user cannot go above the starting
                    // directory.
                    if (rootDir.getPath().equals(currentDir.getPath())) {
                        return;
                    }
                    navigate(currentDir.getParentFile());
                    break;
            }
        }
    };

    private ListCallback adapterCallback = new ListCallback() {

        @Override
        public void onViewCreated(View convertView) {
        }

        @Override
        public void onLoadStart() {
            loadingHelper.show();
        }

        @Override
        public Object loadItem(int position) {
            return null;
        }

        // Only the initial load comes through here; later folders are scanned by ScanThread.
        @Override
        public void loadItems() {
            scanFiles(items, rootDir);
        }

        // The empty view shows when the scan found no entries, including when rootDir could not be
        // listed.
        @Override
        public void onLoadFinish() {
            loadingHelper.hide();
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemLoaded(Object data) {
        }

        // Clicking a file does nothing because navigate rejects anything that is not a directory.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem item = items.get(position);
            navigate(item.file);
        }

        @Override
        public void bindView(int position, View view) {
            ImageView icon = (ImageView) view.findViewById(R.id.yi);
            // The row layout's Zh view is not used by this list, so it is hidden on every row.
            view.findViewById(R.id.Zh).setVisibility(View.GONE);
            TextView name = (TextView) view.findViewById(R.id.Qi);

            FileItem item = items.get(position);
            icon.setImageResource(item.iconRes);
            name.setText(item.name);
        }
    };

    /**
     * list() returns null when the directory cannot be read or is not a directory; then nothing is
     * added but the list is still sorted. Entries are appended, so callers pass an empty list.
     */
    private void scanFiles(List<FileItem> items, File rootDir) {
        String[] files = rootDir.list();
        if (files != null) {
            for (String file : files) {
                File f = new File(rootDir, file);

                FileItem item = new FileItem();
                item.file = f;
                item.name = f.getName();
                // Directories get i3; files are tested as image before video, falling back to h3.
                if (f.isDirectory()) {
                    item.iconRes = R.mipmap.i3;
                } else {
                    if (FileUtils.isImageFile(f)) {
                        item.iconRes =R.mipmap.j3;
                    } else if (FileUtils.isVideoFile(f)) {
                        item.iconRes = R.mipmap.w3;
                    } else {
                        item.iconRes = R.mipmap.h3;
                    }
                }

                items.add(item);
            }
        }

        Collections.sort(items, new FileComparator());
    }

    /**
     * synchronized keeps two navigations from interleaving their updates to scanThread and
     * currentDir. Returns false and changes nothing for a non-directory.
     */
    private synchronized boolean navigate(File dir) {
        if (!dir.isDirectory() || dir.getPath().equals(currentDir)) {
            return false;
        }

        // The old scan is only flagged, not stopped: it still finishes scanning but then posts no
        // result.
        if (scanThread != null) {
            scanThread.cancelled = true;
        }
        currentDir = dir;
        pathView.setText(dir.getPath());

        scanThread = new ScanThread(currentDir.getPath());
        scanThread.start();
        // Up is shown only below rootDir, matching the guard in the up click.
        if (rootDir.getPath().equals(currentDir.getPath())) {
            upButton.setVisibility(View.INVISIBLE);
        } else {
            upButton.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Scans one directory off the UI thread, posting MODE_TWO before and MODE_ONE with its list
     * after; the result is dropped if cancelled is set while it scans.
     */
    private class ScanThread extends Thread {
        private File dir;
        public boolean cancelled = false;

        ScanThread(String dir) {
            this.dir = new File(dir);
        }

        @Override
        public void run() {
            cancelled = false;
            handler.sendEmptyMessage(MODE_TWO);

            ArrayList<FileItem> tempList = new ArrayList<>();
            scanFiles(tempList, dir);
            if (cancelled) return;

            handler.sendMessage(handler.obtainMessage(MODE_ONE, tempList));
        }
    }

    private Handler.Callback callback = new Handler.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            // Messages arriving after the dialog is closed are consumed without touching any view.
            if (!isShowing()) return true;

            switch (msg.what) {
                case MODE_ONE:
                    loadingHelper.hide();

                    // The scan result replaces items in full before the adapter is told to rebind.
                    items.clear();
                    if (msg.obj != null) {
                        items.addAll((ArrayList<FileItem>) msg.obj);
                    }
                    adapter.notifyDataChanged();

                    listView.setVisibility(View.VISIBLE);
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        // Selection returns to the first row so a new folder starts at the top.
                        listView.setSelection(0);
                    }
                    break;
                case MODE_TWO:
                    loadingHelper.show();
                    listView.setVisibility(View.GONE);
                    break;
            }

            return true;
        }
    };

    /**
     * Built with no Looper argument, so it uses the Looper of the thread that constructs the
     * dialog, and every view update in callback runs there.
     */
    private Handler handler = new Handler(callback);

    class FileItem {
        public File file;
        public String name;
        public int iconRes;
    }

    /**
     * Directories sort before files, each group by name ignoring case; e.g. dir b, file A.txt, dir
     * a become a, b, A.txt. A null item sorts first.
     */
    private class FileComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem first, FileItem second) {

            if (first != null && second != null) {

                File file1 = first.file;
                File file2 = second.file;

                if (file1.isDirectory() && file2.isDirectory()) {

                    return file1.getName().compareToIgnoreCase(file2.getName());
                }

                if (file1.isDirectory() && !file2.isDirectory()) {

                    return -1;
                }

                if (file2.isDirectory() && !file1.isDirectory()) {

                    return 1;
                }

                return file1.getName().compareToIgnoreCase(file2.getName());
            }
            if (first == null) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
