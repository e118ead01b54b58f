/*
 * Plays a shrink-and-drop animation on every icon view in a list and, for the icon at the chosen
 * position, shows a full-screen popup with the app's icon and name while the animation runs, then
 * launches that app's package. start stores the app data in fields that the per-icon animation
 * listeners read later, so a new start call overwrites what pending listeners will use. The popup,
 * its FlashingImageGrid and the captured background are shared by all icons, and only the chosen
 * icon's listener opens the popup and starts the launch.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

import java.util.List;

public class AppLaunchAnimator {

    private Context context;
    private List<ViewGroup> icons;
    private int position;
    private PackageManager packageManager;
    /**
     * Created together with the popup on its first showing; started each time the popup shows and
     * stopped when any icon's animation ends.
     */
    private FlashingImageGrid helper;
    private PopupWindow popup;
    private String appName, packageName;
    private Bitmap appIcon;
    /**
     * Background of the chosen icon, captured when its animation starts so it can go onto the
     * popup and be put back on the icon at the end.
     */
    private Drawable background;

    public AppLaunchAnimator(Context context) {
        this.context = context;
    }

    /**
     * If position is outside the list, no listener index matches it, so no popup appears and
     * nothing is launched, though every icon still animates.
     */
    public void start(List<ViewGroup> icons, int position, String appName, Bitmap appIcon, String packageName) {
        packageManager = context.getPackageManager();
        this.icons = icons;
        this.position = position;
        this.appName = appName;
        this.appIcon = appIcon;
        this.packageName = packageName;
        for (int i = 0; i < icons.size(); i++) {
            icons.get(i).startAnimation(createAnimation(i));
        }
    }

    /**
     * AnimationSet(false) lets each child keep its own interpolator, so the 4-pixel downward move
     * follows the anticipate curve over 2000 ms while the scale from full size to zero around the
     * center takes 500 ms. The set lasts as long as its longest child, so its end callback comes
     * about 2 seconds after start.
     */
    private Animation createAnimation(final int index) {
        AnimationSet set = new AnimationSet(false);
        Animation translate = new TranslateAnimation(0, 0, 0, 4);
        translate.setDuration(2000);
        translate.setInterpolator(new AnticipateInterpolator());
        Animation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        set.addAnimation(translate);
        set.addAnimation(scale);
        set.startNow();

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // When the animation starts, hides this icon to create
                // animation, after animation completes, shows icon
                icons.get(index).setVisibility(View .GONE);
                // The background is read before showPopup because the popup's first build copies
                // it onto its root container.
                if (index == position)  {
                    background = icons.get(index).getBackground();
                    showPopup();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // dismiss runs at the end of each icon's animation, not only the chosen one; if it
                // or the launch throws, the catch block still restores the background, stops the
                // grid and makes the icon visible again.
                try {
                    popup.dismiss();
                    if (index == position) {
                        context.startActivity(packageManager.getLaunchIntentForPackage(packageName));
                        icons.get(index).setBackgroundDrawable(background);
                    }
                    helper.stop();
                    icons.get(index).setVisibility(View.VISIBLE);
                    icons.get(index).invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    icons.get(index).setBackgroundDrawable(background);
                    helper.stop();
                    icons.get(index).setVisibility(View.VISIBLE);
                    icons.get(index).invalidate();
                }
            }
        });

        return set;
    }

    /**
     * Views, helper and popup are built only on the first call, so the icon, title and background
     * shown come from the first app passed to start; later calls only restart the grid and show
     * the existing popup again.
     */
    @SuppressLint("InflateParams")
    private void showPopup() {
        if (popup == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.v0, null);
            ImageView icon = (ImageView) root.findViewById(R.id.Q2);
            TextView title = (TextView) root.findViewById(R.id.S2);
            RelativeLayout rootContainer = (RelativeLayout) root.findViewById(R.id.R2);
            LinearLayout imageGridA = (LinearLayout) root.findViewById(R.id.T2);
            LinearLayout imageGridB = (LinearLayout) root.findViewById(R.id.P2);

            helper = new FlashingImageGrid(context, imageGridA, imageGridB, appIcon);
            rootContainer.setBackgroundDrawable(background);
            // Container height is half the screen size's x, e.g. 540 for an x of 1080.
            rootContainer.getLayoutParams().height = DeviceUtils.getScreenSize(context).x / 2;
            icon.setImageBitmap(appIcon);
            title.setText(appName);
            // The popup spans the whole screen size, x by y.
            popup = new PopupWindow(root, DeviceUtils.getScreenSize(context).x, DeviceUtils.getScreenSize(context).y);
        }
        helper.start();
        popup.setAnimationStyle(R.style.c);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Alpha 170 out of 255 leaves the popup backdrop about two-thirds opaque.
        popup.getBackground().setAlpha(170);
        // Not focusable, so the popup does not take key input from the window below it.
        popup.setFocusable(false);
        // The chosen icon view only supplies the window token; with NO_GRAVITY and offsets 0,0 the
        // popup sits at the window's top-left.
        popup.showAtLocation(icons.get(position), Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * The field holds the same list the caller passed to start, so this empties the caller's list.
     */
    private void clearIcons() {
        if (!icons.isEmpty()) {
            icons.clear();
        }
    }

    public void onStop() {

    }

    public void onReset() {

    }
}
