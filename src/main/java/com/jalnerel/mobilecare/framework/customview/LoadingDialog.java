/*
 * Dialog that runs a LoadingIndicator alongside an optional message. One constructor chain
 * inflates a content layout into the dialog, shows the message in its text view or hides that view
 * when the message is null, and never allows cancelling. The constructor with a cancelable flag
 * uses its own layout and style and hands the message to the indicator. show starts the indicator
 * after the dialog is shown, while dismiss and cancel stop it before the dialog goes away.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

public class LoadingDialog extends MessageDialog {

    private LoadingIndicator helper;

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, Object message) {
        this(context, message, R.layout.l1);
    }

    public LoadingDialog(Context context, Object message, int resId) {
        super(context);
        View messageParent = inflateContentView(resId);
        messageView = (TextView) messageParent
                .findViewById(R.id.rf);
        if (message != null) {
            ViewUtils.setTextSafely(messageView, message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        helper = new LoadingIndicator(messageParent);
        setCancelable(false);
    }

    public LoadingDialog(Context context, String message, boolean cancelable) {
        super(context, R.layout.T1, R.style.L);
        helper = new LoadingIndicator(rootView);
        rootView.setBackgroundResource(R.drawable.Q0);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        setCancelable(cancelable);
        // Only an empty string skips setMessage; a null message is still passed on.
        if(!"".equals(message)) {
            helper.setMessage(message);
        }
    }

    @Override
    public void cancel() {
        helper.hide();
        super.cancel();
    }

    @Override
    public void dismiss() {
        helper.hide();
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        helper.show();
    }
}
