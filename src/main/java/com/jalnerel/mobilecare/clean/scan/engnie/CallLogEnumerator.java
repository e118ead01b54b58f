/*
 * Reads the device call log into ModelItems that hang under the root item built by
 * SingleItemEnumerator. start reuses the parent setup, clears the root's repair flag and takes a
 * content resolver from the shared context. loadItems queries the call log in default sort order
 * and turns each row into an item keyed by its row id, with a CallLogRecord as its tag. The
 * resolver is set only in start, so loadItems needs a successful start first.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.ArrayList;
import java.util.List;

public class CallLogEnumerator extends SingleItemEnumerator {

	private ContentResolver resolver;
	public CallLogEnumerator(){
		enumType="privacy_record_enum";
	}
	
	@Override
	public boolean start() {
		boolean result=super.start();
		if (!result) {
			return false;
		}
		// Each loaded item copies this flag, so call-log rows start out unmarked for repair.
		rootItem.setNeedRepair(false);
		resolver=context.getContentResolver();
		return true;
	}
	
	@Override
	public String getEnumType() {
		return "call_log_enum";
	}

	@Override
	public List<ModelItem> loadItems() {
		List<ModelItem> result = new ArrayList<ModelItem>();
		String[] projection = new String[] {
			CallLog.Calls._ID,
			CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DURATION,
            CallLog.Calls.DATE,
            CallLog.Calls.CACHED_NAME
        };
        Cursor c = null;
		Uri uri = CallLog.Calls.CONTENT_URI;
		
		try {
			// Without call-log read permission this throws SecurityException, which is printed; c
			// stays null and an empty list is returned.
			c = resolver.query(uri, projection, null, null,CallLog.Calls.DEFAULT_SORT_ORDER);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (c == null) {
			return result;
		}
		while (c.moveToNext()) {
			long rid = c.getLong(c.getColumnIndex(CallLog.Calls._ID));
			String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
			String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
			int phoneType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
			long duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
			long dateInMilli = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
			CallLogRecord tag=new CallLogRecord();
			tag.id=rid;
			tag.name=name;
			tag.date=dateInMilli;
			tag.number=number;
			tag.duration=duration;
			tag.type=phoneType;
			
			ModelItem item=new ModelItem();
			// CallLogCleaner matches this row id text against _ID when it deletes.
			item.setPackageName(String.valueOf(rid));
			item.setEnumType(getEnumType());
			item.setItemName(number);
			item.setNeedRepair(rootItem.needRepair());
			// Every row gets the same fixed size value of 1024 rather than a measured one.
			item.setSize(1024L);
			item.setTag(tag);
			result.add(item);
		}
		c.close();
		return result;
	}

	/**
	 * Plain holder for one call-log row's columns, attached to its item as the tag.
	 */
	public class CallLogRecord {
		public long id;
		public long date;
		public int type;
		public long duration;
		public String number;
		public String name;
		public String enumType;
	}
	
}
