/*
 * Plain holder pairing an app's display label with its icon for AppAdapter.
 */
package com.jalnerel.mobilecare.pruductpromotion.ui;

import android.graphics.drawable.Drawable;

public class AppItem {
   public String label;
   public Drawable icon;
}
