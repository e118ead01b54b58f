/*
 * Sub-menu for hiding phone numbers taken from contacts, call logs or SMS logs. Each button opens
 * PrivacyHideContentSelectActivity in a mode. An OK result is handed back unchanged to the caller,
 * and then this screen finishes. Like its parent screen, it finishes at once when "param1" holds
 * no PasswordInfo.
 */
package com.jalnerel.mobilecare.slidemenu.pl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;

public class PrivacyAddressBookAddFromNumberActivity extends BaseContactAndSMSActivity {
    private PasswordInfo passwordInfo;
    private final int fromType=1;

    @Override
    protected Object getTitleData() {
        return getLocalizedString("hide_phone_numbers");
    }

    private void startSelectActivity(int mode){
        Intent intent=new Intent(this,PrivacyHideContentSelectActivity.class);
        // The mode values are PrivacyAddressBookAddActivity's MODE constants 1, 2 and 3.
        intent.putExtra("param1", mode);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any OK result is forwarded as is, so the parent reads the selection screen's "param1"
        // and "param2" directly; a cancel keeps this screen open.
        if(requestCode==1
                &&resultCode==Activity.RESULT_OK){
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent=getIntent();
        if(intent!=null){
            passwordInfo=(PasswordInfo) intent.getSerializableExtra("param1");
        }
        // Without a PasswordInfo the screen closes before any view is built.
        if(passwordInfo==null){
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        initViews(R.layout.d3);
        final Button phones=(Button) findClickableView(R.id.i3);
        phones.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        phones.setText(getLocalizedString("from_contacts"));
        final Button callLogs=(Button) findClickableView(R.id.n3);
        callLogs.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        callLogs.setText(getLocalizedString("from_call_logs")); 
        final Button messages=(Button) findClickableView(R.id.o3);
        messages.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        messages.setText(getLocalizedString("from_sms_logs"));
    }

    @Override
    protected void viewOnClick(View v) {
        // A repeated tap is ignored, so one press opens a single selection screen.
        if(isDoubleClick()){
            return;
        }
        final int id=v.getId();
        if(id==R.id.i3){
            startSelectActivity(PrivacyAddressBookAddActivity.MODE_PHONE_NUMBERS);
        }else if(id==R.id.n3){
            startSelectActivity(PrivacyAddressBookAddActivity.MODE_CALL_LOGS);
        }else if(id==R.id.o3){
            startSelectActivity(PrivacyAddressBookAddActivity.MODE_MESSAGES);
        }
    }

}
