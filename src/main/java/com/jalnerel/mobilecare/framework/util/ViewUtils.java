/*
 * Static view helpers for one-shot layout callbacks, themed resource lookup, clickable or coloured
 * text spans and recursive alpha. It also has image and text setters that accept several value
 * types. The span helpers return a new SpannableString, and their link clicks go to
 * IntentLauncher.openUrl.
 */
package com.jalnerel.mobilecare.framework.util;

import android.R;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils {

    /**
     * The listener removes itself before running the runnable, so the runnable sees only the first
     * global layout after the call.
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
     * Uses the application context's resources with the given theme. These overloads need API 23.
     */
    public static int getColorCompat(int id, Resources.Theme theme) {
        return AppEnvironment.getContext().getResources().getColor(id, theme);
    }

    public static Drawable getDrawableCompat(int id, Resources.Theme theme) {
        return AppEnvironment.getContext().getResources().getDrawable(id, theme);
    }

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

    public static <T extends View> T findViewAs(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * The link sits between two spaces after the prefix. For example, prefix "Read" and link
     * "terms" give "Read terms ", with the span over 5..10, which is exactly "terms".
     */
    public static SpannableString buildLinkText(final String prefix, final String link, final String url, final int color) {
        final String text = prefix + " " + link + " ";
        SpannableString ss = new SpannableString(text);
        ClickableSpan span = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                IntentLauncher.openUrl(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
                ds.setUnderlineText(true); // 设置下划线
            }
        };
        ss.setSpan(span, prefix.length() + 1, prefix.length() + link.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static <T> T getLayoutParamsOf(View v) {
        return (T) v.getLayoutParams();
    }

    /**
     * Colours only the first occurrence of highlighed, and it must occur, because a start of -1
     * makes setSpan throw. Clicks do nothing. For example, "Total 12 items" with "12" spans 6..8.
     */
    public static SpannableString highlightSubstring(final String srcText, final String highlighed, final int color) {

        SpannableString ss = new SpannableString(srcText);
        final int start = srcText.indexOf(highlighed);
        final int end = start + highlighed.length();
        // updateDrawState skips the superclass, so the default link colour is not applied and only
        // color shows.
        ClickableSpan span = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false); // 不显示下划线
            }
        };
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Links the first occurrence of url inside srcText to that url, so the url must occur in the
     * text. The default link style is kept except for its colour.
     */
    public static SpannableString clickableSubstring(final String srcText, final String url, final int color) {

        SpannableString ss = new SpannableString(srcText);
        final int start = srcText.indexOf(url);
        final int end = start + url.length();
        ClickableSpan span = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                IntentLauncher.openUrl(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
            }
        };
        ss.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Links the whole text to url, with the default link style recoloured.
     */
    public static SpannableString clickableWhole(final String srcText, final String url, final int color) {

        SpannableString ss = new SpannableString(srcText);
        ClickableSpan span = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                IntentLauncher.openUrl(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
            }
        };
        ss.setSpan(span, 0, srcText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * alpha ranges from 0 to 255, and views that are not VISIBLE are skipped along with their
     * subtrees. Groups recurse into their children, and ImageViews take alpha/255 as view alpha,
     * so 128 gives about 0.502. TextViews change only their text colour. Every visited view also
     * gets the alpha on its background.
     */
    public static void setViewAlpha(View target, int alpha) {
        if (target.getVisibility() != View.VISIBLE) {
            return;
        }

        if (target instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) target;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewGroup.getChildAt(i);
                setViewAlpha(child, alpha);
            }
        } else if (target instanceof ImageView) {
            target.setAlpha(alpha / 255f);
        } else if (target instanceof TextView) {
            setTextAlpha((TextView) target, alpha);
        }

        // 设置控件的背景透明度
        Drawable drawable = target.getBackground();
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    /**
     * The previous bitmap comes from the drawing cache or a BitmapDrawable background. A cache
     * bitmap is recycled only after the new image is set; a background bitmap stays attached and
     * is not recycled. A non-bitmap background makes the cast throw, and
     * then its callback is detached.
     */
    public static void setImageSafely(ImageView imgView, Object imgObj) {
        Bitmap old = null;
        boolean fromBackground = false;
        try {
            old = imgView.getDrawingCache();
            Drawable drawable = imgView.getBackground();
            if (old == null && drawable != null) {
                BitmapDrawable bDrawable = (BitmapDrawable) drawable;
                old = bDrawable.getBitmap();
                fromBackground = true;
            }
        } catch (Exception e) {
            Drawable drawable = imgView.getBackground();
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        // An Integer is a drawable resource decoded by BitmapUtils. Any other type, including
        // null, shows a transparent ColorDrawable.
        if (imgObj instanceof Integer) {
            int resId = (Integer) imgObj;
            imgView.setImageBitmap(BitmapUtils.loadResourceBitmap(resId));
        } else if (imgObj instanceof Drawable) {
            imgView.setImageDrawable((Drawable) imgObj);
        } else if (imgObj instanceof Bitmap) {
            imgView.setImageBitmap((Bitmap) imgObj);
        } else {
            int color = imgView.getResources().getColor(R.color.transparent);
            imgView.setImageDrawable(new ColorDrawable(color));
        }

        // 回收旧的位图
        if (old != null && !fromBackground && !old.isRecycled()) {
            old.recycle();
        }
    }

    /**
     * An Integer is read as a string resource id, so a number meant as text must be passed as a
     * String. A null view or null text does nothing.
     */
    public static void setTextSafely(TextView view, Object targetText) {
        if (targetText == null || view == null) {
            return;
        }

        if (targetText instanceof Integer) {
            view.setText((int) targetText);
        } else {
            view.setText(targetText.toString());
        }
    }

    /**
     * Keeps the RGB of the current text colour and replaces its alpha, so 0xFF336699 with alpha
     * 128 gives 0x80336699. The background gets the same alpha.
     */
    public static void setTextAlpha(TextView view, int alpha) {
        int originalC = view.getCurrentTextColor();
        int rgb = Color.argb(alpha, Color.red(originalC), Color.green(originalC), Color.blue(originalC));
        view.setTextColor(rgb);

        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }
}
