/*
 * Builds and shows a modal two-button dialog with a title, a message, OK and Cancel buttons and a
 * close control. Callers fill an OptionDialog.Builder, call create(), then show the dialog.
 * onCreate reads the builder's fields when the dialog is first created and fills the layout from
 * them. The dialog keeps the builder by reference, so setters called after create() but before
 * that first creation still take effect. Each of the three controls dismisses the dialog and then
 * calls its optional listener.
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
import androidx.annotation.StringRes;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;

/**
 * 分两个选项按钮的 Dialog
 */

public class OptionDialog extends AppCompatDialog {

    /**
     * Collects texts and listeners for the dialog. For the title, the message and both buttons, a
     * string resource id wins over a CharSequence when it is above zero; 0, the int default, means
     * no resource was set. Example: calling setTitle(someRes) and setTitle("Hi") together shows
     * the resource string.
     */
    public static class Builder {
        Context context;
        CharSequence titleText;
        int titleRes;
        CharSequence messageText;
        int messageRes;
        CharSequence okText;
        int okRes;
        CharSequence cancelText;
        int cancelRes;
        View.OnClickListener okListener;
        View.OnClickListener cancelListener;
        View.OnClickListener closeListener;
        /**
         * Only the two-argument setMessage overloads change this flag; the one-argument ones keep
         * whatever value was set before.
         */
        boolean linkable = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Touches outside the dialog never close it. Together with setCancelable(false) in
         * onCreate, the user can close it only through the three controls.
         */
        public OptionDialog create() {
            OptionDialog dialog = new OptionDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        public Builder setCloseListener(View.OnClickListener listener) {
            closeListener = listener;
            return this;
        }

        public Builder setMessage(@StringRes int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public Builder setMessage(@StringRes int messageRes, boolean linkable) {
            this.messageRes = messageRes;
            this.linkable = linkable;
            return this;
        }

        public Builder setMessage(CharSequence messageText) {
            this.messageText = messageText;
            return this;
        }

        public Builder setMessage(CharSequence messageText, boolean linkable) {
            this.messageText = messageText;
            this.linkable = linkable;
            return this;
        }

        public Builder setCancelButton(@StringRes int cancelRes, View.OnClickListener listener) {
            this.cancelRes = cancelRes;
            this.cancelListener = listener;
            return this;
        }

        public Builder setCancelButtonText(String cancelText, View.OnClickListener listener) {
            this.cancelText = cancelText;
            this.cancelListener = listener;
            return this;
        }

        public Builder setOkButton(@StringRes int okRes, View.OnClickListener listener) {
            this.okRes = okRes;
            this.okListener = listener;
            return this;
        }

        public Builder setOkButtonText(String okText, View.OnClickListener listener) {
            this.okText = okText;
            this.okListener = listener;
            return this;
        }

        public Builder setTitle(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setTitle(CharSequence titleText) {
            this.titleText = titleText;
            return this;
        }
    }

    private final Builder builder;

    /**
     * Dismisses first, then runs the listener, so the listener sees an already dismissed dialog; a
     * null listener still closes it. The OK and Cancel handlers below follow the same order.
     */
    private void onCloseClick(View v) {
        dismiss();
        if (builder.closeListener != null) {
            builder.closeListener.onClick(v);
        }
    }

    private void onOkClick(View v) {
        dismiss();
        if (builder.okListener != null) {
            builder.okListener.onClick(v);
        }
    }

    private void onCancelClick(View v) {
        dismiss();
        if (builder.cancelListener != null) {
            builder.cancelListener.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the window's default background so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.Y0);
        // Also blocks the back key from cancelling the dialog.
        setCancelable(false);
        TextView titleView = (TextView) findViewById(R.id.Hf);
        if (builder.titleRes > 0) {
            titleView.setText(builder.titleRes);
        } else if (builder.titleText != null) {
            titleView.setText(builder.titleText);
        } else {
            // With neither title source set, falls back to the localized string under the key
            // notice.
            titleView.setText(LanguageResourceLoader.getString("notice"));
        }
        TextView messageView = (TextView) findViewById(R.id.D4);
        // Unlike the title and buttons, the message has no fallback: with neither source set, the
        // view keeps whatever text it already has.
        if (builder.messageRes > 0) {
            messageView.setText(builder.messageRes);
        } else {
            if (builder.messageText != null) {
                messageView.setText(builder.messageText);
            }
        }
        if (builder.linkable) {
            // Makes links in the message clickable; without a movement method, link spans are
            // drawn but do not react to taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        Button cancelButton = (Button) findViewById(R.id.J3);
        if (builder.cancelRes > 0) {
            cancelButton.setText(builder.cancelRes);
        } else if (builder.cancelText != null) {
            cancelButton.setText(builder.cancelText);
        } else {
            // Both buttons fall back to localized strings under the keys cancel and ok when no
            // text was given.
            cancelButton.setText(LanguageResourceLoader.getString("cancel"));
        }
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        Button okButton = (Button) findViewById(R.id.L3);
        if (builder.okRes > 0) {
            okButton.setText(builder.okRes);
        } else if (builder.okText != null) {
            okButton.setText(builder.okText);
        } else {
            okButton.setText(LanguageResourceLoader.getString("ok"));
        }
        okButton.setOnClickListener(view -> onOkClick(view));
        findViewById(R.id.z3).setOnClickListener(view -> onCloseClick(view));
    }

    /**
     * Private, so instances come only from Builder.create(), which also applies the outside-touch
     * rule.
     */
    private OptionDialog(@NonNull Builder builder) {
        super(builder.context);
        this.builder = builder;
    }
}
