package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatterySipper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Usage:
 *  new BatterySipperComparator().sortSippers(List<BatterySipper>)
 *
 * Orders battery sippers as user apps, then system-flagged apps, then system-tagged entries.
 */
public class BatterySipperComparator implements Comparator<BatterySipper> {

    /**
     * Bit 21, value 2097152 (0x200000). For example, flags 0x200005 has this bit set, so the
     * sipper counts as system; flags 0x5 does not.
     */
    public final static int SYSTEM_FLAG = 1 << 21;

    /**
     * Returns true, so isUserSipper decides by SYSTEM_FLAG alone.
     */
    private boolean isFlagCheckEnabled() {
        return true;
    }

    public boolean isUserSipper(BatterySipper sipper){
        if (isFlagCheckEnabled()){
            return  (sipper.flags & SYSTEM_FLAG) == 0;
        }else{
            String packageName = sipper.defaultPackageName;
            int uid = sipper.getAppUid();
            return !sipper.isSystemTag && packageName != null && uid != -1;
        }
    }

    /**
     * @param s1 BatterySipper to compare
     * @param s2 BatterySipper to compare with
     * @return the compare result will be in range[-1, 1]
     * (system tagged: 0, system flagged apps: 1, user apps: 2; higher order goes first)
     */
    @Override
    public int compare(BatterySipper s1, BatterySipper s2) {
        int s1Order = 2, s2Order = 2;
        if (s1.isSystemTag){
            s1Order = 0;
        }else{
            s1Order = (s1.flags & SYSTEM_FLAG) == 0 ? 2 : 1;
        }
        if (s2.isSystemTag){
            s2Order = 0;
        }else{
            s2Order = (s2.flags & SYSTEM_FLAG) == 0 ? 2 : 1;
        }

        if (s1Order >= s2Order){
            if (s1Order > s2Order){
                // let s1 go before s2
                return -1;
            }else{
                // no change
                return 0;
            }
        }else{
            // let s2 go before s1
            return 1;
        }
    }

    /**
     *
     * @param sippers List<BatterySipper>
     * @return the same list reordered, or null if it is null or empty
     */
    public List<BatterySipper> sortSippers(List<BatterySipper> sippers){
        // Empty input returns null, not an empty list.
        if (sippers == null || sippers.size() == 0){
            return null;
        }
        // The input list is cleared and refilled below, so it must be mutable. The caller's list
        // is reordered in place, and that same object is returned.
        List<BatterySipper> systemApps = new ArrayList();// entries tagged as system
        List<BatterySipper> normalApps = new ArrayList();
        List<BatterySipper> normalSystemApps = new ArrayList();
        List<BatterySipper> normalUserApps = new ArrayList();

        // Elements must be non-null. Each pass keeps the input order within its group.
        for (BatterySipper app: sippers){
            if (app.isSystemTag){
                systemApps.add(app);
            }else{
                normalApps.add(app);
            }
        }

        BatterySipperComparator comparator = new BatterySipperComparator();
        for (BatterySipper app: normalApps){
            if (comparator.isUserSipper(app)){
                normalUserApps.add(app);
            }else{
                normalSystemApps.add(app);
            }
        }

        // reconstruct the app list
        sippers.clear();
        sippers.addAll(normalUserApps);
        sippers.addAll(normalSystemApps);
        sippers.addAll(systemApps);
        return sippers;
    }
}
