/*
 * Menu for choosing what to hide (phone numbers, call logs or messages) for the PasswordInfo
 * passed in "param1". For non-advanced accounts, a click only triggers a purchase check. Numbers
 * go through PrivacyAddressBookAddFromNumberActivity, and logs and messages go straight to
 * PrivacyHideContentSelectActivity, both with request code 1. onActivityResult turns the returned
 * selection into a MODE_* value in "param1" with the payload in "param2", then finishes with
 * RESULT_OK. An empty selection leaves the screen open.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.AccountTypeHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

import java.util.ArrayList;

public class PrivacyAddressBookAddActivity extends BaseContactAndSMSActivity {
    /**
     * Values written to the result's "param1" to tell the caller what "param2" holds: strings for
     * numbers, long arrays for call logs and messages.
     */
    public final static int MODE_PHONE_NUMBERS=1;
    public final static int MODE_CALL_LOGS=2;
    public final static int MODE_MESSAGES=3;
    private final int fromType=1;
    private PasswordInfo passwordInfo;
    private LinearLayout contentLayout;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("select_to_hide");
    }

    /**
     * Returns RESULT_OK with "param1" set to -1, which matches no MODE constant, and closes
     * without a transition animation.
     */
    @Override
    protected void onLeftImageClick() {
        Intent intent=new Intent();
        intent.putExtra("param1", -1);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Both child screens use request code 1, so the "param1" type in the returned data decides
        // the branch.
        if(requestCode==1
                &&resultCode==Activity.RESULT_OK
                &&data!=null){
            final int mode=data.getIntExtra("param1", -1);
            switch(mode){
                // The contacts, call log and SMS sources all return strings in "param2" and all
                // map to MODE_PHONE_NUMBERS.
                case PrivacyHideContentSelectActivity.TYPE_CONTACTS:
                case PrivacyHideContentSelectActivity.TYPE_CALL_LOGS:
                case PrivacyHideContentSelectActivity.TYPE_SMS_LOGS:{
                    final ArrayList<String> list=data.getStringArrayListExtra("param2");
                    // An empty selection sets no result and keeps this screen open.
                    if(list!=null&&!list.isEmpty()){
                        Intent intent=new Intent();
                        intent.putExtra("param1", MODE_PHONE_NUMBERS);
                        intent.putStringArrayListExtra("param2", list);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
                }
                // Call log and message entries arrive as long arrays and are passed on unchanged
                // under their own mode.
                case PrivacyHideContentSelectActivity.TYPE_HIDE_CALL_LOG:{
                    final long[] longArray=data.getLongArrayExtra("param2");
                    if(longArray!=null&&longArray.length>0){
                        Intent intent=new Intent();
                        intent.putExtra("param1", MODE_CALL_LOGS);
                        intent.putExtra("param2", longArray);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
                }
                case PrivacyHideContentSelectActivity.TYPE_HIDE_MESSAGES:{
                    final long[] longArray=data.getLongArrayExtra("param2");
                    if(longArray!=null&&longArray.length>0){
                        Intent intent=new Intent();
                        intent.putExtra("param1", MODE_MESSAGES);
                        intent.putExtra("param2", longArray);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PasswordInfo is required; without it the screen finishes before any view is built.
        Intent intent=getIntent();
        if(intent!=null){
            passwordInfo=(PasswordInfo) intent.getSerializableExtra("param1");
        }
        if(passwordInfo==null){
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        initViews(R.layout.e3);
        TextView hideTips=(TextView)findViewById(R.id.Gh);
        hideTips.setText(getLocalizedString("select_to_hide_tips"));
        TextView numberTips=(TextView)findViewById(R.id.xg);
        numberTips.setText(getLocalizedString("hide_phone_number_tips"));
        TextView messageTips=(TextView)findViewById(R.id.yg);
        messageTips.setText(getLocalizedString("hide_message_tips"));
        TextView callLogTips=(TextView)findViewById(R.id.zg);
        callLogTips.setText(getLocalizedString("hide_call_log_tips"));
        leftImage.setImageResource(R.drawable.f1);
        ((TextView) findViewById(R.id.fwui_left_word)).setText(getLocalizedString("privacy_locker_numbers"));
        leftImage.setVisibility(View.VISIBLE);
        // Hides the content layout after its first layout pass rather than at inflation.
        ViewUtils.runOnceOnLayout(
                contentLayout=(LinearLayout)findViewById(R.id.H6), new Runnable() {

                    @Override
                    public void run() {
                        contentLayout.setVisibility(View.GONE);
                    }
                });
        final Button phones=(Button) findClickableView(R.id.i3);
        phones.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        phones.setText(getLocalizedString("hide_phone_numbers"));
        final Button callLogs=(Button) findClickableView(R.id.n3);
        callLogs.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        callLogs.setText(getLocalizedString("hide_call_log")); 
        final Button messages=(Button) findClickableView(R.id.o3);
        messages.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        messages.setText(getLocalizedString("hide_messages"));
    }

    @Override
    protected void viewOnClick(View v) {
        // A repeated tap is ignored, so one press opens a single child screen.
        if(isDoubleClick()){
            return;
        }
        // Non-advanced accounts only get the purchase check; no screen opens.
        if(!AccountTypeHelper.getInstance().isAdvanced()){
            PremiumGate.getInstance().checkPurchase();
            return;
        }
        final int id=v.getId();
        if(id==R.id.i3){
            // Numbers go through an intermediate screen that also receives the PasswordInfo; its
            // result comes back here under request code 1.
            Intent intent=new Intent(this,PrivacyAddressBookAddFromNumberActivity.class);
            intent.putExtra("param1", passwordInfo);
            startActivityForResult(intent, 1);
        }else if(id==R.id.n3){
            startSelectActivity(PrivacyHideContentSelectActivity.TYPE_HIDE_CALL_LOG);
        }else if(id==R.id.o3){
            startSelectActivity(PrivacyHideContentSelectActivity.TYPE_HIDE_MESSAGES);
        }
    }

    /**
     * Opens the selection screen in the given mode; the result comes back to onActivityResult
     * under request code 1.
     */
    private void startSelectActivity(int mode){
        Intent intent=new Intent(this,PrivacyHideContentSelectActivity.class);
        intent.putExtra("param1", mode);
        startActivityForResult(intent, 1);
    }

}
