/*
 * Lists SMS conversations, newest first and one row per thread, through SmsLogAdapter, and returns
 * the numbers of the checked rows as BlackWhiteList entries. onAfterCreate fills the cursor that
 * onDataLoaded wraps. On confirm, each checked list position is read from the same cursor row.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.slidemenu.blocker.adapter.SmsLogAdapter;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;

import java.util.HashSet;

public class ImportFromSmsRecords extends ImportNumberBase {
	private static final String[] SMS_PROJECTION = new String[] {
			"_id", "address", "person", "date", "type", "body" };
	@Override
	protected Object getTitleData() {
		return getLocalizedString("add_number_from_sms_log_str");
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onAfterCreate() {
		try {
			// The selection has an unbalanced ")" and "(" around "group by", so grouping by
			// thread_id forms only if the provider encloses the selection in parentheses. Rows
			// with an empty address are left out.
			cursor = getContentResolver().query(Uri.parse("content://sms"), SMS_PROJECTION,
					"length(address)>0) group by (thread_id", null, "date DESC");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View saveBtn = findViewById(R.id.V3);
		saveBtn.setOnClickListener(confirmClickListener);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null)
			cursor.close();
	}

	public void onDataLoaded() {
		if ((cursor != null) && (cursor.getCount() > 0)){
			setEmptyViewVisibility(View.GONE);
		}else{
			setEmptyViewVisibility(View.VISIBLE);
		}
		if (cursor != null)
			adapter = new SmsLogAdapter(this, this, cursor);
	}
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int listSize = 0;
			HashSet<BlackWhiteList> result = null;
			// Without an intent or an adapter, listSize stays 0 and result stays null, so the loop
			// is skipped and the screen closes without a result.
			if (intent != null && listView.getAdapter() != null) {
				result = new HashSet<BlackWhiteList>();
				listSize = listView.getAdapter().getCount();
			}
			/* 迭代处理所选项 */
			for(int i = 0;i < listSize;i++){
				if ( listView.isItemChecked(i) ){
					// List position i is read as cursor row i; this holds only while the adapter
					// shows the cursor rows in order.
					cursor.moveToPosition(i);
					String phoneNumber = getNumber(cursor);
					BlackWhiteList wl = new BlackWhiteList();
					// Rows with an empty number are dropped, and the name is set only when a
					// contact matches the number.
					if (!TextUtils.isEmpty(phoneNumber)) {
						String contactName = ContactReader.getContactNameByNumber(
								ImportFromSmsRecords.this, phoneNumber);
						if (!TextUtils.isEmpty(contactName)) {
							wl.setContactName(contactName);
						}
						wl.setPhoneNumber(phoneNumber);
						wl.setmDate(System.currentTimeMillis());
						result.add(wl);
					}
				}
			}
			/* 如果结果有数据更新结果集 */
			if (result != null && !result.isEmpty()){
				intent.putExtra(IMPORT_LIST_EXTRA, result);
				setResult(Activity.RESULT_OK, intent);
			}
			/* 关闭导入界面 */
			finish();
		}
	};
}
