/*
 * Shows contacts that have a name and a phone number in a multi-select list, and returns the
 * chosen contacts' numbers to the caller. onAfterCreate runs the first query, and onDataLoaded
 * wraps its cursor in ContactPickerAdapter. Search text reruns the query through the adapter's
 * filter, matching display names with LIKE. Tapping a row toggles a key of the form "id|" in
 * selectedKeys, and bindView reads that set to restore check marks on recycled rows. On confirm,
 * each selected contact's phone rows become BlackWhiteList entries, which go into the result
 * intent under IMPORT_LIST_EXTRA.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.slidemenu.blocker.helper.ContactPhotoLoader;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImportFromContacts extends ImportNumberBase {
	static final int FLAG_NONE = 0;
	static final int FLAG_SET = 1;
	/**
	 * The code reads these columns by index: bindView takes the contact id from column 0 and the
	 * display name from column 1.
	 */
	static final String[] CONTACT_PROJECTION = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
	private ContactPhotoLoader photoLoader;
	/**
	 * The result is built from selectedKeys, not from the ListView's checked state, so picks made
	 * before a search changed the visible rows are still imported.
	 */
	private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (intent != null && listView.getAdapter() != null) {
					HashSet<BlackWhiteList> result = new HashSet<BlackWhiteList>();
					if (!selectedKeys.isEmpty()) {
						HashSet<Long> contactIds = new HashSet<Long>();
						// Each key is "id|". For id 42, the key "42|" splits on the escaped pipe
						// into ["42"], because split drops trailing empty strings, so key[0]
						// parses to 42. Collecting the ids into a set means each contact's numbers
						// are looked up once.
						for (String v1 : selectedKeys) {
							String[] key = v1.split("\\|");
							contactIds.add(Long.valueOf(key[0]));
						}
						for (Long l : contactIds) {
							List<String> numbers = getPhoneNumbers(l.longValue());
							if (numbers.isEmpty()) {
								return;
							}
							// Each phone number gives one entry. The name is looked up by the raw
							// number, the stored number is the normalized form, and the date is
							// the current time in milliseconds.
							for (String number : numbers) {
								BlackWhiteList wl = new BlackWhiteList();
								String contactName = ContactReader.getContactNameByNumber(
										AppEnvironment.getContext(), number);
								wl.setContactName(contactName);
								wl.setPhoneNumber(MediaHelper.normalizePhoneNumber(number));
								wl.setmDate(System.currentTimeMillis());
								result.add(wl);
							}
						}
					}
					if (!result.isEmpty()) {
						intent.putExtra(IMPORT_LIST_EXTRA, result);
						// A result is attached only when at least one entry was built.
						setResult(RESULT_OK, intent);
					}
					finish();
				} else {
					// This branch does not call finish().
					setResult(RESULT_CANCELED, intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Base selection that drops contacts whose display name is null or empty; both queries add
	 * more clauses to it with AND.
	 */
	private String contactFilter = "((display_name NOTNULL)  AND (display_name != '' )) ";
	private final class ContactPickerAdapter extends ResourceCursorAdapter {
		public ContactPickerAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			// The name is copied into the holder's reused buffer instead of a new String;
			// sizeCopied gives how many chars of data are valid.
			cursor.copyStringToBuffer(1, holder.getNameBuffer());
			int size = holder.getNameBuffer().sizeCopied;
			if (size != 0) {
				holder.nameView.setText(holder.getNameBuffer().data, 0, size);
			}
			long id = cursor.getLong(0);
			holder.setSpareBuffer(new CharArrayBuffer(128));
			ImageView imageView = holder.getPhotoView();
			imageView.setTag(id + "");

			// The callback finds the row by tag instead of holding on to imageView. A view rebound
			// meanwhile to another contact carries a different tag, so it does not get this photo.
			// A null return leaves the default image set below.
			Drawable drawable = photoLoader.loadPhotoAsync(id + "",
					new ContactPhotoLoader.PhotoLoadCallback() {

						@Override
						public void onPhotoLoaded(Drawable draw, String tag) {
							ImageView view1 = (ImageView) listView.findViewWithTag(tag + "");
							if (draw == null || view1 == null) {
								return;
							}
							view1.setImageDrawable(draw);
							view1.invalidate();
						}
					});
			if (drawable == null) {
				imageView.setImageResource(R.mipmap.g3);
			} else {
				imageView.setImageDrawable(drawable);
			}
			// The check state comes from selectedKeys, not from the recycled view, so a reused
			// check box shows this contact's state.
			if (selectedKeys.contains(id + "|")) {
				holder.getCheckBox().setChecked(true);
			} else {
				holder.getCheckBox().setChecked(false);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ContactViewHolder holder = new ContactViewHolder();
			holder.setPhotoView((ImageView) view.findViewById(R.id.yi));
			holder.nameView = (TextView) view.findViewById(R.id.Qi);
			holder.setNumberView((TextView) view.findViewById(R.id.fi));
			holder.setCheckBox((CheckBox) view.findViewById(R.id.z4));
			view.setTag(holder);
			return view;
		}

		/**
		 * The adapter's filter calls this with the search text. The text is wrapped in % and
		 * passed as a selection argument, so typing "an" matches any display name containing "an".
		 * The returned cursor replaces the adapter's current one.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String filter = contactFilter;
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

	protected Object getTitleData() {
		return getLocalizedString("add_number_from_contacts_str");
	}

	/**
	 * Unfiltered load: the name rule plus has_phone_number, sorted by display name with localized
	 * collation. The result becomes this.cursor, which onDataLoaded wraps and onDestroy closes.
	 */
	public void onAfterCreate() {
		String filter = this.contactFilter;
		filter = filter + " AND (has_phone_number= 1) ";
		this.cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				CONTACT_PROJECTION, filter, null,
				"display_name COLLATE LOCALIZED ASC");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View saveBtn = findViewById(R.id.V3);
		saveBtn.setOnClickListener(confirmClickListener);
		searchButton.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(this.itemClickListener);
		photoLoader = new ContactPhotoLoader();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onSearchTextChanged(CharSequence s) {
		// Search text is ignored until onDataLoaded has built the adapter.
		if (adapter == null){
			return;
		}
		((ContactPickerAdapter) adapter).getFilter().filter(s);
	}

	public void onDataLoaded() {
		if ((this.cursor != null) && (this.cursor.getCount() > 0)) {
			setEmptyViewVisibility(View.GONE);
		} else {
			setEmptyViewVisibility(View.VISIBLE);
		}
		if (this.cursor != null) {
			adapter = new ContactPickerAdapter(this, R.layout.G1, cursor);
		}
	}

	public HashSet<String> selectedKeys = new HashSet<String>();

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View view, int position,
				long id) {
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			// The check box and the key are toggled together so they stay in step. Tapping the
			// contact with id 7 twice adds "7|" and then removes it.
			holder.getCheckBox().setChecked(!holder.getCheckBox().isChecked());
			String tag  = holder.getPhotoView().getTag()+"|";
			if (selectedKeys.contains(tag)){
				selectedKeys.remove(tag);
			}else{
				selectedKeys.add(tag);
			}
			updateAddButton();
		}
	};

	/**
	 * 控件复用
	 */
	static final class ContactViewHolder {
		public TextView nameView;
		private TextView numberView;
		private ImageView photoView;
		private CheckBox checkBox;
		private CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		private CharArrayBuffer spareBuffer = new CharArrayBuffer(128);

		CheckBox getCheckBox() {
			return checkBox;
		}
		CharArrayBuffer getNameBuffer() {
			return nameBuffer;
		}
		ImageView getPhotoView() {
			return photoView;
		}
		void setSpareBuffer(CharArrayBuffer spareBuffer) {
			this.spareBuffer = spareBuffer;
		}
		void setNumberView(TextView numberView) {
			this.numberView = numberView;
		}
		void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}
		void setPhotoView(ImageView photoView) {
			this.photoView = photoView;
		}
	}
}
