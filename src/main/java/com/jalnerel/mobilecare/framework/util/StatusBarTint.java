package com.jalnerel.mobilecare.framework.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar and the navigation bar of an activity's window in its theme colour.
 */
public class StatusBarTint {
    private Window window;
    private float statusBarAlpha = 1f;
    private float navigationBarAlpha = 1f;
    private int tintColor;

    private StatusBarTint(Window window) {
        this.window = window;
    }

    /** A tint for the activity showing that content view. */
    public static StatusBarTint create(Activity activity, View contentView) {
        Window window = activity.getWindow();
        if (window == null) {
            return null;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        return new StatusBarTint(window);
    }

    public void setTintColor(int color) {
        tintColor = color;
        apply();
    }

    public void setStatusBarAlpha(float alpha) {
        statusBarAlpha = alpha;
        apply();
    }

    /** The alpha of both bars. */
    public void setTintAlpha(float alpha) {
        statusBarAlpha = alpha;
        navigationBarAlpha = alpha;
        apply();
    }

    public void setNavigationBarAlpha(float alpha) {
        navigationBarAlpha = alpha;
        apply();
    }

    private void apply() {
        if (window == null) {
            return;
        }
        window.setStatusBarColor(withAlpha(tintColor, statusBarAlpha));
        window.setNavigationBarColor(withAlpha(tintColor, navigationBarAlpha));
    }

    private static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The tint stops changing the window. */
    public void destroy() {
        window = null;
    }
}
