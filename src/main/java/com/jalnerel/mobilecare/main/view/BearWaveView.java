/*
 * Animated custom layout that shows a group of bear images, grows and rocks them, and on a tap
 * shrinks away to open a full-screen recommendation dialog. The constructor inflates the layout,
 * binds the child views and hides them, so nothing is visible until restartAnimations runs the
 * grow sequence. The grow sequence ends by revealing the images and starting a rotation on the
 * left one. A tap calls showRecommendDialog, which builds a new dialog and starts the shrink; the
 * dialog is shown only when the shrink ends. The dialog's close button replays the grow sequence,
 * and detaching the view cancels pending animations.
 */
package com.jalnerel.mobilecare.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.system.dao.NewFeatureTipPreferences;
import recommend.AdSwitchChecker;

import java.util.Calendar;
import java.util.Date;

public class BearWaveView extends RelativeLayout {


    private View recommendView;
    private ImageView bearImageLeft;
    private ImageView bearImageTop;
    private ImageView bearImageBottom;
    private ImageView bearImageRight;
    private ImageView bearImageCenter;
    private Dialog recommendDialog;

    private RelativeLayout bearLayout;
    /**
     * Shared by the grow and shrink sequences; each start replaces it, and the rotation's end
     * listener and onDetachedFromWindow cancel whichever one it holds at that moment.
     */
    private Animation scaleAnimation;
    /**
     * Created only in startShowAnimation, so it stays null until the first grow; that is why the
     * cancels check for null.
     */
    private ObjectAnimator rotateAnimator;
    private View rootView;


    public BearWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // With this view as the root, the children are attached here and rootView refers to
            // this same layout, which is what bindViews searches.
            rootView = LayoutInflater.from(context).inflate(R.layout.m0, this);
        } catch (Resources.NotFoundException exception) {
            exception.printStackTrace();
        }
        bindViews();
        // Starts fully hidden; nothing appears until restartAnimations runs.
        resetVisibility();
    }

    /**
     * Cancels any running grow and rotation so only the shrink plays, then scales the layout from
     * full size to zero over 500 ms around a pivot at the parent's full width and the top edge, so
     * it shrinks toward the top-right corner.
     */
    private void startHideAnimation() {
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.ABSOLUTE, 0);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bearImageLeft.setVisibility(GONE);
                bearImageRight.setVisibility(GONE);
                bearImageTop.setVisibility(GONE);
                bearImageCenter.setVisibility(GONE);
                bearImageBottom.setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bearLayout.setVisibility(GONE);
                // recommendDialog is assigned in showRecommendDialog before this animation starts;
                // the window size is applied only after show().
                recommendDialog.show();
                setDialogView(recommendDialog);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bearLayout.startAnimation(scaleAnimation);
    }

    private void bindViews() {
        bearLayout = (RelativeLayout) findViewById(R.id.sc);
        recommendView = rootView.findViewById(R.id.c2);
        bearImageLeft = (ImageView) rootView.findViewById(R.id.U7);
        bearImageTop = (ImageView) rootView.findViewById(R.id.c8);
        bearImageBottom = (ImageView) rootView.findViewById(R.id.V7);
        bearImageCenter = (ImageView) rootView.findViewById(R.id.W7);
        bearImageRight = (ImageView) rootView.findViewById(R.id.L7);
    }

    private void resetVisibility() {
        bearLayout.setVisibility(GONE);
        bearImageLeft.setVisibility(GONE);
        bearImageRight.setVisibility(GONE);
        bearImageTop.setVisibility(GONE);
        bearImageBottom.setVisibility(GONE);
        bearImageCenter.setVisibility(GONE);
        // Both dates use the same deprecated year-month-day constructor, so the check compares the
        // current year, month plus one and day against these fixed values; once past them,
        // recommendView becomes INVISIBLE, which hides it but keeps its space.
        Date startDate = new Date(2018, 1, 1);
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        if (currentDate.after(startDate)) {
            recommendView.setVisibility(INVISIBLE);
        } else {
            recommendView.setVisibility(VISIBLE);
        }
    }


    /**
     * Grow sequence: the layout scales from zero to full size over 500 ms around the same
     * top-right pivot, then four of the images appear and the left one starts rocking.
     */
    private void startShowAnimation() {
        // Keyframes in degrees: level, 10 clockwise, level, 10 counterclockwise, played over 700
        // ms after a 500 ms delay.
        rotateAnimator = ObjectAnimator.ofFloat(bearImageLeft, "rotation", 0, 10, 0, -10);
        rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimator.setDuration(700);
        rotateAnimator.setRepeatCount(7);
        rotateAnimator.setStartDelay(500);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bearImageCenter.setVisibility(GONE);
                bearImageBottom.setVisibility(VISIBLE);
                // Cancels whatever animation the shared field holds at this moment.
                scaleAnimation.cancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Cancelling at the first repeat stops the rocking after one 700 ms pass despite
                // the repeat count of 7; cancel also fires onAnimationEnd above, which swaps the
                // center image for the bottom one.
                rotateAnimator.cancel();
            }
        });

        // Built after rotateAnimator because its end listener starts that animator.
        scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_PARENT, 1, Animation.ABSOLUTE, 0);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bearLayout.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bearImageLeft.setVisibility(VISIBLE);
                bearImageRight.setVisibility(VISIBLE);
                bearImageTop.setVisibility(VISIBLE);
                bearImageCenter.setVisibility(VISIBLE);
                rotateAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bearLayout.startAnimation(scaleAnimation);

    }

    private void setDialogView(Dialog dialog) {
        // Sizes the dialog window to the screen in pixels; the catch covers a dialog whose window
        // is null.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        try {
            WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
            // 设置对话框宽度为屏幕宽度
            dialogParams.width = dm.widthPixels;
            // 设置对话框高度为屏幕高度
            dialogParams.height = dm.heightPixels;
            dialog.getWindow().setAttributes(dialogParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set on each attach, replacing the previous listener, so every tap on the view opens the
        // recommendation dialog.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecommendDialog();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any running grow, shrink or rotation when the view leaves the window.
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    public void showRecommendDialog() {
        // Records the tap with the install tracker before the dialog is built.
        InstallTracker.recordInstallResult(143, "bear_rec_click");
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.l0, null);
        TextView titleTv = (TextView) dialogView.findViewById(R.id.Gh);
        TextView contentTv = (TextView) dialogView.findViewById(R.id.Pg);
        View closeIv = dialogView.findViewById(R.id.K5);
        Button actionBt = (Button) dialogView.findViewById(R.id.B3);

        // A new Dialog replaces the field on each tap; it is not shown here but when the shrink
        // animation started below ends.
        recommendDialog = new Dialog(getContext(), R.style.A);
        recommendDialog.setContentView(dialogView);

        titleTv.setText(LanguageResourceLoader.getString("bear_recommend_title"));
        contentTv.setText(LanguageResourceLoader.getString("bear_recommend_desc"));
        actionBt.setText(LanguageResourceLoader.getString("bear_recommend_action"));

        actionBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the action tap, opens the market page for the promoted package with a
                // referrer appended, then stores the click time and turns off the cleaner tip.
                InstallTracker.recordInstallResult(144, "bear_cleaner_rec_download");
                IntentLauncher.openMarketForPackage("com.jalnerel.amccleaner.booster&referrer=utm_source%3Damcpopup");
                recommendDialog.dismiss();
                new AdSwitchChecker().saveClickTime(System.currentTimeMillis());
                new NewFeatureTipPreferences().setCleanerTip(false);
            }
        });
        closeIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendDialog.dismiss();
                // Closing brings the bears back by replaying the grow sequence.
                startShowAnimation();
            }
        });
        // Must come after recommendDialog is assigned, since the shrink's end listener shows that
        // dialog.
        startHideAnimation();


    }

    /**
     * Public entry point: hides everything again, then replays the grow sequence from the start.
     */
    public void restartAnimations() {
        resetVisibility();
        startShowAnimation();
    }

}
