/*
 * Shows the stored ignore list of threat records and lets the user clear it. Records are loaded
 * from TableStore in registerEvents, reversed, and handed to LantaViaIgnoreAdapter. A null or
 * empty list shows only the empty-state text. Confirming remove-all deletes every stored record,
 * turns each in-memory record into a VirusInfo through toVirusInfo, and collects it in
 * removedInfos. When the activity is destroyed, a non-empty removedInfos is sent through
 * EventCenter with the "Ignore" extra.
 */
package com.jalnerel.mobilecare.security.lantavia.ui;

import android.content.Intent;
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

import ignorelist.TableStore;
import tablerecord.TableRecord;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.security.lantavia.VirusInfo;
import com.jalnerel.mobilecare.security.lantavia.ui.adapter.LantaViaIgnoreAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LantaViaIgnoreActivity extends BaseActivity {

	private List<TableRecord> ignoreList;
	private RecyclerView recyclerView;
	private LantaViaIgnoreAdapter adapter;
	/**
	 * Filled only by the remove-all action, and read in onDestroy to decide whether an event is
	 * sent.
	 */
	public ArrayList<VirusInfo> removedInfos = new ArrayList<>();
	private final String TAG = "LantaViaIgnoreActivity";
	public TextView emptyView;
	public LinearLayout listContainer;

	@Override
	protected Object getTitleData() {
		return getLocalizedString("bit_defender_ignore_list");
	}

	@Override
	protected void registerEvents() {
		super.registerEvents();
		TableStore dbHelper = new TableStore(this);
		// The list is loaded here, not in onInitData, and onInitData treats a null result the same
		// as an empty list.
		ignoreList = dbHelper.loadRecords();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		initViews(R.layout.i);
		emptyView = (TextView) findViewById(R.id.d2);
		emptyView.setText(getLocalizedString("bit_defender_ignore_list_empty"));
		listContainer = (LinearLayout) findViewById(R.id.e2);
		// With nothing to show, the recycler, its divider and the remove-all button are never set
		// up, so the method returns before touching them.
		if (ignoreList == null || ignoreList.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
			return;
		}
		recyclerView = (RecyclerView) findViewById(R.id.g2);
		((Button) findClickableView(R.id.f2)).setText(getLocalizedString("remove_all"));
		LinearLayoutManager layoutManager = new LinearLayoutManager(this,
				RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
				LinearLayoutManager.VERTICAL);
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.m);
		dividerItemDecoration.setDrawable(drawable);
		recyclerView.addItemDecoration(dividerItemDecoration);

		// Reverses the loaded list in place, so records loaded as A, B, C are shown as C, B, A,
		// and the remove-all loop later walks that same reversed order.
		Collections.reverse(ignoreList);
		adapter = new LantaViaIgnoreAdapter(this, ignoreList);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// No event is sent when nothing was removed, for example when the user leaves without
		// confirming remove-all.
		if (!removedInfos.isEmpty()) {
			Intent intent = new Intent(
					"com.jalnerel.mobilecare.event.action_bit_defender_ignore_exit");
			intent.putParcelableArrayListExtra("Ignore", removedInfos);
			EventCenter.getInstance().sendIntent(intent);
		}

		super.onDestroy();
	}

	private void showRemoveAllDialog() {
		MessageDialog dialog = new MessageDialog(this, "");
		dialog.setMessageText(getLocalizedString("bit_defender_ignore_list_remove_all_dialog_message"));
		// The positive button is labelled cancel and has no listener, so it only closes the
		// dialog; the remove-all action sits on the negative button.
		dialog.setPositiveButton(getLocalizedString("cancel"), null);
		dialog.setNegativeButton(getLocalizedString("remove_all"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button btn) {
				LogUtils.logInfoTagged(TAG,"remove all + ignoreListSize+"+ignoreList.size());
				TableStore dbHelper = new TableStore(LantaViaIgnoreActivity.this);
				// Stored records go first, while the in-memory list is still intact, so it can
				// still be turned into VirusInfo entries for the exit event before it is cleared.
				dbHelper.deleteAll();
				for (TableRecord item : ignoreList) {
					removedInfos.add(toVirusInfo(item));
				}
				ignoreList.clear();
				// Showing the empty view hides the whole list container, including the remove-all
				// button.
				emptyView.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.GONE);
			}
		});
		dialog.show();
	}

	/**
	 * Rebuilds a VirusInfo from a stored record. Its filePath must not be null. A value
	 * containing a path separator is treated as a file and marked not installed; a bare name such
	 * as "com.example.app" counts as installed.
	 */
	public VirusInfo toVirusInfo(TableRecord ignoreInfo) {
		VirusInfo info = new VirusInfo();
		info.setPackageName(ignoreInfo.packageName);
		info.setThreatName(ignoreInfo.threatName);
		info.setScannedPackage(ignoreInfo.filePath);
		if (ignoreInfo.filePath.contains(File.separator)) {
			info.setInstalled(false);
		} else {
			info.setInstalled(true);
		}
		return info;
	}

	@Override
	protected void viewOnClick(View v) {
		super.viewOnClick(v);
		switch (v.getId()) {
		case R.id.f2:
			showRemoveAllDialog();
			break;
		default:
			break;
		}
	}
}
