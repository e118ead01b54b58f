/*
 * Extends FreeRockViewFlow.FlowListener with a callback taking the bound flow and a callback
 * taking four viewport integers.
 */
package com.jalnerel.mobilecare.framework.customview;

public interface FlowViewListener extends FreeRockViewFlow.FlowListener {

    void onFlowBound(FreeRockViewFlow source);

    void onViewportChanged(int l, int t, int r, int b);

}
