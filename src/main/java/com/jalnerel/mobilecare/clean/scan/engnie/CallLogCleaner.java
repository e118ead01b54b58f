/*
 * Deletes call-log rows through the content resolver. removeItem deletes the one row whose _ID
 * equals the item's package name, then recurses into the item's children. deleteAll clears the
 * whole call log.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.ContentResolver;
import android.provider.CallLog;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.util.List;

public class CallLogCleaner extends CleanerBase {
	private ContentResolver resolver;
	
	public CallLogCleaner() {
		enumType="call_log_enum";
		resolver = AppEnvironment.getContext().
				getContentResolver();
	}

	@Override
	public boolean removeItem(ModelItem model) {
		// Items not flagged for repair are skipped along with their children, because the
		// recursion below is never reached.
		if (!model.needRepair()) {
			return false;
		}
		int count=0;
		try {
			// The package name holds the row id as text, as CallLogEnumerator sets it; any
			// exception is printed and leaves count at 0.
			count = resolver.delete(CallLog.Calls.CONTENT_URI
				, CallLog.Calls._ID+"=?"
				, new String[] { model.getPackageName() });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (model.getChildCount()>0) {
			List<ModelItem> childs=model.getChilds();
			for (ModelItem child : childs) {
				removeItem(child);
			}
		}
		// The result reflects only this item's own delete; the children's results are not combined
		// into it.
		return count>0;
	}
	
	public boolean deleteAll(){
		int count=0;
		try {
			count = resolver.delete(CallLog.Calls.CONTENT_URI,null,null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count>0;
	}
}
