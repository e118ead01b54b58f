/*
 * Callback through which a swipe reports the adapter position to remove.
 */
package com.jalnerel.mobilecare.slidemenu.notification.adapter;

public interface OnItemDismissListener {
    /**
     * 当item被滑动删除的时候调用
     * @param position
     */
    public void onItemDismiss(int position);
}
