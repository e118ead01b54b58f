/*
 * Keeps an in-memory list of detected games and mirrors each change into a `LocalGameDb`. The
 * constructor starts the scanner, and `scanGames` creates the database and fills the list from
 * scanner results. `addPackage`, `recordLaunch`, `removePackage`, `saveLocalDb` and `getLocalDb`
 * all use the database field, which is null until `scanGames` runs, so `scanGames` must come
 * first. Launch counts are kept twice: in each `GameItem` and in the database's records, and each
 * update path changes both. `removePackage` re-sorts the list by launch count, most launched
 * first, with ties broken by the newest package file.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.enginie;

import android.content.Context;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GameManager {

    /**
     * Set by `cancel` and checked once per item inside the `scanGames` loop.
     */
    private boolean cancelled = false;
    private GameScanner scanner;
    private List<GameItem> items;
    private LocalGameDb localDb;

    public GameManager(Context context) {
        scanner = new GameScanner(context);
        scanner.start();
        items = new LinkedList<GameItem>();
    }

    public void addPackage(String packageName) {
        ModelItem items = ModelItem.instance(packageName);
        GameItem game = new GameItem(items);
        this.items.add(game);
        // Adds a zero-count record in memory only; it reaches the file on the next save.
        localDb.addRecord(packageName);
    }

    public void recordLaunch(String packageName) {
        LogUtils.logInfo("packageName:" + packageName + ",size:" + items.size());
        for (GameItem game : items) {
            if (packageName.equals(game.getPackageName())) {
                LogUtils.logInfo("incCount");
                game.increment();
                break;
            }
        }
        // Unlike the list update above, `incrementRecord` writes the data file at once, even when
        // no record matches.
        localDb.incrementRecord(packageName);
    }

    public void removePackage(String packageName) {
        // Caching `len` is only valid because the loop breaks right after removing an element.
        for (int i = 0, len = items.size(); i < len; ++i) {
            if (packageName.equals(items.get(i).getPackageName())) {
                items.remove(i);
                // `removeRecord` also appends the package to the ignore file.
                localDb.removeRecord(packageName);
                break;
            }
        }

        // Sorts even when no package matched.
        Collections.sort(items, new LaunchCountComparator());
    }

    public void saveLocalDb() {
        localDb.saveRecords();
    }

    public List<GameItem> getItems() {
        return items;
    }

    public LocalGameDb getLocalDb() {
        return localDb;
    }

    public int getLaunchCount(String packageName) {
        int count = 0;

        for (GameItem game : items) {
            if (packageName.equals(game.getPackageName())) {
                count = game.getCount();
                break;
            }
        }

        return count;
    }

    public void scanGames() {

        // A fresh database per scan reloads the ignore list and the records from their files.
        localDb = new LocalGameDb();
        localDb.init();

        // The scanner needs the database before its first `get`, because `accept` writes to it.
        scanner.setLocalDb(localDb);

        // do scan
        for (;;) {
            GameItem item = scanner.get();
            if (item == null) {
                break;
            }

            // Returning here skips `saveRecords`, so records the scanner added during this scan
            // stay in memory only. The item just fetched is dropped.
            if (cancelled) {
                return;
            }

            items.add(item);
        }

        localDb.saveRecords();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Orders items by descending count. For example, counts 5 and 2 give 2 - 5 = -3, so the
     * count-5 item sorts first.
     */
    public class LaunchCountComparator implements Comparator<GameItem> {

        @Override
        public int compare(GameItem o1, GameItem o2) {
            if (o1.getCount() == o2.getCount()) {
                File file1 = new File(o1.getAppInfo().sourceDir);
                File file2 = new File(o2.getAppInfo().sourceDir);
                // The long difference is reduced to its sign instead of being cast to int, which
                // could overflow for large time gaps.
                long s = file2.lastModified() - file1.lastModified();

                if (s == 0) {
                    return 0;
                }

                if (s > 0) {
                    return 1;
                }

                return -1;
            } else {
                return o2.getCount() - o1.getCount();
            }
        }
    }
}
