/*
 * Shows the threats found by a scan, taken from the launching intent's "result" extra, and shows a
 * safe panel instead when none remain. registerEvents reads that list and drops entries already on
 * the ignore list kept by TableStore. onInitData hands the same list object to
 * LantaViaScanResultAdapter, so the adapter, the package-removed receiver and the remove-all
 * dialog all change one shared list. Entries sent back through the ignore-exit message are
 * appended to that list again. The receiver and message registration made in registerEvents are
 * released in onDestroy.
 */
package com.jalnerel.mobilecare.security.lantavia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tablerecord.TableRecord;
import ignorelist.TableStore;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.security.lantavia.VirusInfo;
import com.jalnerel.mobilecare.security.lantavia.ui.adapter.LantaViaScanResultAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LantaViaScanResultActivity extends BaseActivity {
    private final String TAG = "LantaViaScanResultActivity";

    public static final String EXTRA_RESULT = "result";

    public LinearLayout safeLayout;
    public LinearLayout resultLayout;

    private LantaViaScanResultAdapter adapter;

    private ArrayList<VirusInfo> virusList;

    private ScanResultReceiver receiver;

    /**
     * Keeps the result list in step with uninstalls. Uninstall requests made from this screen only
     * start the system uninstaller, and the matching entry disappears when the package-removed
     * broadcast arrives here.
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logInfoTagged(TAG, "receive broadcast");
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                synchronized (LantaViaScanResultActivity.class) {
                    String data = intent.getDataString();
                    // The data string is a package URI, so dropping the scheme prefix leaves the
                    // bare name; for example "package:com.example.app" gives "com.example.app".
                    String packageName = data.substring("package:".length());
                    // This is the same list the activity holds, because the adapter keeps the
                    // reference it was given.
                    List<VirusInfo> virusList = adapter.getVirusList();
                    Iterator<VirusInfo> iterator = virusList.iterator();
                    while (iterator.hasNext()) {
                        VirusInfo virusInfo = iterator.next();
                        if (packageName.equals(virusInfo.getPackageName())) {
                            adapter.removeVirus(virusInfo);
                            // Stops at the first match: removeVirus shrinks the list being
                            // iterated, so calling next() again would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("bit_defender_scan_result");
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        receiver = new ScanResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and a filter with actions but no data
        // scheme does not match intents that carry data, so the receiver needs this scheme to
        // fire.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
        Intent intent = getIntent();
        if (intent != null) {
            virusList = intent.getParcelableArrayListExtra(EXTRA_RESULT);
        }

        // The ignore list is only consulted when there is something to filter; an absent or empty
        // result leaves virusList as it is.
        if (virusList != null && !virusList.isEmpty()) {
            registerMessage("com.jalnerel.mobilecare.event.action_bit_defender_ignore_exit");
            TableStore ts = new TableStore(this);
            List<TableRecord> records = ts.loadRecords();
            if (records != null && !records.isEmpty()) {
                removeIgnoredEntries(records);
            }
        }

    }

    // Drops results that are on the ignore list and forgets ignore entries of packages no longer installed
    private void removeIgnoredEntries(List<TableRecord> records) {
        // Matches are collected first and applied after the loops, because removing from virusList
        // while the for-each walks it would throw ConcurrentModificationException.
        ArrayList<VirusInfo> needRemovedVirus = new ArrayList<>();
        List<TableRecord> expiredRecords = new ArrayList<>();
        for (VirusInfo virus : virusList) {
            for (TableRecord record : records) {
                // A record matches a result only when both the package name and the scanned path
                // are equal, so the same package found at another path still shows.
                if (virus.getPackageName().equals(record.packageName)
                        && virus.getScannedPackage().equals(record.filePath)) {
                    if (virusList.contains(virus)) {
                        // A matching result is hidden when it is installed or its record path
                        // contains a separator; otherwise, if the package is not installed either,
                        // the record is deleted and the result stays listed.
                        if (virus.isInstalled() || record.filePath.contains(File.separator)) {
                            needRemovedVirus.add(virus);
                        } else if (!PackageUtils.isPackageInstalled(virus.getPackageName())) {
                            expiredRecords.add(record);
                        }
                    }
                }
            }
        }
        // removeAll drops every element equal to a collected one, so duplicates of a matched entry
        // go too.
        virusList.removeAll(needRemovedVirus);
        TableStore ts = new TableStore(this);
        for (TableRecord record : expiredRecords) {
            ts.deleteRecord(record);
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The left image opens the ignore list through onLeftImageClick.
        initViews(R.layout.m);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(R.mipmap.w4);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("security_virus_ignore_list"));

        safeLayout = findViewById(R.id.E2);
        resultLayout = findViewById(R.id.B2);

        TextView safeTextView = findViewById(R.id.D2);
        safeTextView.setText(getLocalizedString("bit_defender_scan_result_safe"));

        RecyclerView recyclerView = findViewById(R.id.C2);
        Button removeAllButton = (Button) findClickableView(R.id.A2);
        removeAllButton.setText(getLocalizedString("remove_all"));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.m);
        itemDecoration.setDrawable(drawable);

        recyclerView.addItemDecoration(itemDecoration);

        adapter = new LantaViaScanResultAdapter(this);
        // Covers an intent without the extra, so the adapter gets a non-null list to count.
        if (virusList == null) {
            virusList = new ArrayList<>();
        }
        adapter.setVirusList(virusList);
        recyclerView.setAdapter(adapter);

        // With no results, the safe panel replaces the result panel.
        if (virusList.isEmpty()) {
            LogUtils.logInfoTagged(TAG, "result empty");
            safeLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        // Entries in the "Ignore" extra are appended to the shared list, and the result panel is
        // shown again because the list may have been empty and hidden before.
        if ("com.jalnerel.mobilecare.event.action_bit_defender_ignore_exit".equals(intent.getAction())) {
            ArrayList<VirusInfo> addedVirusList = intent.getParcelableArrayListExtra("Ignore");
            virusList.addAll(addedVirusList);
            safeLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLeftImageClick() {
        Intent intent = new Intent(this, LantaViaIgnoreActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterMessage("com.jalnerel.mobilecare.event.action_bit_defender_ignore_exit");
        // Balances the registerReceiver call in registerEvents.
        unregisterReceiver(receiver);
    }

    @Override
    protected void viewOnClick(View v) {
        super.viewOnClick(v);
        switch (v.getId()) {
            case R.id.A2:
                confirmRemoveAll();
                break;
        }
    }

    private void confirmRemoveAll() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getLocalizedString("bit_defender_clear_all_dialog_message"));
        // The cancel label sits on the positive button with no listener; the confirming action is
        // wired to the negative button.
        dialog.setPositiveButton(getLocalizedString("cancel"), null);
        dialog.setNegativeButton(getLocalizedString("yes"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                ArrayList<VirusInfo> removedList = new ArrayList<>();
                for (VirusInfo virus : virusList) {
                    // Installed entries are only handed to the uninstaller and stay listed until
                    // the package-removed receiver drops them; file entries are deleted and
                    // dropped here.
                    if (virus.isInstalled()) {
                        String packageName = virus.getPackageName();
                        PackageUtils.uninstallPackage(packageName);
                    } else {
                        String path = virus.getScannedPackage();
                        FileUtils.deleteFile(new File(path));
                        removedList.add(virus);
                    }
                }
                // Removal waits until after the loop because the for-each is still walking
                // virusList. When every entry is installed, nothing is removed here and the
                // receiver updates the list instead.
                if (!removedList.isEmpty()) {
                    virusList.removeAll(removedList);
                    adapter.notifyDataSetChanged();
                    if (virusList.isEmpty()) {
                        safeLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        dialog.show();
    }
}
