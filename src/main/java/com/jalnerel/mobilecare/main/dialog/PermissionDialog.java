/*
 * Shows a modal single-action dialog with a title, a message, an action button and a close
 * control. PermissionDialog.Builder collects texts and listeners, and create() builds the dialog.
 * onCreate reads the builder when the dialog is first created. Both controls dismiss the dialog
 * before calling their optional listener, and neither touching outside nor the back key closes it.
 */
package com.jalnerel.mobilecare.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

/**
 * 权限申请弹窗
 */
public class PermissionDialog extends AppCompatDialog {

    public static class Builder {
        Context context;
        CharSequence title;
        CharSequence message;
        CharSequence actionText;
        View.OnClickListener actionListener;
        View.OnClickListener closeListener;
        /**
         * Changed only by the two-argument setMessage; setMessage(message) keeps the earlier
         * value.
         */
        boolean linkable = false;

        public Builder(Context context) {
            this.context = context;
        }

        public PermissionDialog create() {
            PermissionDialog dialog = new PermissionDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        public PermissionDialog.Builder setCloseListener(View.OnClickListener listener) {
            closeListener = listener;
            return this;
        }

        public PermissionDialog.Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public PermissionDialog.Builder setMessage(CharSequence message, boolean linkable) {
            this.message = message;
            this.linkable = linkable;
            return this;
        }

        /**
         * Sets only the listener, leaving the button text to its fallback or to an earlier
         * setActionButton call.
         */
        public PermissionDialog.Builder setActionListener(View.OnClickListener listener) {
            this.actionListener = listener;
            return this;
        }

        public PermissionDialog.Builder setActionButton(CharSequence actionText, View.OnClickListener listener) {
            this.actionText = actionText;
            this.actionListener = listener;
            return this;
        }

        public PermissionDialog.Builder setTitle(CharSequence titleText) {
            this.title = titleText;
            return this;
        }
    }

    private final Builder builder;

    private void onCloseClick(View v) {
        dismiss();
        if (builder.closeListener != null) {
            builder.closeListener.onClick(v);
        }
    }

    /**
     * Same order as onCloseClick: dismiss, then the listener if one was given.
     */
    private void onActionClick(View v) {
        dismiss();
        if (builder.actionListener != null) {
            builder.actionListener.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.Z0);
        setCancelable(false);
        TextView titleView = (TextView) findViewById(R.id.Hf);
        // Unlike OptionDialog, an empty title counts as missing here: both null and "" fall back
        // to the localized key permission_missing.
        if (builder.title != null && builder.title.length() > 0) {
            titleView.setText(builder.title);
        } else {
            titleView.setText(LanguageResourceLoader.getString("permission_missing"));
        }
        TextView messageView = (TextView) findViewById(R.id.D4);
        // No fallback here; a null message leaves the TextView empty.
        messageView.setText(builder.message);
        if (builder.linkable) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        findViewById(R.id.v4).setOnClickListener(view -> onCloseClick(view));
        Button actionButton = (Button) findViewById(R.id.P3);
        // A null or empty action text uses the localized key go_to_setting.
        if (builder.actionText != null && builder.actionText.length() > 0) {
            actionButton.setText(builder.actionText);
        } else {
            actionButton.setText(LanguageResourceLoader.getString("go_to_setting"));
        }
        actionButton.setOnClickListener(view -> onActionClick(view));
    }

    /**
     * Private; instances come only from Builder.create().
     */
    private PermissionDialog(@NonNull Builder builder) {
        super(builder.context);
        this.builder = builder;
    }
}
