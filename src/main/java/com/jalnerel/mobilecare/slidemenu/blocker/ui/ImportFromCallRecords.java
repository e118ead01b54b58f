/*
 * Supplies the import list from the system call log. onAfterCreate queries the calls with the
 * columns below, in the provider's default order, into the inherited cursor; onDataLoaded shows or
 * hides the empty view and wraps that cursor in a CallLogAdapter; onDestroy closes the cursor.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;

import com.jalnerel.mobilecare.slidemenu.blocker.adapter.CallLogAdapter;

public class ImportFromCallRecords extends ImportNumberBase {

	private static final String PROJECTION[] = {
			CallLog.Calls._ID,
			CallLog.Calls.NUMBER,
			CallLog.Calls.CACHED_NAME,
			CallLog.Calls.DURATION,
			CallLog.Calls.DATE,
			CallLog.Calls.TYPE, };

	@Override
	protected Object getTitleData() {
		return getLocalizedString("add_number_from_call_log_str");
	}

	/**
	 * query call log cursor from system database
	 */
	@Override
	public void onAfterCreate() {
		// A failing query is only printed, so the cursor keeps its earlier value; if that value is
		// null, onDataLoaded shows the empty view and creates no adapter.
		try {
			cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
					PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onDataLoaded() {
		// An open cursor with zero rows also shows the empty view, but it still gets an adapter.
		if (cursor != null && cursor.getCount() > 0) {
			setEmptyViewVisibility(View.GONE);
		} else {
			setEmptyViewVisibility(View.VISIBLE);
		}
		if (cursor != null) {
			adapter = new CallLogAdapter(this, this, cursor);
		}
	}

}
