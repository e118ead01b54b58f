/*
 * Starts WidgetJobService with the WIDGET_MEM_CLEAR action from a brief activity that colours the
 * system bars, shows a layout and finishes at once inside onCreate.
 */
package com.jalnerel.mobilecare.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.jalnerel.mobilecare.R;

@SuppressLint("Registered") public class WidgetEmptyActivity extends Activity {
	/**
	 * Turns off translucent bars, lets the layout extend under both bars, then paints them with
	 * colour N1.
	 */
	private void setupSystemBars() {
	    int color = getResources().getColor(R.color.N1);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Called before super.onCreate so no opening animation plays.
    	overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setupSystemBars();
        setContentView(R.layout.C4);
        Intent intent = new Intent(WidgetEmptyActivity.this, WidgetJobService.class);
        intent.setAction("com.jalnerel.mobilecare.action.WIDGET_MEM_CLEAR");
        startService(intent);
        // Finishing straight after startService leaves the service to do the work after this
        // activity has closed.
        finish();
    }
}
