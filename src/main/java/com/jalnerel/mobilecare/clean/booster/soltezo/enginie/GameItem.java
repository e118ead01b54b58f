/*
 * A `ModelItem` that carries its own launch counter. Overriding `getLaunchCount` makes code that
 * reads the base type see this counter.
 */
package com.jalnerel.mobilecare.clean.booster.soltezo.enginie;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;

public class GameItem extends ModelItem {

    private int count = 0;

    public GameItem() {
    }

    public GameItem(ModelItem item) {
        super(item);
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        ++count;
    }

    /**
     * Same "package,count" format that `LocalGameDb` stores, e.g. "pkg,3".
     */
    public String toRecordLine() {
        return getPackageName() + "," + getCount();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void assignCount(int count) {
        this.count = count;
    }

    @Override
    public long getLaunchCount() {
        return count;
    }
}
