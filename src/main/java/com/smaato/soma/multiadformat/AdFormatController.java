/*
 * Contract for a loaded ad that can be shown, checked for readiness and destroyed.
 */
package com.smaato.soma.multiadformat;

public interface AdFormatController {

    void show();

    boolean isAdReady();

    void destroy();
}
