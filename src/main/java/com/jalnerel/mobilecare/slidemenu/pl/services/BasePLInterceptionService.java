/*
 * Watches a content provider and moves records from the last 24 hours whose address matches a
 * contact marked private in the privacy store into that store, using import logic supplied by the
 * subclass. Change notifications are debounced for one second and then become sync requests for a
 * background loop thread in ImportWorker. A reload request first rebuilds the table of seen record
 * hashes and the private number list, so rows already in the provider are not imported. Records
 * reported through addPending are hashed into a pending set, and a matching provider row is
 * dropped instead of imported. The seen-hash table and the private number list are static, so
 * every subclass instance shares them.
 */
package com.jalnerel.mobilecare.slidemenu.pl.services;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.service.ServiceComponent;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyDataManager;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyMoveHelper;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import app.config2.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BasePLInterceptionService<E> extends ServiceComponent {

    /**
     * Private numbers from the privacy store. The list is replaced as a whole under its own lock,
     * and isPrivate and processChanges read it under the same lock.
     */
    private static final Vector<String> privateNumbers = new Vector<>();
    protected MobileCareService mService;
    private ImportWorker importWorker;
    protected PrivacyMoveHelper privacyHelper;

    /**
     * Maps a record's hash to its time. Entries older than the 24-hour threshold are pruned at the
     * end of each sync.
     */
    private static final Hashtable<Integer, Long> lastSeenTimes = new Hashtable<>();

    /**
     * new Handler() binds to the Looper of the thread that constructs this service, so that thread
     * must have one.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {

        private Timer debounceTimer;

        @Override
        public void onChange(boolean selfChange) {
            logMessage("ContentObserver: onChange");
            // Cancelling the previous timer drops its pending task, so only the last notification
            // in a 1000 ms window reaches requestState.
            if (debounceTimer != null) debounceTimer.cancel();

            // Collapse bursts of change notifications into one sync
            debounceTimer = new Timer();
            debounceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each timer that fires adds one to pendingSyncs, and starts the loop thread
                    // if none is set.
                    importWorker.requestState(ImportWorker.STATE_SYNC);
                    logMessage("operate: onChange");
                }
            }, 1000);
        }
    };

    /**
     * Returns provider records newer than afterDate in milliseconds. A null or empty result makes
     * a sync do nothing.
     */
    protected abstract ArrayList<E> queryRecords(long afterDate);

    /**
     * Implementations put the hash of e into hashes only when e is newer than afterDate.
     */
    protected abstract void collectNew(E e, long afterDate, SparseArray<Long> hashes);

    protected abstract Long getTime(E e);

    protected abstract Long getId(E e);

    protected abstract Uri getContentUri();

    protected abstract String buildKey(E e);

    protected abstract String getAddress(E e);

    /**
     * Receives only records whose address matches a private number, together with a non-null
     * password.
     */
    protected abstract void importRecords(List<E> records, PasswordInfo info);

    /**
     * Used on reload to seed lastSeenTimes with every current record, so those records are treated
     * as already seen.
     */
    protected abstract HashMap<Integer, Long> loadHashes(long afterTime);

    /**
     * Queued items are hashed on the next sync that finds an unseen record. A provider row with
     * the same hash is then removed rather than imported.
     */
    public void addPending(List<E> items) {
        importWorker.addPendingItems(items);
    }

    /**
     * Syncs the privacy data state and returns the password only if the database files could be
     * set up. Otherwise it returns null, and callers skip their work.
     */
    protected PasswordInfo loadPassword() {
        PrivacyDataManager.SyncState state = PrivacyDataManager.getInstance().syncAndLoadState(false);
        PrivacyFileDao dao = PrivacyFileDao.getInstance();
        return dao.setDbFiles(state) ? dao.getPasswordInfo() : null;
    }

    /**
     * If the password or the marked contacts are unavailable, the previous list stays. The new
     * list is built outside the lock, so the lock is held only for the swap.
     */
    private void loadPrivateNumbers() {
        PasswordInfo password = loadPassword();
        if (password == null) return;

        ArrayList<PrivacyDao.PrivacyContactRecord> privateContacts = PrivacyDao.getInstance().queryMarkedContacts(password);
        if (privateContacts == null) return;

        ArrayList<String> numbers = new ArrayList<>();
        for (PrivacyDao.PrivacyContactRecord record : privateContacts) {
            if (record != null && !TextUtils.isEmpty(record.number)) {
                numbers.add(record.number);
            }
        }
        privateContacts.clear();

        synchronized (privateNumbers) {
            privateNumbers.clear();
            privateNumbers.addAll(numbers);
        }
    }

    /**
     * A state machine of IDLE, RELOAD and SYNC that drives a LoopThread while there is work. The
     * thread clears worker and exits once it settles on IDLE.
     */
    private class ImportWorker {
        public static final int STATE_IDLE = 1;
        public static final int STATE_RELOAD = 2;
        public static final int STATE_SYNC = 3;

        private int state;
        private final Vector<E> pendingItems = new Vector<>();
        private final SparseArray<Long> pendingHashes = new SparseArray<>();
        /**
         * Counts sync requests that have not been processed yet. Each SYNC pass uses up one.
         */
        private final AtomicInteger pendingSyncs = new AtomicInteger(0);

        public ImportWorker() {
            pendingItems.clear();
            pendingHashes.clear();
            worker = null;
            state = STATE_IDLE;
            pendingSyncs.set(0);
        }

        public void addPendingItems(List<E> items) {
            pendingItems.addAll(items);
        }

        private LoopThread worker;

        /**
         * The count is raised before the lock is taken. If a thread exists, the new state is set
         * and the thread is woken. Otherwise a thread is started, unless the request is IDLE.
         */
        public void requestState(int newState) {
            if (newState == STATE_SYNC) pendingSyncs.getAndIncrement();
            synchronized (this) {
                state = newState;
                if (worker != null) {
                    // notify needs the worker's monitor, which is the same object the loop waits
                    // on, because synchronized (this) in LoopThread is the worker.
                    synchronized (worker) {
                        worker.notify();
                    }
                    return;
                }
            }

            if (newState != STATE_IDLE) {
                worker = new LoopThread();
                worker.start();
            }
        }

        private class LoopThread extends Thread {
            @Override
            public void run() {
                // In IDLE the loop waits up to 120000 ms for a notify. If it is still IDLE
                // afterwards, it clears worker under the ImportWorker lock and exits, so a later
                // requestState sees null and starts a new thread.
                while (true) {
                    if (state == STATE_IDLE) {
                        try {
                            synchronized (this) {
                                wait(120000);
                            }
                        } catch (InterruptedException ex) {
                        }
                    }

                    synchronized (ImportWorker.this) {
                        if (state == STATE_IDLE) {
                            worker = null;
                            break;
                        }
                    }

                    // Reload seeds the seen table from the last 24 hours and refreshes the private
                    // numbers. It then moves to SYNC, unless another state was requested
                    // meanwhile.
                    if (state == STATE_RELOAD) {
                        long threshold = System.currentTimeMillis() - 86400000L;
                        HashMap<Integer, Long> map = loadHashes(threshold);
                        lastSeenTimes.clear();
                        if (map != null) lastSeenTimes.putAll(map);
                        loadPrivateNumbers();
                        synchronized (ImportWorker.this) {
                            // Sync requests counted before the reload are handled on the next pass.
                            if (state == STATE_RELOAD) state = STATE_SYNC;
                        }
                    } else if (state == STATE_SYNC && (pendingSyncs.get() > 0)) {
                        pendingSyncs.decrementAndGet();
                        processChanges();
                    }

                    synchronized (ImportWorker.this) {
                        // Example: with a count of 2 at the start of a pass, the pass takes it to
                        // 1 and processes. The count is not zero, so the state stays SYNC. The
                        // next pass takes it to 0 and the state becomes IDLE.
                        if (pendingSyncs.get() == 0) state = STATE_IDLE;
                    }
                }
            }
        }

        /**
         * Runs only for advanced accounts. Records already in lastSeenTimes are removed, and new
         * records are recorded with their time. A new record whose hash is in pendingHashes is
         * removed from both, so each reported item cancels one provider row.
         */
        private void processChanges() {
            logMessage("onChanged()");

            if (!AccountTypeHelper.getInstance().isAdvanced()) return;

            // Only records from the last 24 hours are considered
            long threshold = System.currentTimeMillis() - 86400000L;
            ArrayList<E> list = queryRecords(threshold);
            if (list == null || list.isEmpty()) {
                logMessage("queryByDate(): is empty");
                return;
            }

            logMessage("read count:" + list.size());

            // Iterating from the end keeps indices of unvisited entries valid when list.remove(i)
            // shifts later elements.
            for (int i = list.size() - 1; i >= 0; i--) {
                E record = list.get(i);
                if (lastSeenTimes.containsKey(hashOf(record))) {
                    list.remove(i);
                } else {
                    lastSeenTimes.put(hashOf(record), getTime(record));

                    // Pending items are drained only once an unseen record appears. Items older
                    // than the threshold are dropped by collectNew.
                    while (!pendingItems.isEmpty()) {
                        E removed = pendingItems.remove(0);
                        collectNew(removed, threshold, pendingHashes);
                    }

                    int hash = hashOf(record);
                    int index = pendingHashes.indexOfKey(hash);
                    if (index >= 0) {
                        pendingHashes.removeAt(index);
                        list.remove(i);
                    }
                }
            }

            if (list.isEmpty()) {
                logMessage("no new data");
                return;
            }

            logMessage("new data count: " + list.size());

            ArrayList<E> importList = new ArrayList<>();
            // A record is kept only if MediaHelper.isSamePhoneNumber matches its address against
            // some private number.
            for (E record : list) {
                String address = getAddress(record);
                synchronized (privateNumbers) {
                    for (String number : privateNumbers) {
                        if (MediaHelper.isSamePhoneNumber(number, address)) importList.add(record);
                    }
                }
            }

            list.clear();

            if (!importList.isEmpty()) {
                logMessage("import List count: " + importList.size());
                // The password is loaded again at import time. If it is null, the import is only
                // logged, and the records stay in lastSeenTimes, so later syncs skip them.
                PasswordInfo pwdInfo = loadPassword();
                if (pwdInfo == null) {
                    PrivacyFileDao.logMessage(CallLogInterceptionService.class.getName() + ": encodeData faliled, PasswordInfo = null");
                } else {
                    importRecords(importList, pwdInfo);
                }
            } else {
                logMessage("import List is empty.");
            }

            // Iterates over a copy so removing from the Hashtable does not disturb iteration. An
            // entry whose time is null or below the threshold is removed.
            HashMap<Integer, Long> cleanList = new HashMap<>(lastSeenTimes);
            for (Integer key : cleanList.keySet()) {
                Long time = cleanList.get(key);
                if (time == null || time < threshold) lastSeenTimes.remove(key);
            }
            cleanList.clear();
        }
    }

    @Override
    public void init(MobileCareService service) {
        logMessage("BasePLInterceptionService: onCreate");
        mService = service;
        importWorker = new ImportWorker();
        privacyHelper = new PrivacyMoveHelper(service);

        AccountTypeHelper helper = AccountTypeHelper.getInstance();
        if (helper.isAdvanced()) {
            try {
                mService.getContentResolver().registerContentObserver(getContentUri(), true, observer);
                importWorker.requestState(ImportWorker.STATE_RELOAD);
                logMessage("BasePLInterceptionService: onCreate -- > is Pro");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logError("permission deny for e: " + e.toString());
            }
        } else {
            logMessage("BasePLInterceptionService: onCreate -- > is Free");
        }

        subscribe("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
        subscribe("com.jalnerel.mobilecare.event.account_type_change");
        CryptoApi.loadLibraries();
    }

    @Override
    public void destroy() {
        logMessage("BasePLInterceptionService: onDestroy");
        importWorker.requestState(ImportWorker.STATE_IDLE);
        mService.getContentResolver().unregisterContentObserver(observer);
        unsubscribe("com.jalnerel.mobilecare.event.pl_private_phone_number_changed");
        unsubscribe("com.jalnerel.mobilecare.event.account_type_change");
    }

    @Override
    public boolean onMessage(Intent intent) {
        String action = intent.getAction();
        if ("com.jalnerel.mobilecare.event.pl_private_phone_number_changed".equals(action)) {
            logMessage("BasePLInterceptionService: onReceive -- > PL_PRIVATE_PHONE_NUMBER_CHANGED");
            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    loadPrivateNumbers();
                }
            });
        } else if ("com.jalnerel.mobilecare.event.account_type_change".equals(action)) {
            logMessage("BasePLInterceptionService: onReceive -- > ACCOUNT_TYPE_CHANGE");
            ContentResolver resolver = mService.getContentResolver();
            if (AccountTypeHelper.getInstance().isAdvanced()) {
                try {
                    resolver.registerContentObserver(getContentUri(), true, observer);
                    importWorker.requestState(ImportWorker.STATE_RELOAD);
                    logMessage("BasePLInterceptionService: onReceive -- > ACCOUNT_TYPE_CHANGE : is Pro");
                } catch (Exception e) {
                    LogUtils.logError(e.toString());
                }
            } else {
                resolver.unregisterContentObserver(observer);
                logMessage("BasePLInterceptionService: onReceive -- > ACCOUNT_TYPE_CHANGE : is Free");
            }
        }
        return true;
    }

    /**
     * Returns false for non-advanced accounts and when no private numbers are loaded.
     */
    protected boolean isPrivate(String address) {
        if (!AccountTypeHelper.getInstance().isAdvanced()) return false;
        synchronized (privateNumbers) {
            if (privateNumbers.isEmpty()) return false;
            for (String number : privateNumbers) {
                if (MediaHelper.isSamePhoneNumber(address, number)) return true;
            }
        }
        return false;
    }

    protected String nonNull(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * 32-bit FNV-1 over the subclass key's bytes in the platform default charset. Equal keys give
     * equal hashes, and distinct records can share a hash.
     */
    protected int hashOf(E e) {
        byte[] data = buildKey(e).getBytes();
        return CryptoApi.fnv1_32(data, data.length);
    }

    /**
     * Logs only in test builds.
     */
    private void logMessage(String msg) {
        if (AppConfig.isTest()) {
            LogUtils.logInfo(msg);
            PrivacyDao.getInstance().logMessage(msg);
        }
    }
}
