package app.clean.sms;

import android.content.ContentResolver;
import android.net.Uri;

import com.jalnerel.mobilecare.clean.scan.engnie.CleanerBase;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.Iterator;

public class SmsCleaner extends CleanerBase {
   private ContentResolver resolver;

   public SmsCleaner() {
      this.enumType = "sms_enum";
      this.resolver = AppEnvironment.getContext().getContentResolver();
   }

   @Override
   public boolean removeItem(ModelItem item) {
      if (!item.needRepair()) {
         // Unmarked items are left alone, and their children are not visited.
         return false;
      } else {
         // the item's package name holds the message _id
         int ret = this.resolver.delete(Uri.parse("content://sms"), "_id = ?", new String[]{item.getPackageName()});
         LogUtils.logDebug("Delete sms size:" + ret);
         if (item.getChildCount() > 0) {
            Iterator iterator = item.getChilds().iterator();

            while(iterator.hasNext()) {
               ModelItem child = (ModelItem)iterator.next();
               this.removeItem(child);
            }
         }

         // Returns true whenever the item was marked, even if the delete matched no row.
         return true;
      }
   }

   public boolean deleteAllSms() {
      int ret = this.resolver.delete(Uri.parse("content://sms"), null, null);
      return ret > 0;
   }
}
