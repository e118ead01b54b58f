package com.jalnerel.mobilecare.framework.model;
import android.view.animation.Animation;
public class SimpleAnimationListener implements Animation.AnimationListener {
  @Override public void onAnimationStart(Animation animation) { }
  @Override public void onAnimationEnd(Animation animation) { }
  @Override public void onAnimationRepeat(Animation animation) { }
}
