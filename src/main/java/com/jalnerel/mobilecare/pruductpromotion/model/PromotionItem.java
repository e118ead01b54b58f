/*
 * Public-field holder for one promotion entry: texts, license strings, category, type, two
 * Drawable icons, file and icon paths, show type and tag; it holds no logic.
 */
package com.jalnerel.mobilecare.pruductpromotion.model;

import android.graphics.drawable.Drawable;

public class PromotionItem {
    public String url;
    public String name;
    public String content;
    public String license;
    public String category;
    public String desc;
    public int type;
    public Drawable smallIcon;
    public Drawable bigIcon;
    public String file_name;
    public String icon_path;
    public String show_type;
    public String license_2;
    public String tag;
}
