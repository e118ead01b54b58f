/*
 * Shows the same screen-filling pop-up layout as the missed-call dialog, labelled as a received
 * call, with only two actions wired: ignore and add to contacts. Both constructors set up the
 * window, inflate the layout and set phoneNumber before initViews, because the click handlers read
 * that field. R.id.Gi, R.id.Hi and R.id.H2 are not touched here and keep whatever the layout
 * defines.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DateHelper;

public class ReceivedCallDialog extends Dialog {

    protected Context context;
    protected View contentView = null;
    protected Bundle bundle = null;

    @SuppressLint("InflateParams")
    public ReceivedCallDialog(Context context, Bundle b) {
	super(context, R.style.x);
	Window attrs = getWindow();
	// This must come before setContentView in initViews, or Android rejects the feature request.
	attrs.requestFeature(Window.FEATURE_NO_TITLE);
	attrs.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	attrs.setGravity(Gravity.CENTER_VERTICAL);
	this.context = context;
	LayoutInflater inflater = LayoutInflater.from(context);
	contentView = inflater.inflate(R.layout.p0, null);
	setBundle(b);
	// "param1" carries the number, as in the bundle PopupDialogActivity builds.
	phoneNumber = b.getString("param1");
	// If the bundle has no "param1", phoneNumber stays null and the number view shows nothing.
	initViews();
    }

    private String phoneNumber;

    @SuppressLint("InflateParams")
    public ReceivedCallDialog(Context context, String phoneNumber) {
	super(context, R.style.x);
	Window attrs = getWindow();
	attrs.requestFeature(Window.FEATURE_NO_TITLE);
	attrs.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	attrs.setGravity(Gravity.CENTER_VERTICAL);
	this.context = context;
	LayoutInflater inflater = LayoutInflater.from(context);
	contentView = inflater.inflate(R.layout.p0, null);
	this.phoneNumber = phoneNumber;
	initViews();
    }

    protected void initViews() {
	this.setContentView(contentView);
	TextView top_title_tv = (TextView) this.findViewById(R.id.Le);
	TextView missedCall_tv = (TextView) this.findViewById(R.id.Me);
	top_title_tv.setText(LanguageResourceLoader.getString("call_block_tip_title"));
	// The layout is shared with the missed-call dialog, so only these label texts tell the two
	// apart.
	missedCall_tv.setText(LanguageResourceLoader.getString("received_call"));
	TextView numberTv = (TextView) this.findViewById(R.id.x4);
	TextView dateTv = (TextView) this.findViewById(R.id.d4);
	numberTv.setText(phoneNumber);
	dateTv.setText(DateHelper.getCurrentDateTime());

	RelativeLayout ignore = (RelativeLayout) this.findViewById(R.id.Ii);
	TextView ignore_tv = (TextView) ignore.getChildAt(0);
	ignore_tv.setText(LanguageResourceLoader.getString("ignore"));
	this.findViewById(R.id.Ii).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			dismiss();
		    }
		});

	RelativeLayout add2contact = (RelativeLayout) this
		.findViewById(R.id.Ji);
	TextView add2contact_tv = (TextView) add2contact.getChildAt(0);
	add2contact_tv.setText(LanguageResourceLoader
		.getString("add_contacts_str"));
	this.findViewById(R.id.Ji).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			// Launches the system insert-contact screen with the number in the "phone" extra, then
			// closes the dialog.
			Intent intent = new Intent("android.intent.action.INSERT");
			intent.setType("vnd.android.cursor.dir/contact");
			intent.putExtra("phone", phoneNumber);
			getContext().startActivity(intent);
			dismiss();
		    }
		});
    }

    public void setBundle(Bundle bundle) {
	this.bundle = bundle;
    }

}
