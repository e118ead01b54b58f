/*
 * Shows the notifications currently held by NotificationService in a list, lets the user swipe
 * single entries away, and clears them all with a slide-out animation. Each onResume calls
 * refreshList, which builds a fresh adapter and swipe helper from the service's list. An
 * EventCenter listener, added in registerEvents and removed in onDestroy, pushes later updates
 * into the adapter that already exists. The clean button resets the service and animates the
 * visible rows off screen. Only when the last animation ends does it clear system notifications,
 * open the result screen with the count taken before the reset, and finish.
 */
package com.jalnerel.mobilecare.slidemenu.notification.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationCleaner;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationService;
import com.jalnerel.mobilecare.slidemenu.notification.adapter.NotificationAdapter;
import com.jalnerel.mobilecare.slidemenu.notification.adapter.SwipeDismissCallback;
import com.jalnerel.mobilecare.slidemenu.notification.model.NotificationInfo;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;

public class NotificationCleanActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayoutManager layoutManager;
    private NotificationAdapter adapter;
    private ArrayList<NotificationInfo> notifications;
    private RecyclerView recyclerView;
    private RippleButton cleanButton;
    private ItemTouchHelper touchHelper;
    /**
     * Boolean extra; when it is true, onResume records the entry event.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "key_from_notification";

    /**
     * Updates reuse the current adapter instead of rebuilding it. If refreshList has not yet
     * created an adapter, the new list is only stored in the field.
     */
    private MessageListener updateReceiver = new MessageListener() {
        @Override
        public void onMessageReceived(Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "com.jalnerel.mobilecare.event.action_remind_notification_update":
                    notifications = NotificationService.getNotificationList();
                    if (adapter != null && notifications != null) {
                        adapter.setNotifications(notifications);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Runs on every onResume, so each call replaces the adapter and swipe helper. A null list
     * leaves whatever adapter was already attached.
     */
    private void refreshList() {
        notifications = NotificationService.getNotificationList();
        if (notifications != null) {
            adapter = new NotificationAdapter(this);
            adapter.setNotifications(notifications);
            recyclerView.setAdapter(adapter);
            // 左右滑动删除
            SwipeDismissCallback callback = new SwipeDismissCallback(adapter);
            // Detaching the previous helper first keeps only one swipe handler on the
            // RecyclerView; otherwise every resume would stack another one on the same gesture.
            if (touchHelper != null) {
                touchHelper.attachToRecyclerView(null);
            }
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    protected Object getTitleData() {
        return getLocalizedString("notify_clean_title");
    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.action_remind_notification_update", updateReceiver);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        initViews(R.layout.p2);

        cleanButton = (RippleButton) findViewById(R.id.d3);
        cleanButton.setOnClickListener(this);
        cleanButton.setText(getLocalizedString("notify_clean_all"));
        recyclerView = (RecyclerView) findViewById(R.id.Ub);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // rightImage and the label beside it open the settings screen through onRightImageClick.
        rightImage.setImageResource(R.mipmap.K4);
        ((TextView) findViewById(R.id.fwui_right_word)).setText(getLocalizedString("tools_notify_clean_settings"));
        rightImage.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onRightImageClick() {
        LogUtils.logInfoTagged("notificationClean", "onTopBarRightImageClick3");
        startActivity(new Intent(this, NotifySetActivity.class));
    }

    /**
     * This activity is registered as the click listener of cleanButton only.
     */
    @Override
    public void onClick(View v) {
        //record notify_clean_btn_clean
        InstallTracker.recordInstallResult(97, "notify_clean_btn_clean");
        cleanAllNotifications();
    }

    private void cleanAllNotifications() {
        // Taken before NotificationService.reset() so the result screen gets the number that was
        // shown. It is final because the end listener captures it.
        final int count = adapter == null ? 0 : adapter.getTotalCount();
        NotificationService.reset();
        // RecyclerView children are indexed from 0 at the first visible row, so
        // getChildAt(endIndex - startIndex - index) walks from the bottom visible row upward.
        // Example: start 3, end 7 gives five animators on children 4, 3, 2, 1, 0.
        int startIndex = layoutManager.findFirstVisibleItemPosition();
        int endIndex = layoutManager.findLastVisibleItemPosition();
        LogUtils.logInfoTagged("cleanNotify", "startIndex-->" + startIndex + "  endIndex-->" + endIndex);
        int width = DeviceUtils.getScreenSize(this).x;

        for (int index = 0; index <= endIndex - startIndex; index++) {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(
                    recyclerView.getChildAt(endIndex - startIndex - index)
                            , "translationX", 0f, -width);
            animator.setDuration(300);
            animator.setAutoCancel(true);
            // The delay is not cumulative. The bottom row starts at once and every other row
            // starts together 100 ms later, so all but the first end at about 400 ms.
            if (index != 0) {
                animator.setStartDelay(100);
            }
            // Only the animator for the top visible row gets the listener, so the clear, navigate
            // and finish sequence is attached once.
            if (index == endIndex - startIndex) {
                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // The listener removes itself first so the cancel() that follows cannot
                        // call back into it.
                        animator.removeListener(this);
                        animator.cancel();


                        // Clearing and navigation wait until the rows have visibly slid out. The
                        // result screen receives the count captured before the reset.
                        NotificationCleaner.getInstance(NotificationCleanActivity.this).clearNotification();
                        Intent newintent = new Intent(NotificationCleanActivity.this, NewNotificationResultActivity.class);
                        newintent.putExtra(NewNotificationResultActivity.KEY_CLEAN_NUM, count);
                        NotificationCleanActivity.this.startActivity(newintent);
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });
            }
            animator.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.action_remind_notification_update", updateReceiver);
        super.onDestroy();
    }

    /**
     * Refreshing on every resume picks up notifications captured while the screen was hidden, for
     * example after returning from the settings screen. The entry event is recorded on each resume
     * as long as the launching intent carries the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
        Intent intent = getIntent();
        if (intent != null) {
            boolean isNotify = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
            if (isNotify) {
                //record enter_notify_clean
                InstallTracker.recordInstallResult(96, "enter_notify_clean");
            }
        }
    }


}
