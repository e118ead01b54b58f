package com.jalnerel.mobilecare.framework.customview.lollipop;

/**
 * When a ripple widget delivers its click: FAST at once, NORMAL after the ripple.
 */
public enum RippleResponseMode {
  FAST, NORMAL
}
