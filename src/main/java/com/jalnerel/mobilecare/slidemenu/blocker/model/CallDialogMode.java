package com.jalnerel.mobilecare.slidemenu.blocker.model;

import android.app.Dialog;

/**
 * An after-call dialog on screen, tracked by BlockDialogManager: its number and type (1 missed
 * call, 2 answered call).
 */
public class CallDialogMode {

    private String number;
    private int type;
    private Dialog dialog;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
