/*
 * Builds a square help dialog that explains the anti-theft feature with a title, five localized
 * labels and an OK button. Both constructors run the same steps in one order: store the context,
 * set the window type, size the dialog, get the inflater, and build the views in initViews.
 * onCreate later attaches the built view at the stored size. Pressing OK writes the showHelper
 * flag to the "user" shared preferences and dismisses the dialog. When the context is not an
 * Activity, the dialog is shown as an overlay window.
 */
package com.jalnerel.mobilecare.security.antitheft.helperdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

public class AntiTheftHelperDialog extends Dialog {
	
	protected Context context;
	protected View dialogView;
	protected LayoutInflater inflater;
	protected ViewGroup.LayoutParams layoutParams;
	
	private Button confirmButton;
	private TextView titleView;
	private LinearLayout contentLayout;
	private ImageView iconView;
    private boolean showHelper;

    SharedPreferences prefs;
    Drawable backgroundDrawable;
    Drawable dividerDrawable;
	/**
	 * context must be set before configureWindow, which checks it, and inflater must be set before
	 * initViews, which inflates with it.
	 */
	public AntiTheftHelperDialog(Context context) {
		super(context, R.style.L);

		this.context = context;
		configureWindow();

		Point size = DeviceUtils.getScreenSize(context);
		// Both sides are 80% of the shorter screen side; for example, a 1080 by 1920 screen gives
		// 864 by 864.
		int width = (int) (Math.min(size.x, size.y) * 0.8F);
		int height = (int) (Math.min(size.x, size.y) * 0.8F);
		layoutParams = new LinearLayout.LayoutParams(width, height);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initViews();
	}

    public AntiTheftHelperDialog(Context context,boolean showHelper) {
        super(context, R.style.L);
        this.context = context;
        this.showHelper = showHelper;
        configureWindow();

        Point size = DeviceUtils.getScreenSize(context);
        int width = (int) (Math.min(size.x, size.y) * 0.8F);
        int height = (int) (Math.min(size.x, size.y) * 0.8F);
        layoutParams = new LinearLayout.LayoutParams(width, height);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initViews();
    }
	
	private String getText(String key) {
		return LanguageResourceLoader.getString(key);
	}
	
	private void initViews() {

        showHelper = false;

		// Subclasses whose shouldAnimate returns false get the other window animation style.
		if (shouldAnimate()) {
			getWindow().getAttributes().windowAnimations = R.style.I;
		} else {
			getWindow().getAttributes().windowAnimations = R.style.H;
		}
		
		// The view is inflated with no parent and is attached only in onCreate, together with
		// layoutParams.
		dialogView = inflater.inflate(R.layout.J, null);
		
		confirmButton = (Button) dialogView.findViewById(R.id.K3);
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.C9);
		iconView = (ImageView) dialogView.findViewById(R.id.R7);
		
		titleView = (TextView) dialogView.findViewById(R.id.ji);
		titleView.setText(getText("anti_theft_helper_dialog_title"));
		confirmButton.setText(getText("ok"));

        TextView label1 = (TextView) dialogView.findViewById(R.id.k8);
        label1.setText(getText("anti_theft_help_label1"));

        TextView label2 = (TextView) dialogView.findViewById(R.id.m8);
        label2.setText(getText("anti_theft_help_label2"));

        TextView label3 = (TextView) dialogView.findViewById(R.id.n8);
        label3.setText(getText("anti_theft_help_label3"));

        TextView label4 = (TextView) dialogView.findViewById(R.id.l8);
        label4.setText(getText("anti_theft_help_label4"));

        TextView label5 = (TextView) dialogView.findViewById(R.id.o8);
        label5.setText(getText("anti_theft_help_label5"));

        // Opens the private preferences file named "user"; MODE_PRIVATE is a static constant
        // reached through the instance.
        prefs = dialogView.getContext().getSharedPreferences("user",dialogView.getContext().MODE_PRIVATE);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showHelper", showHelper);
                // commit writes synchronously, so the value is stored before the dialog is
                // dismissed.
                editor.commit();
                dismiss();

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Passing layoutParams gives the content the square size computed in the constructor.
		setContentView(dialogView, layoutParams);
	}
	
	protected void configureWindow() {
		if (!(context instanceof Activity)) {
			// From Android O on, app windows that are not tied to an Activity must use
			// TYPE_APPLICATION_OVERLAY; earlier releases use TYPE_SYSTEM_ALERT.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
		}
	}
	
	/**
	 * Hook for subclasses; this class always chooses the animated style.
	 */
	protected boolean shouldAnimate() {
		return true;
	}
	

}
