/*
 * Notification id 1010 on layout m2 whose tap opens ScanLogDetailActivity for the latest scan log;
 * showText posts text through BaseNotification.setText, and setup runs from BaseNotification's
 * constructor.
 */
package com.jalnerel.mobilecare.statusbar;

import android.content.Intent;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.helper.ScanLogger;
import com.jalnerel.mobilecare.clean.scan.ui.ScanLogDetailActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import java.io.File;

public class ScanLogNotification extends BaseNotification {
    
    public ScanLogNotification() {
        
    }
    
    @Override
    protected void setup() {
        setNotificationId(1010);
        setLayoutId(R.layout.m2);
        
        super.setup();
        
        Intent intent = new Intent(AppEnvironment.getContext(), ScanLogDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // The log is looked up once, when the notification is built, so a tap opens the log that
        // was latest then, not at show time.
        ScanLogger scanLogger = new ScanLogger();
        File logFile = scanLogger.findLatestLog(3);
        // With no log file found the intent carries no extras. Otherwise param1 is the path and
        // param2 the file's modification time as a yyyy-MM-dd date.
        if (logFile != null) {
            intent.putExtra("param1", logFile.getPath());
            intent.putExtra("param2", DateHelper.formatMillis(logFile.lastModified(), "yyyy-MM-dd"));
        }
        builder.setContentIntent(intent);
        
        int state = AppPreferences.getInstance().getPromoState();
        switch (state) {
            case 0:
                builder.setSmallIcon(R.mipmap.m3);
                break;
                
            case 2:
                builder.setSmallIcon(R.mipmap.n3);
                break;


            default:
                builder.setSmallIcon(R.mipmap.m3);
                break;
        }
    }
    
    public void showText(String text) {
        super.setText(text);
    }

}
