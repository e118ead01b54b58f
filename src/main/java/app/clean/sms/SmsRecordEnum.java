/*
 * Lists the device's text messages as scan items, newest first. start must succeed before
 * loadItems, because it sets the resolver that loadItems queries and unmarks the root item whose
 * repair flag every loaded item copies. Each row becomes a ModelItem named by the message body and
 * keyed by its _id, stored as the package name. Each item is tagged with a ShortMessageInfo that
 * carries all the queried columns.
 */
package app.clean.sms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.clean.scan.engnie.SingleItemEnumerator;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

import java.util.ArrayList;
import java.util.List;

public class SmsRecordEnum extends SingleItemEnumerator {
   private ContentResolver resolver;

   public SmsRecordEnum() {
      // getEnumType's "sms_enum" matches the enumType set in SmsCleaner; enumType is a separate
      // value.
      this.enumType = "privacy_record_enum";
   }

   @Override
   public boolean start() {
      boolean result = super.start();
      if (result) {
         // Because the root starts unmarked, loaded messages are not deleted by
         // SmsCleaner.removeItem unless something later marks them.
         this.rootItem.setNeedRepair(false);
         this.resolver = this.context.getContentResolver();
      }

      return result;
   }

   @Override
   public String getEnumType() {
      return "sms_enum";
   }

   @Override
   public List<ModelItem> loadItems() {
      List<ModelItem> results = new ArrayList<>();
      Uri uri = Uri.parse("content://sms");
      String[] projection = new String[]{"_id", "thread_id", "address", "person", "body", "type", "read", "status", "date"};
      // Columns are read by position below, so the order in projection must match the cursor
      // indexes 0 to 8.
      Cursor cursor = this.resolver.query(uri, projection, null, null, "date DESC");
      if (cursor == null) {
         // A null cursor yields an empty list instead of an error.
         return results;
      } else {
         while(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int threadId = cursor.getInt(1);
            String address = cursor.getString(2);
            int person = cursor.getInt(3);
            String body = cursor.getString(4);
            int type = cursor.getInt(5);
            int read = cursor.getInt(6);
            int status = cursor.getInt(7);
            long date = cursor.getLong(8);
            ShortMessageInfo info = new ShortMessageInfo();
            info.smsId = id;
            info.thread_id = threadId;
            info.address = address;
            info.person = String.valueOf(person);
            info.body = body;
            info.type = type;
            info.read = read;
            info.status = status;
            info.date = date;
            ModelItem item = new ModelItem();
            item.setItemName(body);
            item.setPackageName(String.valueOf(id));
            item.setEnumType(this.getEnumType());
            item.setNeedRepair(this.rootItem.needRepair());
            // Every message counts as a fixed 1024 bytes, regardless of body length.
            item.setSize(1024L);
            item.setTag(info);
            results.add(item);
         }

         cursor.close();
         return results;
      }
   }
}
