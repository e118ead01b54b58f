/*
 * Static helpers for app icons and views: looking up an installed package's icon resource id,
 * loading an icon into an ImageView through Glide, tinting drawables, and measuring what share of
 * a view is on screen. loadPackageIcon chains the lookup and the load: it resolves the id, then
 * builds an android.resource URI from the package name and that id for Glide.
 */
package app.icon;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

public class IconUtils {

    public static int getIconResId(Context context, String pkn) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(pkn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Resource id 0 never names a resource, so an unknown package yields 0 instead of an
            // exception. ApplicationInfo.icon is also 0 when the app declares no icon.
            return 0;
        }
        return info.applicationInfo.icon;
    }

    /**
     * 着色指定的可绘制对象
     */
    public @Nullable static Drawable getTintedDrawable(@DrawableRes int drawable, @ColorRes int color, Context context){
        Drawable src = ContextCompat.getDrawable(context, drawable);
        if(src == null){
            return null;
        }

        // Wrapping lets DrawableCompat apply a tint list on every API level, including platforms
        // without native drawable tinting.
        Drawable dst = DrawableCompat.wrap(src);
        DrawableCompat.setTintList(dst, ContextCompat.getColorStateList(context, color));
        return dst;
    }

    /**
     * 检查指定的view是否在父view可见
     */
    public static boolean isViewVisibleEnough(@Nullable View parent,
                                              @Nullable View view,
                                              int visiblePercentsValue) {

        if (view != null && view.getVisibility() == View.VISIBLE) {
            // The parent must itself have a parent, so a null or detached parent yields false
            // whatever the percentage.
            if (parent != null && parent.getParent() != null) {
                Rect currentViewRect = new Rect();
                // Fills the rect with the view's clipped on-screen area and returns false when
                // none of it is visible.
                boolean isVisible = view.getGlobalVisibleRect(currentViewRect);
                if (!isVisible) {
                    return false;
                }

                // Areas are long, so multiplying two int dimensions cannot overflow before the
                // ratio is taken.
                long heightVisible = currentViewRect.height();
                long widthVisible = currentViewRect.width();
                long viewVisibleSquare = heightVisible * widthVisible;

                long heightView = view.getHeight();
                long widthView = view.getWidth();
                long viewSquare = heightView * widthView;

                // 可能 view visible 了但是没画,或者没有实例化完成,返回不可见
                if (viewSquare <= 0) {
                    return false;
                }

                // The integer percentage is truncated. For example, 50x100 visible of a 100x100
                // view gives 5000*100/10000 = 50, which passes a threshold of 50 but fails one of
                // 51.
                long result = viewVisibleSquare * 100 / viewSquare;
                return result >= visiblePercentsValue;
            }
        }

        return false;
    }

    public static void loadResourceIcon(Context context,
                                        String packageName,
                                        int resId,
                                        ImageView target) {
        // The scheme, package and numeric id together form an android.resource URI that lets Glide
        // read another app's resource.
        Uri imagePath = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(packageName)
                .path(String.valueOf(resId))
                .build();

        // The system default app icon shows while the load is in progress.
        Glide.with(context).load(imagePath)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .into(target);
    }

    public static void loadPackageIcon(Context context, String packageName, ImageView target) {
        int icon = getIconResId(context, packageName);
        loadResourceIcon(context, packageName, icon, target);
    }

    @NonNull
    public static Drawable tintDrawable(Drawable src, ColorStateList color) {
        // Same wrapping and tinting as getTintedDrawable, but the caller supplies the drawable and
        // the ColorStateList directly.
        Drawable wrapped = DrawableCompat.wrap(src);
        DrawableCompat.setTintList(wrapped, color);
        return wrapped;
    }
}
