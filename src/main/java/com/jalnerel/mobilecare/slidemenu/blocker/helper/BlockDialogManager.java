/*
 * Tracks the blocked-call and blocked-message pop-ups, keeping one list per kind in a lazily
 * created singleton. Showing a pop-up records it in its list, dismisses an older pop-up for the
 * same number, and dismisses every tracked pop-up of the other kind. Each dialog's dismiss
 * listener removes an entry with its number from its list. Once both lists are empty, the listener
 * finishes the activity that hosted the dialog. dismissAll closes every tracked dialog and then
 * clears both lists.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.jalnerel.mobilecare.slidemenu.blocker.custom.MissedCallDialog;
import com.jalnerel.mobilecare.slidemenu.blocker.custom.ReceivedCallDialog;
import com.jalnerel.mobilecare.slidemenu.blocker.model.CallDialogMode;

import java.util.ArrayList;
import java.util.List;

public class BlockDialogManager {

    /**
     * Created on the first getInstance call, with double-checked locking on instanceLock.
     */
    private static BlockDialogManager instance;
    private static final Object instanceLock = new Object();
    /**
     * Type 1 entries live in callDialogs and type 2 entries in messageDialogs; the dismiss
     * listener uses the type to pick which list to search.
     */
    private List<CallDialogMode> callDialogs;
    private List<CallDialogMode> messageDialogs;

    private BlockDialogManager() {
        callDialogs = new ArrayList<CallDialogMode>();
        messageDialogs = new ArrayList<CallDialogMode>();
    }

    public static BlockDialogManager getInstance() {

        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new BlockDialogManager();
                }
            }
        }

        return instance;
    }

    private boolean isEmpty(List list) {
        if (list == null || list.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any exception from isShowing or dismiss is swallowed, so one failing dialog does not stop a
     * loop over the rest.
     */
    private void dismissQuietly(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }catch (Exception ignored){
        }
    }


    /**
     * 显示拦截来电
     */
    public void showCallDialog(Activity activity, String number,
                               boolean needDismissAll) {

        // 数据初始化
        if (callDialogs == null) {
            callDialogs = new ArrayList<CallDialogMode>();
        }

        // 需要情况，则清空数据
        if (needDismissAll) {
            // Clearing only forgets the entries; dialogs already on screen stay open and are no
            // longer reached by later cross-dismissals or by dismissAll.
            callDialogs.clear();
        }

        // 取出相同号码的弹框，下面需要将其消失
        CallDialogMode oldMode = null;
        // Only the first entry whose number equals the new one is taken.
        if (callDialogs != null && callDialogs.size() > 0) {
            int size = callDialogs.size();
            for (int i = 0; i < size; i++) {
                CallDialogMode mode = callDialogs.get(i);
                String numberContains = mode.getNumber();
                // 是否已经包含
                if (numberContains.equals(number)) {
                    oldMode = mode;
                    break;
                }
            }
        }

        // 初始化构建新的数据
        final MissedCallDialog dialog = new MissedCallDialog(activity, number);
        CallDialogMode newMode = new CallDialogMode();

        // 新的Dialog添加数据监听
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogDismissListener(activity, newMode));
        // Type 1 tells the dismiss listener to search callDialogs.
        newMode.setType(1);
        newMode.setDialog(dialog);
        newMode.setNumber(number);
        // The new entry is appended after the old one, so when the old dialog's listener removes
        // the first match by number, the old entry is the one taken out. The new entry keeps the
        // list non-empty, so the activity is not finished.
        callDialogs.add(newMode);
        // show is posted to the UI thread and skipped while the activity is finishing; the entry
        // is still added, so an unshown dialog stays tracked until the list is cleared.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
        }

        // 相同号码的旧弹框需要消失
        if (oldMode != null) {
            dismissQuietly(oldMode.getDialog());
        }

        // 新来的弹框显示，则短信屏蔽的弹框都要消失
        if (!isEmpty(messageDialogs)) {
            int size = messageDialogs.size();
            for (int i = 0; i < size; i++) {
                CallDialogMode mode = messageDialogs.get(i);
                dismissQuietly(mode.getDialog());
            }
        }

    }

    /**
     * 显示短信屏蔽
     */
    public void showMessageDialog(Activity activity, String number,
                                  boolean needDismissAll) {

        // 数据初始化
        if (messageDialogs == null) {
            messageDialogs = new ArrayList<CallDialogMode>();
        }

        // 需要情况，则清空数据
        if (needDismissAll) {
            messageDialogs.clear();
        }

        // 获取同号，已存在的相同的弹框下面要主动消失
        CallDialogMode oldMode = null;
        if (messageDialogs != null && messageDialogs.size() > 0) {
            int size = messageDialogs.size();
            for (int i = 0; i < size; i++) {
                CallDialogMode mode = messageDialogs.get(i);
                String numberContains = mode.getNumber();
                // 是否已经包含
                if (numberContains.equals(number)) {
                    oldMode = mode;
                    break;
                }
            }
        }

        // 构建新的数据
        final ReceivedCallDialog dialog = new ReceivedCallDialog(activity,
                number);
        CallDialogMode newMode = new CallDialogMode();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogDismissListener(activity, newMode));
        // Type 2 tells the dismiss listener to search messageDialogs.
        newMode.setType(2);
        newMode.setDialog(dialog);
        newMode.setNumber(number);
        messageDialogs.add(newMode);
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    dialog.show();
                }
            });
        }

        // 相同号码的旧弹框需要消失
        if (oldMode != null) {
            dismissQuietly(oldMode.getDialog());
        }

        // 新来的弹框显示，则通话拦截的弹框都要消失
        if (!isEmpty(callDialogs)) {
            int size = callDialogs.size();
            for (int i = 0; i < size; i++) {
                CallDialogMode mode = callDialogs.get(i);
                dismissQuietly(mode.getDialog());
            }
        }

    }

    /**
     * Once the lists are cleared, any listener that runs finds both lists empty and finishes its
     * activity.
     */
    public void dismissAll() {

        if (!isEmpty(messageDialogs)) {
            int size = messageDialogs.size();
            for (int i = 0; i < size; i++) {
                Dialog dialog = messageDialogs.get(i).getDialog();
                dismissQuietly(dialog);

            }
        }

        if (!isEmpty(callDialogs)) {
            int size = callDialogs.size();
            for (int i = 0; i < size; i++) {
                Dialog dialog = callDialogs.get(i).getDialog();
                if (dialog != null) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }catch (Exception e){
                    }

                }
            }
        }


        messageDialogs.clear();
        callDialogs.clear();
    }

    /**
     * Inner class, so it reads and edits the manager's two lists directly.
     */
    class DialogDismissListener implements DialogInterface.OnDismissListener {

        private Activity ownerActivity;
        // Dialog的数据
        private CallDialogMode mode;

        DialogDismissListener(Activity activity, CallDialogMode mode) {
            this.mode = mode;
            this.ownerActivity = activity;
        }

        @Override
        public void onDismiss(DialogInterface arg0) {
            if (mode != null) {
                int type = mode.getType();
                // Type 2 selects the message list and any other type the call list. The entry
                // removed is the first with the same number, which need not be this listener's own
                // entry object.
                if (type == 2) {
                    if (!isEmpty(messageDialogs)) {
                        int size = messageDialogs.size();
                        for (int i = 0; i < size; i++) {
                            CallDialogMode modeDomain = messageDialogs.get(i);
                            if (modeDomain.getNumber().equals(mode.getNumber())) {
                                // Breaking right after remove keeps the loop from reading past the
                                // end of the shortened list.
                                messageDialogs.remove(modeDomain);
                                break;
                            }
                        }
                    }
                } else {
                    if (!isEmpty(callDialogs)) {
                        int size = callDialogs.size();
                        for (int i = 0; i < size; i++) {
                            CallDialogMode modeDomain = callDialogs.get(i);
                            if (modeDomain.getNumber().equals(mode.getNumber())) {
                                callDialogs.remove(modeDomain);
                                break;
                            }
                        }
                    }
                }
            }

            // 如果消息队列和拦截电话的队列都为空要关闭掉当前的Activity
            boolean msgEmpty = isEmpty(messageDialogs);
            boolean callEmpty = isEmpty(callDialogs);
            // The host activity stays open while a dialog of either kind is still tracked.
            if (msgEmpty && callEmpty) {
                if (ownerActivity != null && !ownerActivity.isFinishing()) {
                    ownerActivity.finish();
                }
            }

        }
    }

}
