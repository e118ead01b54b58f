/*
 * Bundles the views, initial visibility and layout values that drive expanding and folding a
 * category section.
 */
package com.jalnerel.mobilecare.framework.model;

import android.view.View;

/**
 * 展开，折叠页根据该类信息进行控制
 */
public class FreeRockFoldParams {
    public boolean enabled;
    public View categroyChildView;
    public View categroyView;
    public int mCategoryInitVisible = View.VISIBLE; /* 一进入界面，Category根布局是否 visible*/
    public int mCategoryChildInitVisible = View.GONE; /* 一进入界面，Category子布局是否 visible*/
    /**
     * Height and both margins default to zero until a caller assigns them.
     */
    public int mCategroyHeight = 0;
    public int mCategroyMarginLeft = 0;
    public int mCategroyMarginTop = 0;
    public boolean mArrowMoveDown = true; /* 明星页进入和退出界面，箭头是否上下移动 */
}
