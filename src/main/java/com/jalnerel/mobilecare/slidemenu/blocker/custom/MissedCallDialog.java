/*
 * Shows a screen-filling, untitled pop-up after a missed call, with the number, the current time
 * and four actions: black-list the number, add it to contacts, ignore, or call back. Both
 * constructors configure the window, inflate the same layout and set phoneNumber before initViews
 * wires the buttons, because every click handler reads that field. A black-list add goes through
 * BlackWhiteListDao and schedules the black-list file backup only when a row was inserted. The
 * static helpers turn numbers into int keys by setting marker bits.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;

public class MissedCallDialog extends Dialog {

    protected Context context;
    protected View contentView = null;
    protected Bundle bundle = null;

    @SuppressLint("InflateParams")
    public MissedCallDialog(Context context, Bundle b) {
	super(context, R.style.x);
	Window attrs = getWindow();
	// requestFeature has to run before setContentView, which initViews calls later; otherwise
	// Android rejects it.
	attrs.requestFeature(Window.FEATURE_NO_TITLE);
	attrs.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	attrs.setGravity(Gravity.CENTER_VERTICAL);
	this.context = context;
	LayoutInflater inflater = LayoutInflater.from(context);
	contentView = inflater.inflate(R.layout.p0, null);
	setBundle(b);
	// "param1" carries the number, as in the bundle PopupDialogActivity builds.
	phoneNumber = b.getString("param1");
	// If the bundle has no "param1", phoneNumber stays null, the number view shows nothing, and
	// getPhoneKey returns 0x2FFFFFFF.
	initViews();
    }

    protected void dismissDialog() {
	dismiss();
    }

    protected int getPhoneKey() {
	return MissedCallDialog.encodeKey(phoneNumber);
    }

    private String phoneNumber;

    /**
     * Sets bit 0x10000000, so tagInt(5) is 0x10000005; isKeyTag does not test this bit.
     */
    public static int tagInt(int i) {
	return 0x10000000 | i;
    }

    /**
     * Keeps the low 28 bits of the hash and sets bit 0x20000000, so the result is never negative
     * and every key, including the null key 0x2FFFFFFF, passes isKeyTag. For example, "1" hashes
     * to 49 and encodes as 0x20000031. Different numbers can share a key.
     */
    public static int encodeKey(String content) {
	return (content == null) ? 0x2FFFFFFF : (0x20000000
		| (0x0FFFFFFF & content.hashCode()));
    }

    public static boolean isKeyTag(int key) {
	return (key & 0x20000000) == 0x20000000;
    }

    @SuppressLint("InflateParams")
    public MissedCallDialog(Context context, String phoneNumber) {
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
	missedCall_tv.setText(LanguageResourceLoader.getString("missed_call"));

	TextView numberTv = (TextView) this.findViewById(R.id.x4);
	TextView dateTv = (TextView) this.findViewById(R.id.d4);
	numberTv.setText(phoneNumber);
	dateTv.setText(DateHelper.getCurrentDateTime());

	this.findViewById(R.id.H2).setVisibility(View.VISIBLE);

	RelativeLayout add2black = (RelativeLayout) this
		.findViewById(R.id.Gi);
	TextView add2black_tv = (TextView) add2black.getChildAt(0);
	add2black_tv.setText(LanguageResourceLoader
		.getString("add_black_list_str"));
	this.findViewById(R.id.Gi).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			BlackWhiteListDao dao = new BlackWhiteListDao(
				AppEnvironment.getContext());
			boolean inserted = false;
			BlackWhiteList mModel = new BlackWhiteList();
			mModel.setPhoneNumber(phoneNumber);
			mModel.setType(BlackWhiteList.BLACK_LIST);
			mModel.setmDate(System.currentTimeMillis());
			// The DAO matches on both number and black-list type, so a number already on the white
			// list is still added here.
			inserted = dao.insertIfAbsent(mModel);
			// The dialog closes whether or not a row was added; the toast comes afterwards.
			dismissDialog();
			if (!inserted) {
			    // the same phone number already exists.
			    showMessage(LanguageResourceLoader
				    .getString("exist_same_phone_number_str"));
			} else {
			    // Each click creates a new DAO, so the debounce in scheduleBackup only cancels
			    // timers of this instance, and each successful add starts its own 30-second write.
			    dao.scheduleBackup(BlackWhiteList.BLACK_LIST);
			}
		    }
		});

	RelativeLayout add2contact = (RelativeLayout) this
		.findViewById(R.id.Hi);
	TextView add2contact_tv = (TextView) add2contact.getChildAt(0);
	add2contact_tv.setText(LanguageResourceLoader
		.getString("add_contacts_str"));
	this.findViewById(R.id.Hi).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			// Opens the system insert-contact screen with the number prefilled through the "phone"
			// extra, then closes the dialog.
			Intent intent = new Intent("android.intent.action.INSERT");
			intent.setType("vnd.android.cursor.dir/contact");
			intent.putExtra("phone", phoneNumber);
			getContext().startActivity(intent);
			dismissDialog();
		    }
		});

	RelativeLayout ignore = (RelativeLayout) this.findViewById(R.id.Ii);
	TextView ignore_tv = (TextView) ignore.getChildAt(0);
	ignore_tv.setText(LanguageResourceLoader.getString("ignore"));
	this.findViewById(R.id.Ii).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			dismissDialog();
		    }
		});

	RelativeLayout callback = (RelativeLayout) this.findViewById(R.id.Ji);
	TextView callback_tv = (TextView) callback.getChildAt(0);
	callback_tv.setText(LanguageResourceLoader.getString("call_back_str"));
	this.findViewById(R.id.Ji).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			// ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
			// permission.
			Intent intent = new Intent("android.intent.action.CALL",
				Uri.parse("tel:" + phoneNumber));
			getContext().startActivity(intent);
			dismissDialog();
		    }
		});
    }

    public void setBundle(Bundle bundle) {
	this.bundle = bundle;
    }

    public void showMessage(String msg) {
	// Each message builds a fresh CustomToast from the dialog's own context.
	CustomToast cToast = new CustomToast(this.getContext());
	cToast.setMessageText(msg);
	cToast.show();
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

}
