/*
 * Declares a final class with an empty body, so it holds no constants or methods.
 */
package com.jalnerel.mobilecare.clean.booster.deepsleep.helper;

public final class DeepSleepConstants {

}
