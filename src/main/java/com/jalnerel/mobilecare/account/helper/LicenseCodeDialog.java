/*
 * Shows a dialog where the user enters a license code. The constructor builds the dialog shell
 * once. showDialog binds the inner views, localized texts and listeners each time it is called.
 * The OK button becomes usable once the input reaches 16 characters. Pressing it checks the
 * network, shows a loading indicator and hands the trimmed code to PurchaseFlow, whose listener
 * either closes the dialog or shows the returned error.
 */
package com.jalnerel.mobilecare.account.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;

import java.io.File;

public class LicenseCodeDialog {
    private Activity activity;
    private MessageDialog dialog;
    private TextView errorText;
    private EditText codeInput;
    private PurchaseFlow licenseChecker;
    private LoadingIndicator viewHelper;
    private View dialogView;
    /**
     * Created lazily on the first offline click and reused afterwards.
     */
    private CustomToast networkDialog;

    public LicenseCodeDialog(Activity activity) {
        this.activity = activity;
        initDialog();
    }

    /**
     * Returns false after showing the offline toast, so callers can simply stop.
     */
    private boolean checkNetworkAvailable() {
        boolean isNetworkAvailable = true;
        if (!NetworkUtil.isNetworkAvailable()) {
            if (networkDialog == null) {
                networkDialog = new CustomToast(activity);
            }
            networkDialog.setMessageText(LanguageResourceLoader.getString("network_unavailable_desc"));
            networkDialog.show();
            isNetworkAvailable = false;
        }
        return isNetworkAvailable;
    }

    /**
     * Clears the input and hides the error as it closes the dialog, so the next showDialog starts
     * empty; used by cancel, back-cancel and a successful check.
     */
    private void resetDialog() {
        dialog.dismiss();
        codeInput.setText("");
        errorText.setVisibility(View.INVISIBLE);
    }

    private void initDialog() {
        writeLog("purchase", "LCH init");
        // The panel is 90% of the screen width; for example, a 1080-pixel-wide screen gives 972.
        int panelWidth = (int) (DeviceUtils.getScreenSize(activity).x * 0.9f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog = new MessageDialog(activity, params);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialogView = dialog.setMessageWithParams(R.layout.N1, viewParams);
        // Color s is the disabled look; onTextChanged switches between it and color B as the
        // button is enabled or disabled.
        dialog.getNegativeButton().setTextColor(activity.getResources().getColor(R.color.s));
        // Turned off so that closing is left to resetDialog, which lets a failed check keep the
        // dialog open with its error shown.
        dialog.dismissOnClick = false;
        if (viewHelper == null) {
            viewHelper = new LoadingIndicator(dialogView, false, 0);
        }
    }

    private void writeLog(String tag, String msg) {
        File logFile = LogUtils.getLogFile("purchase.log", false);
        LogUtils.appendLog(tag + ": " + msg, logFile);
    }

    public void showDialog() {
        writeLog("purchase", "LCH show Window");
        dialog.setTitle(LanguageResourceLoader.getString("license_title"));
        final TextView textView = (TextView) dialogView.findViewById(R.id.jj);
        TextView hintText = (TextView) dialogView.findViewById(R.id.kj);
        codeInput = (EditText) dialogView.findViewById(R.id.li);
        errorText = (TextView) dialogView.findViewById(R.id.ij);
        textView.setText(LanguageResourceLoader.getString("license_edit_text"));
        errorText.setText(LanguageResourceLoader.getString("license_invalid"));
        codeInput.setHint(LanguageResourceLoader.getString("license_code_hint"));
        hintText.setText(LanguageResourceLoader.getString("license_content"));
        dialog.getNegativeButton().setEnabled(false);
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the raw text, spaces included, although the submitted code is trimmed. At
                // 15 characters the button stays disabled and any earlier error is hidden.
                if (codeInput.getText().length() >= 16) {
                    dialog.getNegativeButton().setEnabled(true);
                    dialog.getNegativeButton().setTextColor(activity.getResources().getColor(R.color.B));
                } else {
                    errorText.setVisibility(View.INVISIBLE);
                    dialog.getNegativeButton().setTextColor(activity.getResources().getColor(R.color.s));
                    dialog.getNegativeButton().setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dialog.getNegativeButton().setVisibility(View.VISIBLE);
        dialog.getNegativeButton().setText(LanguageResourceLoader.getString("ok"));
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When offline it returns before the loading indicator appears, so no indicator is
                // left showing.
                if (!checkNetworkAvailable()) {
                    writeLog("dialog ok click", "Net Work Not Available when confirm insert code!");
                    return;
                }
                viewHelper.show();
                errorText.setVisibility(View.INVISIBLE);
                // One PurchaseFlow is reused across clicks; its listener is replaced on each
                // click.
                if (licenseChecker == null) {
                    licenseChecker = new PurchaseFlow();
                }
                final String code = codeInput.getText().toString().trim();
                licenseChecker.checkLicenseCode(code);
                licenseChecker.setLicenseListener(new PurchaseFlow.LicenseListener() {

                    @Override
                    public void onLicenseResult(boolean success, String errorMsg) {
                        viewHelper.hide();
                        // On failure the typed code is kept, so the user can correct it.
                        if (success) {
                            resetDialog();
                        } else {
                            errorText.setText(errorMsg);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        dialog.setPositiveButton(LanguageResourceLoader.getString("cancel"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                resetDialog();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetDialog();
            }
        });
        // A failing show is logged to purchase.log instead of being passed to the caller.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            writeLog("show code insert dialog", "Some thing goes wrong here! when show code insert window dialog : \n" + ex.toString());
        }
    }
}
