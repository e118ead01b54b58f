/*
 * Turns the power estimator's per-consumer records into a list of labelled entries for display.
 * loadItems sets a minimum percent on the shared estimator, fetches and sorts its sippers, then
 * drops entries by package-name fragment or flag bit. It fills in a localized name and icon for
 * listed hardware drain types that lack an app name and wraps each remaining sipper in a
 * SipperItem. A final pass sets each item's included flag from the same flag bit, and the Context
 * given to the constructor supplies the resources and package manager used for icons.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PowerUsageEstimator;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatterySipper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the sorted, labelled list of power-consuming items from PowerUsageEstimator sippers.
 */
public class BatterySipperLoader {

    /**
     * Used only in loadItems, for drawable resources and the default activity icon.
     */
    private Context context;

    public BatterySipperLoader(Context context) {
        this.context = context;
    }

    /**
     * The same PowerUsageEstimator instance is reused, so the minimum percent set in loadItems() stays set
     * on it.
     */
    private PowerUsageEstimator mPowerUtils = new PowerUsageEstimator();

    private BatterySipperComparator filter = new BatterySipperComparator();

    /**
     * An item is included when its sipper's flags lack the 0x200000 bit and excluded when that bit
     * is set.
     */
    private void markSystemApps(List<SipperItem> items) {
        for (SipperItem item : items) {
            boolean isSystemTag = (item.getSipper().flags & 0x200000) != 0 ? true
                    : false;
            item.setIncluded(!isSystemTag);
        }
    }


    private void log(String value) {
        LogUtils.logDebugTagged("battery sipper ", value);
    }

    /**
     * Load sippers.
     *
     * @return a list of sippers contains all power consuming processes.
     */
    public ArrayList<SipperItem> loadItems() {
        log("load");
        ArrayList<SipperItem> result = new ArrayList<SipperItem>();
        // 1. setup a filter config.
        mPowerUtils.setMinPercent(0.1D);

        // 2. do filter and get sippers.
        List<BatterySipper> list = mPowerUtils.getSippers();

        log("mPowerUtils list.size() " + list.size());
        // An empty estimator result returns the new empty list rather than null, so callers can
        // iterate without a null check.
        if (list.size() == 0) {
            log("list size == 0");
            return result;
        }

        // 3. sort the sippers.
        filter.sortSippers(list);

        Resources resources = context.getResources();
        PackageManager pm = context.getPackageManager();

        // Sorting happens before this loop, so the result keeps the order sortSippers left the
        // list in.
        for (BatterySipper item : list) {
            if (item == null)
                continue;

            // The three package-name fragments are matched with contains, so any package whose
            // name merely includes one of them is also left out.
            if (item.defaultPackageName.contains("amccleaner.booster") ||
                    item.defaultPackageName.contains("com.mobiroo.n.mitsuzen.iobitapplock")
                    || item.defaultPackageName.contains("mobilesecurity.applockfree.lite.android")) {
                continue;
            }

            // Sippers with this bit are skipped here, before any name or icon work is done for
            // them.
            if ((item.flags & 0x200000) != 0) {
                continue;
            }

            // 1. get application name.
            if (item.appName == null) {
                // Only the eight drain types listed get a name, an icon and isSystemTag set to
                // true; kernel and media server share one icon.
                switch (item.getDrainType()) {
                    case PHONE:
                        item.appName = LanguageResourceLoader.getString("power_phone");
                        item.appIcon = resources.getDrawable(R.mipmap.s3);
                        item.isSystemTag = true;
                        break;

                    case BLUETOOTH:
                        item.appName = LanguageResourceLoader.getString("power_bluetooth");
                        item.appIcon = resources.getDrawable(R.mipmap.o3);
                        item.isSystemTag = true;
                        break;

                    case KERNEL:
                        item.appName = LanguageResourceLoader.getString("process_kernel_label");
                        item.appIcon = resources.getDrawable(R.mipmap.l3);
                        item.isSystemTag = true;
                        break;
                    case MEDIASERVER:
                        item.appName = LanguageResourceLoader.getString("process_mediaserver_label");
                        item.appIcon = resources.getDrawable(R.mipmap.l3);
                        item.isSystemTag = true;
                        break;

                    case SCREEN:
                        item.appName = LanguageResourceLoader.getString("power_screen");
                        item.appIcon = resources.getDrawable(R.mipmap.q3);
                        item.isSystemTag = true;
                        break;

                    case WIFI:
                        item.appName = LanguageResourceLoader.getString("power_wifi");
                        item.appIcon = resources.getDrawable(R.mipmap.t3);
                        item.isSystemTag = true;
                        break;

                    case CELL:
                        item.appName = LanguageResourceLoader.getString("power_cell");
                        item.appIcon = resources.getDrawable(R.mipmap.p3);
                        item.isSystemTag = true;
                        break;

                    case IDLE:
                        item.appName = LanguageResourceLoader.getString("power_idle");
                        item.appIcon = resources.getDrawable(R.mipmap.r3);
                        item.isSystemTag = true;
                        break;

                    default:
                        break;
                }
            }

            // A sipper that still has no app name after the switch, such as one with an unlisted
            // drain type, is dropped.
            if (item.appName == null) {
                continue;
            }

            // Falls back to the package manager's default activity icon so every returned item has
            // a non-null icon.
            if (item.appIcon == null) {
                item.appIcon = pm.getDefaultActivityIcon();
            }

            result.add(new SipperItem(item));
        }

        markSystemApps(result);

        return result;
    }

    /**
     * Non-static inner class, so each item holds a reference to its enclosing loader; included
     * starts false and is set only by markSystemApps.
     */
    public class SipperItem {

        // A flag to represents whether a sipper is including in the final
        // sipper list.
        private boolean included;
        private final BatterySipper sipper;

        SipperItem(@NonNull BatterySipper sipper) {
            this.sipper = sipper;
        }

        void setIncluded(boolean included) {
            this.included = included;
        }

        public boolean isIncluded() {
            return included;
        }

        public BatterySipper getSipper() {
            return sipper;
        }

    }


}
