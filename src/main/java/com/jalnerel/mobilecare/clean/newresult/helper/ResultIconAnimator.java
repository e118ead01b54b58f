/*
 * Flies an icon onto another view. Over 1000 ms the source view shrinks to 15% while sliding until
 * its center meets the target view's center, and then the target is made visible. startAnimation
 * reads both views' screen positions, so both views must be laid out first. It plays the scale
 * animators and a nested translation set together, and the callback fires from that translation
 * set's start and end.
 */
package com.jalnerel.mobilecare.clean.newresult.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.jalnerel.mobilecare.framework.util.LogUtils;

public class ResultIconAnimator {
    private ImageView sourceView;
    private ImageView targetView;
    /**
     * Set by each startAnimation call and read by the listener without a null check, so it must be
     * non-null.
     */
    private AnimationCallback callback;

    public ResultIconAnimator(ImageView sourceView, ImageView targetView) {
        this.sourceView = sourceView;
        this.targetView = targetView;
    }

    public void startAnimation(final AnimationCallback callback) {
        this.callback = callback;
        AnimatorSet firstSet = new AnimatorSet();
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(sourceView, "scaleX", 1f, 0.15f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(sourceView, "scaleY", 1f, 0.15f);
        objectAnimatorX.setDuration(1000);
        objectAnimatorY.setDuration(1000);
        objectAnimatorX.setInterpolator(new AccelerateInterpolator());
        objectAnimatorY.setInterpolator(new AccelerateInterpolator());
        int[] targetLocation = new int[2];
        targetView.getLocationOnScreen(targetLocation);
        int[] sourceLocation = new int[2];
        sourceView.getLocationOnScreen(sourceLocation);
        int top = sourceView.getTop();
        LogUtils.logInfoTagged(" -ResultAnim", "location1: " + targetLocation[0] + " " + targetLocation[1]);
        LogUtils.logInfoTagged(" -ResultAnim", "location2: " + sourceLocation[0] + " " + sourceLocation[1]);
        // Gap between the two centers: a source at x 500 with width 200 (center 600) and a target
        // at x 40 with width 80 (center 80) give 520, so translationX runs from 0 to -520. Because
        // of Math.abs the icon only moves left and up, so the centers meet only when the target
        // lies above and to the left of the source.
        Float x = Math.abs((sourceLocation[0] + sourceView.getWidth() / 2 - targetLocation[0] - targetView.getWidth() / 2)) + 0f;
        Float y = Math.abs((sourceLocation[1] + sourceView.getHeight() / 2 - targetLocation[1] - targetView.getHeight() / 2)) + 0f;
        LogUtils.logInfoTagged(" -ResultAnim", "x: " + x);
        LogUtils.logInfoTagged(" -ResultAnim", "y: " + y);
        ObjectAnimator scaleTranlateX = ObjectAnimator.ofFloat(sourceView, "translationX", 0f, -x);
        ObjectAnimator scaleTranlateY = ObjectAnimator.ofFloat(sourceView, "translationY", 0f, -y);
        scaleTranlateX.setDuration(1000);
        scaleTranlateY.setDuration(1000);
        AnimatorSet secondSet = new AnimatorSet();// 一起
        secondSet.play(scaleTranlateY).with(scaleTranlateX);

        secondSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                targetView.setVisibility(View.VISIBLE);
                ResultIconAnimator.this.callback.onIconAnimationEnd();
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                ResultIconAnimator.this.callback.onIconAnimationStart();
                super.onAnimationStart(animation);
            }
        });
        // with() on the nested set starts it alongside the scaling. Every animator lasts 1000 ms,
        // so they finish together and onIconAnimationEnd comes at the end of the whole effect.
        firstSet.play(objectAnimatorX).with(objectAnimatorY).with(secondSet);
        firstSet.start();
    }


    public interface AnimationCallback {
        void onIconAnimationStart();

        void onIconAnimationEnd();
    }
}
