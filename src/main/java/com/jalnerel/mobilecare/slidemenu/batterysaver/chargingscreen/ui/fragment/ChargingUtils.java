package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.fragment;

/**
 * 充电屏幕Utils类
 */

public final class ChargingUtils {
}
