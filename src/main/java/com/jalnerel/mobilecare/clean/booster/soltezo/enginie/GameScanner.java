/*
 * Narrows the installed apps from the `ItemScanner` base down to games. `start` prepares the
 * native helper, around the base `start`. For each app, `accept` skips system packages, then
 * checks the `LocalGameDb`: a known record accepts it, and a match in the ignore list rejects it.
 * Packages still undecided go to the native `checkFlag` call, and the answer is stored back as a
 * new record or an ignore entry. `get` pulls base items until one is accepted and wraps it in a
 * `GameItem`, carrying over a stored launch count when `accept` found a record.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.enginie;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.jalnerel.mobilecare.clean.scan.engnie.ItemScanner;
import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.jni.NativeVersionHelper;

public class GameScanner extends ItemScanner {

    private Context context;
    private LocalGameDb localDb;
    /**
     * Written by `accept` and read by `get` right after it, so those two calls must stay paired.
     */
    private LocalGameDb.LaunchRecord record;

    GameScanner(Context context) {
        this.context = context;
        localDb = null;
    }

    @Override
    public boolean start() {
        NativeVersionHelper.loadLibraries();
        NativeVersionHelper.syncVersion(context);
        boolean started = super.start();
        // Runs after the base `start`, and the base result is returned unchanged.
        NativeVersionHelper.startNativeUpdate(context);
        return started;
    }

    @Override
    public boolean accept(ModelItem item) {
        String packageName = item.getPackageName();

        // Reset on every call so a record from an earlier package is never applied to this one.
        record = null;

        ApplicationInfo info = item.getAppInfo();
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            /* ignore system package */
            return false;
        }

        LogUtils.logInfo("game enum: " + packageName);

        // With no database the lookups are skipped, but the writes below still use it, so
        // `setLocalDb` must be called before `get`.
        if (localDb != null) {
            if ((record = localDb.findRecord(packageName)) != null) {
                /* hit a record found in local db */
                return true;
            }

            // Matching is by substring, as `isIgnored` shows.
            if (localDb.isIgnored(packageName)) {
                /* hit a package in ignore list */
                return false;
            }
        }

        boolean isGame = NativeVersionHelper.checkFlag(context, packageName);

        if (!isGame) {
            // Only the ignore file is appended; the in-memory ignore list keeps what was loaded.
            localDb.appendIgnore(packageName);
        } else {
            /* add a new record with 0 launch count */
            localDb.addRecord(packageName);
        }

        return isGame;
    }

    @Override
    public GameItem get() {

        // A null iterator from the base means there is nothing to scan.
        if (appIterator == null) {
            return null;
        }

        for (;;) {
            ModelItem item = super.get();

            // The base `get` may return null. The loop then ends only when the iterator has no
            // more items.
            if (item != null && accept(item)) {
                GameItem game = new GameItem(item);
                // Only database hits get a stored count; newly detected games keep 0.
                if (record != null) {
                    game.extractItemName();
                    game.setCount(record.launchCount);
                }

                return game;
            }

            if (!appIterator.hasNext()) {
                break;
            }
        }

        return null;
    }

    void setLocalDb(LocalGameDb localDb) {
        this.localDb = localDb;
    }
}
