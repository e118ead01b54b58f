/*
 * Plain holder for a list item's title, subtitle, icon and check box views; no behavior.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for a list item.
 * 
 */
public class ItemViewHolder {
    public TextView title;
    public TextView subtitle;
    public ImageView icon;
    public CheckBox checkBox;
}
