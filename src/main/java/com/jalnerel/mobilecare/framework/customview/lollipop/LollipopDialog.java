package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.jalnerel.mobilecare.framework.customview.MessageDialog;

/**
 * The message dialog in its material look, under the names its callers use.
 */
public class LollipopDialog extends MessageDialog {

  public LollipopDialog(Context context) {
    super(context);
  }

  public void showDialog() {
    show();
  }

  public void showDialog(LollipopDialog dialog) {
    dialog.show();
  }

  public void display() {
    show();
  }

  public boolean isDialogShowing() {
    return isShowing();
  }

  public boolean isDisplayed() {
    return isShowing();
  }

  public void setMessage(String message) {
    setMessageText(message);
  }

  public void setContentMessage(String message) {
    setMessageText(message);
  }

  public void setMessageContent(String message) {
    setMessageText(message);
  }

  public void setHasTitle(boolean hasTitle) {
    titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
  }

  public void setConfirmButton(String text, OnButtonClickListener listener) {
    setPositiveButton(text, listener);
  }

  public void setCancelButton(String text, OnButtonClickListener listener) {
    setNegativeButton(text, listener);
  }

  /** Off: neither the back key nor a touch outside closes the dialog. */
  public void setDismissible(boolean dismissible) {
    setCancelable(dismissible);
  }

  public void setNonCancelable() {
    setCancelable(false);
  }

  public void setOutsideCancelable(boolean cancelable) {
    setCanceledOnTouchOutside(cancelable);
  }

  public void setDismissOnTouchOutside(boolean dismiss) {
    setCanceledOnTouchOutside(dismiss);
  }

  public void setDismissListener(DialogInterface.OnDismissListener listener) {
    setOnDismissListener(listener);
  }

  public View getContentView() {
    return getCustomView();
  }

  public View getHeaderView() {
    return headerView;
  }

  public void applyDefaultStyle() {
    applyThemeColor();
  }

  /** Dismisses even when the window is already gone with its activity. */
  public void dismissAllowingStateLoss() {
    try {
      dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
