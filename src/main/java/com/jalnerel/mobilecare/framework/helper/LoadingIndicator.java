/*
 * Shows and hides a busy overlay made of four views found by id: a spinning image, a message text,
 * a content box and an overlay. It can be bound to any view hierarchy or to an Activity, but only
 * the Activity form can recolor the status bar, and only when that Activity is a BaseActivity with
 * a StatusBarTint. Every constructor ends hidden. show() starts the rotation and sets the
 * localized "loading" text, hide() stops it, and isShowing() reads the spinner's visibility.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.StatusBarTint;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

public class LoadingIndicator {
    private ImageView spinnerView;
    private TextView messageView;
    private View overlayView;
    private View contentView;

    private Animation rotateAnimation;
    private boolean tintEnabled;
    private Activity activity;

    public LoadingIndicator(View view) {
        // Delegates with fillContent true and a non-zero drawable id, so the overlay is stretched
        // and the backgrounds are kept.
        this(view, true, R.drawable.Q0);
    }

    public LoadingIndicator(View content, boolean fillContent, int drawableId) {
        tintEnabled = false;
        // The spinner must exist in the layout, because show(), hide() and isShowing() use it
        // without a null check; the other three views may be missing.
        spinnerView = (ImageView) content.findViewById(R.id.M9);
        messageView = (TextView) content.findViewById(R.id.O9);
        contentView = content.findViewById(R.id.N9);
        overlayView = content.findViewById(R.id.L9);

        // A zero drawableId strips the backgrounds of the content and overlay views, leaving only
        // the spinner and text over whatever lies beneath.
        if (drawableId == 0) {
            ViewUtils.setBackgroundDrawable(contentView, null);
            ViewUtils.setBackgroundDrawable(overlayView, null);
        }

        // Stretching the overlay to its parent's size lets it cover the whole host area; this is
        // skipped when the view has no layout params yet.
        if (overlayView != null && fillContent) {
            ViewGroup.LayoutParams params = overlayView.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                overlayView.setLayoutParams(params);
            }
        }

        // hide() cancels rotateAnimation, so initAnimation must run before it.
        initAnimation();

        hide();
    }

    public LoadingIndicator(Activity activity) {
        this(activity, true);
    }

    public LoadingIndicator(Activity activity, boolean tintEnabled) {
        // tintEnabled and activity are set only here, so the View-based constructors never update
        // the status bar.
        this.tintEnabled = tintEnabled;
        this.activity = activity;
        messageView =
                (TextView) this.activity.findViewById(R.id.O9);
        contentView =
                this.activity.findViewById(R.id.N9);
        spinnerView =
                (ImageView) this.activity.findViewById(R.id.M9);
        overlayView =
                this.activity.findViewById(R.id.L9);

        // Unlike the View constructor, this one always stretches the overlay and leaves the
        // backgrounds untouched.
        if (overlayView != null) {
            ViewGroup.LayoutParams params = overlayView.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                overlayView.setLayoutParams(params);
            }
        }

        initAnimation();

        hide();
    }

    private void initAnimation() {
        // One full turn per second around the image centre, repeating forever at constant speed
        // until hide() cancels it.
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * opaque selects R.color.B0 while the indicator is up; otherwise the bar goes back to
     * getBarColor().
     */
    private void updateStatusBar(boolean opaque) {
        if (!tintEnabled)
            return;

        Activity activity = this.activity;
        if (activity == null)
            return;

        if (!(activity instanceof BaseActivity))
            return;

        BaseActivity baseActivity = (BaseActivity) activity;
        StatusBarTint tint = baseActivity.getStatusBarTint();
        if (tint != null) {
            if (opaque) {
                tint.setTintColor(
                        activity.getResources().getColor(R.color.B0));
            } else {
                tint.setTintColor(
                        activity.getResources().getColor(getBarColor()));
            }
        }
    }

    /**
     * Subclasses can override this to choose the status-bar color restored on hide.
     */
    protected int getBarColor() {
        return R.color.j;
    }

    /**
     * 是否展示
     */
    public boolean isShowing() {
        return spinnerView.getVisibility() == View.VISIBLE;
    }

    /**
     * 设置是否可以点击
     */
    public void setClickable(boolean clickable) {
        // A clickable overlay can consume taps, so views beneath it don't react while it is shown.
        if (overlayView != null)
            this.overlayView.setClickable(clickable);
    }

    public void setMessage(String message) {
        if (messageView == null)
            return;
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    public void setMessageView(TextView messageView) {
        // The replacement view is used by later setMessage, show and hide calls; show() overwrites
        // its text with the loading string.
        this.messageView = messageView;
    }

    public void setMessageVisibility(int visibility) {
        if (messageView == null)
            return;
        messageView.setVisibility(visibility);
    }

    /**
     * Unlike show(), making the views visible here neither starts the rotation nor sets the
     * loading text.
     */
    public void setVisibility(int visibility) {
        if (spinnerView == null)
            return;
        spinnerView.setVisibility(visibility);
        setMessageVisibility(visibility);
        if (contentView != null)
            contentView.setVisibility(visibility);
        if (overlayView != null)
            overlayView.setVisibility(visibility);
        updateStatusBar(visibility == View.VISIBLE);
    }

    public void show() {
        if (overlayView != null)
            overlayView.setVisibility(View.VISIBLE);
        if (contentView != null)
            contentView.setVisibility(View.VISIBLE);
        setMessage(LanguageResourceLoader.getString("loading"));
        spinnerView.setVisibility(View.VISIBLE);
        spinnerView.startAnimation(rotateAnimation);
        updateStatusBar(true);
    }

    public void hide() {
        // The animation is cancelled and cleared first, so the infinite rotation stops along with
        // the view.
        rotateAnimation.cancel();
        spinnerView.clearAnimation();
        spinnerView.setVisibility(View.GONE);
        setMessageVisibility(View.GONE);
        if (contentView != null)
            contentView.setVisibility(View.GONE);
        if (overlayView != null)
            overlayView.setVisibility(View.GONE);
        updateStatusBar(false);
    }
}
