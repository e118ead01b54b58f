package com.jalnerel.mobilecare.framework.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

    /**
     * The listener removes itself before running, so the runnable runs once, on the next global
     * layout, even if it triggers another layout.
     */
    public static void runOnceOnLayout(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                removeLayoutListener(view, this);
                runnable.run();
            }
        });
    }

    /**
     * Resolves against the application context's resources; this two-argument getColor needs API
     * 23.
     */
    public static int getColorCompat(int id, Resources.Theme theme) {
        return AppEnvironment.getContext().getResources().getColor(id, theme);
    }

    public static Drawable getDrawableCompat(int id, Resources.Theme theme) {
        return AppEnvironment.getContext().getResources().getDrawable(id, theme);
    }

    /**
     * Full display size, system decoration areas included.
     */
    public static DisplayMetrics getRealMetrics(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    public static void removeLayoutListener(final View view, ViewTreeObserver.OnGlobalLayoutListener l) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(l);
    }

    public static void setBackgroundDrawable(View view, Drawable background) {
        view.setBackground(background);
    }

}
