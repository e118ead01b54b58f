/*
 * Keeps a sorted list of installed apps that have a stored sign record, and marks each one signed
 * when the hash of its current first signature matches the stored hash. getPaymentApps builds the
 * list from the DAO's records and the package manager. It keeps the result in a static map held
 * through a weak reference and returns a label-sorted copy, and later calls reuse that map until
 * it is collected or cleared. The singleton registers with PackageManagerHelper when created, so
 * installs add entries to a live cache and notify the registered AppsChangeListener objects.
 * reload rebuilds the database and the list on a background thread and then posts an update event.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.helper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import androidx.collection.ArrayMap;

import com.jalnerel.mobilecare.framework.helper.PackageManagerHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PaymentAppCache implements PackageManagerHelper.PackageChangeListener {

    public interface AppsChangeListener {
        void onAppsChanged();
    }

    // Cache (if the GC needs to recover memory, it would have been released)
    private static WeakReference<ArrayMap<String, AppEntry>> cacheRef;
    /**
     * Created lazily by getInstance, so the listener registration in the constructor happens once,
     * with the first instance.
     */
    private static PaymentAppCache instance;
    /**
     * Static, so listeners stay registered across calls until removed; addListener ignores null
     * and duplicates.
     */
    private final static List<AppsChangeListener> listeners = new ArrayList<>();

    private PaymentAppCache() {
        // Registering here means the cache starts receiving install and remove callbacks as soon
        // as getInstance is first called.
        PackageManagerHelper.addListener(this);
    }

    /**
     * Passing null forces the next getPaymentApps call to rebuild the list from the database and
     * package manager, as reload does.
     */
    static void setCache(WeakReference cache) {
        PaymentAppCache.cacheRef = cache;
    }

    public static void addListener(final AppsChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns -1 for a null or empty array. Otherwise only the first signature counts, giving 31 *
     * 17 + its hashCode, so a signature whose hashCode is 10 yields 537. getPaymentApps and addApp
     * compare stored values against this result, so a match needs the stored hash to have been
     * made the same way.
     */
    public static int signatureHash(final Signature[] signatures) {
        int hash = -1;
        if (signatures != null && signatures.length != 0) {
            final Signature sign = signatures[0];
            hash = 17;
            hash = 31 * hash + sign.hashCode();
        }
        return hash;
    }

    public static PaymentAppCache getInstance() {
        // The unlocked test skips the lock once the instance exists, and the second test inside
        // the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (PaymentAppCache.class) {
                if (instance == null) {
                    instance = new PaymentAppCache();
                }
            }
        }
        return instance;
    }

    private ArrayList<AppEntry> toList(Map<String, AppEntry> map) {
        // Copies the values into a new list, so callers can reorder it without touching the cache,
        // though the AppEntry objects themselves are shared with the cache.
        ArrayList<AppEntry> list = new ArrayList<>(map.values());
        sortByLabel(list);
        return list;
    }

    protected static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    private static void notifyListeners() {
        // Each callback runs on whichever thread called onPackageInstalled.
        for (final AppsChangeListener listener : listeners) {
            listener.onAppsChanged();
        }
    }

    public static void removeListener(final AppsChangeListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Dropping the reference, not just emptying the map, makes the next getPaymentApps rebuild
     * from scratch.
     */
    public synchronized void clearCache() {
        cacheRef = null;
    }

    public synchronized ArrayList<AppEntry> getPaymentApps() {
        // Cache hit only when both the reference and the weakly held map still exist; a map
        // collected by the GC falls through to a full rebuild.
        if (cacheRef != null) {
            final Map<String, AppEntry> cache = cacheRef.get();
            if (cache != null) {
                return toList(cache);
            }
        }

        // Only packages with a stored sign record can become entries; with no records the method
        // returns null, so callers must handle null.
        ArrayList<PaymentGuardDao.AppSignInfo> infos = PaymentGuardDao.getInstance().queryAllAppSigns();
        if (isNullOrEmpty(infos)) {
            PaymentGuardDao.getInstance().logInfo("mDao.queryAll(): is null");
            return null;
        }

        // Maps package name to stored signature hash; if the DAO returns a package twice, the
        // later record wins.
        ArrayMap<String, Integer> signMaps = new ArrayMap<>();
        for (final PaymentGuardDao.AppSignInfo sign : infos) {
            signMaps.put(sign.packageName, sign.signature);
        }
        infos.clear();

        PackageManager pm = PackageManagerHelper.getPackageManager();
        ArrayMap<String, ApplicationInfo> appInfoMaps = new ArrayMap<>();
        // Packages that vanish between listing and lookup throw NameNotFoundException and are
        // skipped.
        ArrayList<String> appsList = PackageManagerHelper.getInstalledPackageNames();
        if (appsList != null) {
            for (final String pkg: appsList) {
                try {
                    ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
                    if (app != null) {
                        appInfoMaps.put(pkg, app);
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null if no installed package could be resolved, including when the package list
        // itself is null, which also keeps the second loop from iterating a null list.
        if (appInfoMaps.isEmpty()) {
            PaymentGuardDao.getInstance().logInfo("PackageManagerHelper.getInstalledApplications(0): is null");
            return null;
        }

        ArrayList<PackageInfo> packages = new ArrayList<>();
        for (final String pkg: appsList) {
            try {
                // Second pass over the same names, this time asking for signatures, which the
                // comparison below needs.
                PackageInfo pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (pkgInfo != null) {
                    packages.add(pkgInfo);
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (isNullOrEmpty(packages)) {
            PaymentGuardDao.getInstance().logInfo("PackageManagerHelper.getInstalledPackages(PackageManager.GET_SIGNATURES): is null");
            return null;
        }

        ArrayList<AppEntry> entryList = new ArrayList<>();

        PackageManager packageManager = PackageManagerHelper.getPackageManager();
        for (final PackageInfo info2 : packages) {
            // Installed packages with no sign record, or with no ApplicationInfo from the first
            // pass, are left out.
            if (signMaps.containsKey(info2.packageName)) {
                ApplicationInfo app = appInfoMaps.get(info2.packageName);
                if (app == null) {
                    continue;
                }

                AppEntry entry = new AppEntry();
                entry.packageName = info2.packageName;

                CharSequence label = app.loadLabel(packageManager);
                if (label != null) {
                    entry.label = label.toString();
                }
                // Entries need a label because sorting and display key on it; the icon is not
                // loaded here, so entries built by this method have a null icon.
                if (entry.label == null) {
                    continue;
                }

                LogUtils.logInfoTagged("signTest", "package-->" + info2.packageName + "-->" + info2.signatures[0].toCharsString());

                // signed is true only when the stored hash equals signatureHash of the current
                // signatures: a stored 537 against a current 537 marks it signed, and anything
                // else marks it unsigned.
                int signature = signMaps.get(info2.packageName);
                int curSignature = signatureHash(info2.signatures);
                if (signature == curSignature) {
                    entry.signed = true;
                }
                else {
                    entry.signed = false;
                }
                entryList.add(entry);
            }
        }

        PaymentGuardDao.getInstance().logInfo("sortPaymentApps: " + entryList.size());
        sortByLabel(entryList);

        // Keyed by package name so addApp and removeApp can change single entries in place.
        ArrayMap<String, AppEntry> cache = new ArrayMap<>();
        for (final AppEntry item : entryList) {
            cache.put(item.packageName, item);
        }
        // The cache does not keep order; toList returns the entries sorted by label.
        cacheRef = new WeakReference<>(cache);

        return toList(cache);
    }

    /**
     * Builds one entry for a newly installed package and adds it to the cache if the cache is
     * still held. Returns false when the package has no sign record or lacks an icon or label. A
     * package that cannot be found makes getApplicationInfo or getPackageInfo throw, and
     * onPackageInstalled catches that.
     */
    private boolean addApp(String packageName) throws Exception {
        final PaymentGuardDao.AppSignInfo info = PaymentGuardDao.getInstance().queryAppSign(packageName);
        if (info == null) {
            return false;
        }

        PackageManager pm = PackageManagerHelper.getPackageManager();
        ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
        AppEntry entry = new AppEntry();

        entry.packageName = app.packageName;
        entry.icon = app.loadIcon(pm);

        CharSequence label = app.loadLabel(pm);
        if (label != null) {
            entry.label = label.toString();
        }

        if (entry.icon == null || entry.label == null) {
            return false;
        }

        PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // With no PackageInfo there is nothing to compare, and the entry is marked signed.
        if (pkgInfo == null) {
            entry.signed = true;
        }
        else {
            entry.signed = info.signature == signatureHash(pkgInfo.signatures);
        }

        ArrayMap<String, AppEntry> cache = null;
        if (cacheRef != null) {
            cache = cacheRef.get();
        }
        // If the cache was cleared or collected, the entry is stored nowhere and the next rebuild
        // picks the package up from its sign record. The method still returns true, so listeners
        // are notified.
        if (cache != null) {
            cache.put(entry.packageName, entry);
        }
        return true;
    }

    /**
     * Removes the package's entry from the live cache when present; returns false on every path.
     */
    private boolean removeApp(String packageName) {
        if (cacheRef != null) {
            ArrayMap<String, AppEntry> cache = cacheRef.get();
            if (cache != null && cache.containsKey(packageName)) {
                cache.remove(packageName);
            }
        }
        return false;
    }

    private static ArrayList<Integer> sortIntegers(ArrayList<Integer> list) {
        Collections.sort(list, new Comparator<Integer>() {

            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });
        return list;
    }

    /**
     * Sorts by label, ignoring case; lists of fewer than two entries are left as they are, and an
     * entry with a null label compares as smaller.
     */
    private void sortByLabel(List<AppEntry> list) {
        if (list != null && list.size() >= 2) {
            Collections.sort(list, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry o1, AppEntry o2) {
                    if (o1.label == null) {
                        return -1;
                    }
                    if (o2.label == null) {
                        return 1;
                    }
                    return o1.label.compareToIgnoreCase(o2.label);
                }
            });
        }
    }

    @Override
    public void onPackageInstalled(String packageName) {
        try {
            if (addApp(packageName)) {
                notifyListeners();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPackageRemoved(String packageName) {
        if (removeApp(packageName)) {
            notifyListeners();
        }
    }

    /**
     * The steps must run in this order: the database rebuild finishes before the cache is dropped
     * and rebuilt. The event is sent only after getPaymentApps has refilled the cache, so
     * receivers that read the list see the new data.
     */
    public void reload() {
        new Thread() {
            @Override
            public void run() {
                PaymentGuardDao.getInstance().rebuildDatabase();
                PaymentAppCache.setCache(null);
                getPaymentApps();
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.payment_guard_db_updated");
            }
        }.start();
    }

    /**
     * Mutable holder shared between the cache and returned lists; signed records whether the
     * current signature hash matched the stored one, and icon is set only by addApp.
     */
    public static class AppEntry {
        public String packageName;
        public String label;
        public Drawable icon;
        public boolean signed;
    }
}
