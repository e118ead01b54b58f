/*
 * Reacts to app-removal and app-install events from the service framework. On removal it scans on
 * a background pool for the removed package's leftover files. If any are found, it opens
 * AppResidualActivity with the app's label, the file paths and their formatted total size, and it
 * also deletes that package's privacy-advisor records. On install it resets the privacy advisor's
 * last scan time to zero. The subscriptions made in init are undone in destroy with the same two
 * action strings.
 */
package com.jalnerel.mobilecare.system.services;

import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.engnie.ResidualFilesEnum;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.system.ui.AppResidualActivity;

import app.privacy.PrivacyAdvisorDao;
import app.privacy.PrivacyAdvisorPrefs;

import java.io.File;
import java.util.ArrayList;

public class AppResidualService extends ServiceComponent {

    @Override
    public void init(MobileCareService parent) {
        // Both action strings must match the ones tested in onMessage and removed in destroy.
        subscribe("com.jalnerel.mobilecare.event.app_remove");
        subscribe("com.jalnerel.mobilecare.event.app_install");
    }

    @Override
    public void destroy() {
        unsubscribe("com.jalnerel.mobilecare.event.app_remove");
        unsubscribe("com.jalnerel.mobilecare.event.app_install");
    }

    @Override
    public boolean onMessage(Intent intent) {
         String action = intent.getAction();
         if("com.jalnerel.mobilecare.event.app_remove".equals(action)) {
              LogUtils.logError("ApkCheckService removed");
             // The param1 extra is used as a package name: it is passed both to findItemForPackage
             // and to deleteByPkgName.
             final String appName = intent.getStringExtra("param1");
             final Context context = AppEnvironment.getContext();
             // 开始获取残留信息
             BackgroundTask.executeOnPool(new Runnable() {
                 @Override
                 public void run() {
                     LogUtils.logError("ApkCheckService CustomAsyncTask run ");
                     // A fresh engine is built from the R.raw.e resource on every removal event
                     // and is started before it is queried.
                     ResidualFilesEnum textSearchEngnie = new ResidualFilesEnum(R.raw.e);
                     textSearchEngnie.start();

                     ModelItem item = textSearchEngnie.findItemForPackage(appName);
                     // A null item, or one with no children, ends the run with only a log line, so
                     // no dialog appears.
                     if(item != null && item.getChildCount() > 0){
                         ArrayList<String> paths = new ArrayList<String>();

                         // The total starts at 4096 bytes before file sizes are added; for
                         // example, two leftovers of 1000 and 2000 bytes give 7096, which is what
                         // formatSize receives.
                         long filesSize  = 1024*4L;
                         for(ModelItem sItem : item.getChilds()) {
                             // Each child's package-name field holds a file path here; the path is
                             // both measured and passed on to the dialog for deletion.
                             String filePath = sItem.getPackageName();
                             File file = new File(filePath);
                             filesSize += FileUtils.getSize(file);
                             paths.add(filePath);
                         }
                         LogUtils.logError("ApkCheckService CustomAsyncTask run AppResidualActivity show");
                         Intent residualIntent = new Intent(context, AppResidualActivity.class);
                         // Android requires this flag when startActivity is called from a context
                         // that is not an activity, and this runs on a pool thread with the
                         // environment context.
                         residualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         String name = null;
                         // If reading the label from the item's app info throws, the item's own
                         // name is shown instead.
                         try {
                             name = PackageUtils.getAppLabel(item.getAppInfo());
                         } catch (Exception e) {
                             name = item.getItemName();
                         }
                         residualIntent.putExtra("param1", name);
                         residualIntent.putExtra("param2", paths);
                         residualIntent.putExtra("param3", SizeFormatter.formatSize(filesSize));
                         context.startActivity(residualIntent);

                     } else {
                         LogUtils.logError("ApkCheckService CustomAsyncTask run item == null return");
                     }

                 }
             });

             // This deletion runs on the calling thread right after the scan is queued, so it does
             // not wait for the scan.
             PrivacyAdvisorDao dbHelper = new PrivacyAdvisorDao(context);
             dbHelper.deleteByPkgName(appName);
         } else if ("com.jalnerel.mobilecare.event.app_install".equals(action)) {
             PrivacyAdvisorPrefs prefs = new PrivacyAdvisorPrefs();
             //将上次扫描时间点置为0
             prefs.setLastScanTime(0L);
         }
         // Returns false for both actions and for any other.
         return false;
    }
}
