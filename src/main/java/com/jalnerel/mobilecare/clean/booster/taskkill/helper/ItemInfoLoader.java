/*
 * Loads a ModelItem's PackageInfo, name and icon on a cached thread pool and hands the result to a
 * callback through a Handler. The Handler is built inside loadPackageInfoAsync, so it uses the
 * calling thread's Looper, and onItemLoaded runs on that thread. The worker thread does the
 * package lookup and posts the filled item back. Items whose lookup fails never reach the
 * callback. After shutdown, running loads are interrupted and later execute calls are rejected by
 * the executor.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.helper;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemInfoLoader {

    private ExecutorService executor = Executors.newCachedThreadPool();

    public void shutdown() {
        executor.shutdownNow();
    }

    public interface ItemCallback {
        void onItemLoaded(ModelItem item);
    }

    public void loadPackageInfoAsync(final ModelItem item, final ItemCallback callback) {

        // The no-Looper Handler constructor binds to the current thread's Looper, so this method
        // must be called from a thread that has one, such as the main thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                callback.onItemLoaded((ModelItem) msg.obj);
                return false;
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ModelItem enrichedItem = fillPackageInfo(item);
                // Name and icon extraction has already run at this point, but an item without
                // PackageInfo is dropped and the callback is never invoked for it.
                if (enrichedItem.getPackageInfo() == null) {
                    return;
                }
                Message reply = handler.obtainMessage(0, enrichedItem);
                handler.sendMessage(reply);
            }
        });
    }

    private ModelItem fillPackageInfo(ModelItem item) {
        try {
            // Flag 1 is PackageManager.GET_ACTIVITIES, so the returned info also lists the
            // package's activities.
            PackageInfo packageInfo = AppEnvironment.getContext().getPackageManager().getPackageInfo(item.getPackageName(), 1);
            item.setPackageInfo(packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.extractItemName();
        item.extractBitmapIcon();
        return item;
    }


}
