/*
 * Lets the user pick one contact and returns a single phone number. ContactLoadTask runs
 * onAfterCreate off the main thread; refreshListView then wraps the cursor in ContactListAdapter
 * and the task attaches it to the list. Typing in the search field calls filterList, which reruns
 * the query through the adapter's filter with a LIKE match on display name. A tap reads the
 * contact id from the row's photo tag and fetches its numbers with getPhoneNumbers. It puts the
 * normalized number under "num" in the result intent and finishes.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.slidemenu.blocker.helper.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImportNumFromContacts extends BaseActivity implements View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener{
	
	/**
	 * The code reads these columns by index: bindView takes the id from column 0 and the name from
	 * column 1.
	 */
	static final String[] CONTACT_PROJECTION = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
	
	static final int MODE_OFF = 0;
	static final int MODE_ON = 1;
	
	public BaseAdapter adapter;
	public ListView listView;
	public Cursor cursor;
	
	private ContactPhotoLoader photoLoader;
	private TextView titleView3;
	protected ImportNumFromContacts.ContactLoadTask loadTask;
	/**
	 * 搜索工具
	 */
	private ViewGroup searchContainer;
	private TextView emptyView;
	private ViewGroup backButton;
	protected EditText searchEditText;
	protected ImageView searchButton;
	private InputMethodManager inputMethodManager;
	/**
	 * The launching intent, also used as the result intent; onResume reads it again if it is still
	 * null.
	 */
	public Intent intent = null;

	private TextWatcher searchWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			filterList(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * 加载联系人list
	 */
	class ContactLoadTask extends BackgroundTask<Integer, Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Only the query runs here; onPostExecute does the view work on the main thread.
			onAfterCreate();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// This must run first because it creates the adapter. If the query gave no cursor and
			// no adapter exists yet, nothing is attached to the list.
			refreshListView();
			if (adapter == null){
				return;
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	private void setEmptyViewVisibility(int visibility) {
		if (this.emptyView != null) {
			this.emptyView.setVisibility(visibility);
		}
	}
	private void showSearchInput() {
		searchEditText.requestFocus();
		inputMethodManager.showSoftInput(searchEditText, 0);
	}
	
	/**
	 * The first back press closes the search bar. Clearing the text fires the watcher with "", and
	 * LIKE "%%" matches every name, so the full list comes back. A second back press leaves the
	 * screen.
	 */
	public void onBackPressed() {
		if (searchContainer.getVisibility() == View.VISIBLE) {
			searchEditText.setText("");
			titleView3.setVisibility(View.VISIBLE);
			searchContainer.setVisibility(View.GONE);
			searchButton.setVisibility(View.VISIBLE);
			titleView3.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back view finishes the screen at once; the search icon hides the title and opens the
		// search field with the keyboard.
		if (id == R.id.kg) {
			finish();
		} else if (id == R.id.pg) {
			showSearchInput();
			titleView3.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			searchContainer.setVisibility(View.VISIBLE);
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intent = this.getIntent();
		setContentView(R.layout.C1);
		listView = (ListView) findViewById(R.id.t9);
		listView.setOnItemClickListener(this);
		titleView3 = (TextView) findViewById(R.id.sg);
		titleView3.setText(getLocalizedString("add_number_from_contacts_str"));
		emptyView = (TextView) findViewById(R.id.B5);
		emptyView.setText(getLocalizedString("no_content"));
		backButton = (ViewGroup) findViewById(R.id.kg);
		backButton.setOnClickListener(this);
		searchContainer = (ViewGroup) findViewById(R.id.rg);
		searchButton = (ImageView) findViewById(R.id.pg);
		searchButton.setOnClickListener(this);
		searchEditText = (EditText) findViewById(R.id.qg);
		searchEditText.setFocusable(true);
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.addTextChangedListener(this.searchWatcher);
		inputMethodManager = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		loadTask = new ImportNumFromContacts.ContactLoadTask();
		loadTask.execute(new Integer[0]);
		photoLoader = new ContactPhotoLoader();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.stop();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position,
			long id) {
		// The tag holds the contact id string that bindView set, so it parses to the id of the
		// tapped row.
		ContactItemHolder holder = (ContactItemHolder) v.getTag();
		String contactId = (String)holder.photoView.getTag();
		List<String> numbers = getPhoneNumbers(Long.parseLong(contactId));
		if (!numbers.isEmpty()) {
			String number = "";
			// Every number is normalized, but each pass overwrites number, so only the last one is
			// kept. With numbers ["111","222"], the result is the normalized "222".
			for (String nb : numbers) {
				number = nb;
				number = MediaHelper.normalizePhoneNumber(number);
			}
			if (intent != null) {
				intent.putExtra("num", number);
				setResult(Activity.RESULT_OK, intent);
				LogUtils.logError("result ok"+number);
			}
		}
		// When the contact has no number or there is no intent, no result is set but the screen
		// still finishes, so the caller gets the default RESULT_CANCELED.
		ImportNumFromContacts.this.finish();
	}
	

	protected void onResume() {
		super.onResume();
		if (intent == null) {
			intent  = this.getIntent();
		}

	}
	/**
	 * 用户授权回调
	 */
	@Override
	@TargetApi(23)
	public boolean onPermissionResult(int requestCode,String[]permissions,int permissionName,boolean[] result){
		// Acts only when permissionName is 3 and result is non-empty. If every flag is true,
		// contacts are reloaded with a new task; if any flag is false, the screen closes. The call
		// is passed on to super in every case.
		if (null != result && result.length > 0 && permissionName == 3){
			boolean allGranted = true;
			for (boolean isGranted: result){
				if (!isGranted){
					allGranted=false;
					break;
				}
			}
			if (allGranted) {
				this.loadTask = new ImportNumFromContacts.ContactLoadTask();
				this.loadTask.execute(new Integer[0]);
			} else {
				finish();
			}
		}
		return super.onPermissionResult(requestCode, permissions, permissionName, result);
	}

	/**
	 * Ignored until the load task has built the adapter.
	 */
	public void filterList(CharSequence s){
		if (adapter == null){
			return;
		}
		((ContactListAdapter) adapter).getFilter().filter(s);
	}
	
	/**
	 * Reads one contact's rows from its data directory that carry the phone MIME type, and returns
	 * column 1 (NUMBER) of each row in cursor order. The list is empty when there is no cursor or
	 * no row. The cursor is closed in finally even if reading throws.
	 */
	public List<String> getPhoneNumbers(long contactId) {
		Uri uri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
				ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		List<String> phoneNumbers = new ArrayList();
		Cursor cursor = null;
		try {
			String[] columns = { ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY };
			String where = ContactsContract.Data.MIMETYPE + "=?";
			String[] whereParamters = { "vnd.android.cursor.item/phone_v2" };
			cursor = getContentResolver()
					.query(uri, columns, where, whereParamters, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					CharArrayBuffer buffer = new CharArrayBuffer(128);
					cursor.copyStringToBuffer(1, buffer);
					int size = buffer.sizeCopied;
					String number = new String(buffer.data, 0, size);
					phoneNumbers.add(number);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return phoneNumbers;
	}
	
	/**
	 * Loads the contacts that have a phone number, by display name; ContactLoadTask runs it off
	 * the main thread.
	 */
	@Override
	public void onAfterCreate() {
		String filter = contactFilter + " AND (has_phone_number= 1) ";
		this.cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				CONTACT_PROJECTION, filter, null, "display_name COLLATE LOCALIZED ASC");
	}

	/**
	 * The empty view shows for a null cursor and for zero rows; an adapter is built only when a
	 * cursor exists.
	 */
	public void refreshListView() {
		if ((this.cursor != null) && (this.cursor.getCount() > 0)) {
			setEmptyViewVisibility(View.GONE);
		} else {
			setEmptyViewVisibility(View.VISIBLE);
		}
		if (this.cursor != null) {
			adapter = new ContactListAdapter(this, R.layout.G1, cursor);
		}
	}
	
	/**
	 * Drops contacts with a null or empty display name; both queries add more clauses with AND.
	 */
	private String contactFilter = "((display_name NOTNULL)  AND (display_name != '' )) ";
	public HashSet<String> selectedKeys = new HashSet<String>();
	
	static class ContactItemHolder {
		public TextView nameView;
		public TextView numberView;
		public ImageView photoView;
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer spareBuffer = new CharArrayBuffer(128);
	}
	
	class ContactListAdapter extends ResourceCursorAdapter {
		public ContactListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		/**
		 * Sets the name, photo tag and photo of the recycled row from the current cursor row. The
		 * name goes through the holder's reused buffer, and sizeCopied gives how many chars are
		 * valid.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			ContactItemHolder holder = (ContactItemHolder) view.getTag();
			cursor.copyStringToBuffer(1, holder.nameBuffer);
			int size = holder.nameBuffer.sizeCopied;
			if (size != 0) {
				holder.nameView.setText(holder.nameBuffer.data, 0, size);
			}
			long id = cursor.getLong(0);
			holder.spareBuffer = new CharArrayBuffer(128);
			ImageView imageView = holder.photoView;
			imageView.setTag(id + "");

			// The callback finds the row by tag instead of holding on to imageView. A view rebound
			// meanwhile to another contact has a different tag and does not get this photo. A null
			// return leaves the default image.
			Drawable drawable = photoLoader.loadPhotoAsync(id + "",
					new ContactPhotoLoader.PhotoLoadCallback() {

						@Override
						public void onPhotoLoaded(Drawable draw, String tag) {
							ImageView view = (ImageView) listView.findViewWithTag(tag + "");
							if (draw == null || view == null) {
								return;
							}
							view.setImageDrawable(draw);
							view.invalidate();
						}
					});
			if (drawable == null) {
				imageView.setImageResource(R.mipmap.g3);
			} else {
				imageView.setImageDrawable(drawable);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ContactItemHolder holder = new ContactItemHolder();
			holder.photoView = (ImageView) view.findViewById(R.id.yi);
			holder.nameView = (TextView) view.findViewById(R.id.Qi);
			holder.numberView = (TextView) view.findViewById(R.id.fi);
			// The multi-select screen uses this row layout with this id cast to CheckBox. Here a
			// tap picks a contact directly, so the view is hidden.
			view.findViewById(R.id.z4).setVisibility(View.GONE);
			view.setTag(holder);
			return view;
		}

		/**
		 * The adapter's filter calls this with the search text. The text is wrapped in % and
		 * passed as a selection argument, so "li" matches any name containing "li". The returned
		 * cursor replaces the adapter's current one.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String filter = ImportNumFromContacts.this.contactFilter;
			filter = filter + " AND (has_phone_number=1) ";
			filter = filter + " AND (display_name like ?) ";
			LogUtils.logDebug("--re run select:" + filter);
			Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					CONTACT_PROJECTION, filter, new String[] { "%" + constraint + "%" },
					"display_name COLLATE LOCALIZED ASC");
			if (cursor == null) {
				return null;
			} else {
				return cursor;
			}
		}
	}
	
}
