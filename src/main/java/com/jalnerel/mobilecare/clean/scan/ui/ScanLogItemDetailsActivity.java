/*
 * Shows the text of one scan log entry, which ScanLogDetailActivity stored in the ConfigHolder
 * singleton before starting this screen. onCreate sets up the layout and starts LoadDetailsTask.
 * The task shows a loading indicator, waits one second and reads the stored value, then writes it
 * into the text view unless it is empty or the activity is finishing.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.ConfigHolder;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.StringUtils;

public class ScanLogItemDetailsActivity extends BaseActivity {
    private LoadingIndicator loadingIndicator;
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.K3);
        loadingIndicator = new LoadingIndicator(this);
        contentView = (TextView) findViewById(R.id.ij);

        // Reads from ConfigHolder, not the Intent, so it gets the last stored text, or nothing if
        // the list screen's onDestroy has reset it.
        new LoadDetailsTask().execute(null, null);
    }

    class LoadDetailsTask extends BackgroundTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            LogUtils.logDebug("startLoading");
            loadingIndicator.show();
        }
        @Override
        protected String doInBackground(Void... args) {
            try {
                // The pause keeps the loading indicator up for at least one second; an interrupt
                // only prints its stack trace, and the value is still read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String data = ConfigHolder.getInstance().getValue();
            // Empty text becomes null so onPostExecute treats it as nothing to show.
            if(StringUtils.isEmpty(data)){
                data = null;
            }

            return data;
        }
        @Override
        protected void onPostExecute(String params) {
            LogUtils.logDebug("stopLoading");
            loadingIndicator.hide();
            // When there is no text, or the screen is closing, nothing is shown.
            if (params == null || ScanLogItemDetailsActivity.this.isFinishing()) {
                return;
            }
            contentView.setText(params);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
