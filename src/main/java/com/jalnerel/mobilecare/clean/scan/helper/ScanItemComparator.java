/*
 * Orders scan items so that those flagged for repair come first, with larger sizes before smaller
 * ones within each group.
 */
package com.jalnerel.mobilecare.clean.scan.helper;

import com.jalnerel.mobilecare.clean.scan.model.ScanItem;

import java.util.Comparator;

public class ScanItemComparator implements Comparator<ScanItem> {
    @Override
    public int compare(ScanItem obj1, ScanItem obj2) {
        if (obj1.isNeedRepair() && !obj2.isNeedRepair()) {
            return -1;
        }
        if (!obj1.isNeedRepair() && obj2.isNeedRepair()) {
            return 1;
        }
        return Long.compare(obj2.getSize(), obj1.getSize());
    }
}
